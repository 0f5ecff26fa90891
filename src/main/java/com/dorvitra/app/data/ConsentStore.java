/*
 * Persists whether the user accepted the privacy notice as one boolean in the "consent"
 * preferences file.
 */
package com.dorvitra.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 隐私协议同意状态（本地 SharedPreferences）。
 */
public class ConsentStore {
    private static final String KEY_AGREED = "agreed";

    private final SharedPreferences prefs;

    public ConsentStore(Context context) {
        prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public boolean hasAgreed() {
        // A missing key reads as false, which is why revoke can simply delete it.
        return prefs.getBoolean(KEY_AGREED, false);
    }

    public void setAgreed(boolean agreed) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putBoolean(KEY_AGREED, agreed).apply();
    }

    /** 撤回同意：下次启动重新展示隐私告知页 */
    public void revoke() {
        prefs.edit().remove(KEY_AGREED).apply();
    }
}
