#!/usr/bin/env bash
# The Android resource step of the Maven build (pom.xml runs it in generate-sources): the classes of
# every AAR that Maven copied to target/aars go onto the class path, and Debian's aapt makes R for the
# app and for each AAR package, and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
res=(-S src/main/res)
packages=()
mkdir -p target/classes target/generated-sources/r
for file in target/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F target/resources.ap_
