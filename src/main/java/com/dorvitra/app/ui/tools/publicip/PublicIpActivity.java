/*
 * Shows the device's public IP address with location, ISP, time zone and coordinates, alongside
 * the local IPv4 address. onCreate fills in the local address and calls load, which resets the
 * fields and runs query on a background thread. query tries ip-api first, parsed by parseIpApi,
 * then falls back to ipify for the bare address. The resulting Info, or null when both sources
 * fail, goes back to the UI thread in bindResult. The loading flag spans load to bindResult, so
 * only one lookup runs at a time.
 */
package com.dorvitra.app.ui.tools.publicip;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.util.NetUtils;

import java.util.Locale;

import org.json.JSONObject;

public class PublicIpActivity extends BaseActivity {

    private static final String API_IP_API =
            "http://ip-api.com/json/?lang=zh-CN&fields=status,message,query,country,regionName,city,isp,as,timezone,lat,lon";
    private static final String API_IPIFY = "https://api.ipify.org?format=json";

    private TextView tvIp, tvState, tvLocation, tvIsp, tvTimezone, tvCoord, tvLocalIp;
    private Button btnRefresh;
    /**
     * Set in load and cleared in bindResult, both of which run on the UI thread.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_ip);
        setupTopBar(R.string.tool_publicip);

        tvIp = findViewById(R.id.tv_ip);
        tvState = findViewById(R.id.tv_state);
        tvLocation = findViewById(R.id.tv_location);
        tvIsp = findViewById(R.id.tv_isp);
        tvTimezone = findViewById(R.id.tv_timezone);
        tvCoord = findViewById(R.id.tv_coord);
        tvLocalIp = findViewById(R.id.tv_local_ip);
        btnRefresh = findViewById(R.id.btn_refresh);

        String localIp = NetUtils.getLocalIpv4();
        // Read once at creation; a refresh does not update the local address.
        tvLocalIp.setText(localIp == null ? getString(R.string.ip_local_unknown) : localIp);

        tvIp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { copyIp(); }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { load(); }
        });
        load();
    }

    private void load() {
        // Drops a call made while a lookup is still running.
        if (loading) return;
        loading = true;
        btnRefresh.setEnabled(false);
        btnRefresh.setText(R.string.ip_action);
        tvState.setText(R.string.ip_state_loading);
        tvIp.setText("--");
        tvLocation.setText("--");
        tvIsp.setText("--");
        tvTimezone.setText("--");
        tvCoord.setText("--");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // query blocks on network I/O. Its result is posted back because views may only be
                // touched on the UI thread.
                final Info info = query();
                runOnUiThread(new Runnable() {
                    @Override public void run() { bindResult(info); }
                });
            }
        }).start();
    }

    private void bindResult(Info info) {
        // Cleared before the null check, so a failed lookup still re-enables refresh.
        loading = false;
        btnRefresh.setEnabled(true);
        if (info == null) {
            tvState.setText(R.string.ip_state_error);
            return;
        }
        // On failure the "--" placeholders set in load stay, which also makes copyIp do nothing.
        tvState.setText("");
        tvIp.setText(info.ip);
        tvLocation.setText(orUnknown(info.location));
        tvIsp.setText(orUnknown(info.isp));
        tvTimezone.setText(orUnknown(info.timezone));
        tvCoord.setText(orUnknown(info.coord));
    }

    private String orUnknown(String value) {
        // Null and whitespace-only values both count as missing and show the unknown label.
        return (value == null || value.trim().length() == 0) ? getString(R.string.ip_unknown) : value;
    }

    private void copyIp() {
        String ip = tvIp.getText().toString();
        if (ip.length() == 0 || "--".equals(ip)) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("ip", ip));
            Toast.makeText(this, R.string.ip_copy_done, Toast.LENGTH_SHORT).show();
        }
    }

    /** 两个源：优先 ip-api（带定位）；全失败回退 ipify（仅 IP）。 */
    private Info query() {
        // A missing body, or a reply that parseIpApi rejects, falls through to ipify rather than
        // ending the lookup.
        String body = NetUtils.httpGet(API_IP_API, 6000, 6000);
        if (body != null) {
            Info info = parseIpApi(body);
            if (info != null) return info;
        }
        body = NetUtils.httpGet(API_IPIFY, 6000, 6000);
        if (body != null) {
            try {
                // An absent key gives null here. A malformed body throws, is swallowed, and ends
                // in the null return.
                String ip = new JSONObject(body).optString("ip", null);
                if (ip != null && ip.length() > 0) return new Info(ip, null, null, null, null);
            } catch (Exception ignore) { }
        }
        return null;
    }

    private Info parseIpApi(String body) {
        try {
            JSONObject o = new JSONObject(body);
            // A reply whose status is not success is rejected, which sends query on to the
            // fallback source.
            if (!"success".equalsIgnoreCase(o.optString("status"))) return null;
            String ip = o.optString("query", null);
            if (ip == null || ip.length() == 0) return null;

            String country = o.optString("country", "");
            String region = o.optString("regionName", "");
            String city = o.optString("city", "");
            // Joins the non-empty parts with single spaces. For example, country "A", region ""
            // and city "C" gives join("", "C") = "C", then join("A", "C") = "A C".
            String location = join(country, join(region, city));
            String isp = o.optString("isp", "");
            // The AS value stands in when no ISP name is given.
            if (isp.length() == 0) isp = o.optString("as", "");
            String tz = o.optString("timezone", "");
            double lat = o.optDouble("lat", Double.NaN);
            double lon = o.optDouble("lon", Double.NaN);
            // Both coordinates must be present. For example, lat 1.5 and lon -2.25 give "1.5000,
            // -2.2500".
            String coord = (Double.isNaN(lat) || Double.isNaN(lon))
                    ? null
                    : String.format(Locale.CHINA, "%.4f, %.4f", lat, lon);
            // Empty or blank values become null, so orUnknown later shows the unknown label for
            // them.
            return new Info(ip, emptyToNull(location), emptyToNull(isp), emptyToNull(tz), coord);
        } catch (Exception e) {
            return null;
        }
    }

    private String join(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        if (a.length() == 0) return b;
        if (b.length() == 0) return a;
        return a + " " + b;
    }

    private String emptyToNull(String s) {
        return (s == null || s.trim().length() == 0) ? null : s.trim();
    }

    private static class Info {
        /**
         * Only ip is always set. The ipify fallback leaves the other four null.
         */
        final String ip, location, isp, timezone, coord;
        Info(String ip, String location, String isp, String timezone, String coord) {
            this.ip = ip; this.location = location; this.isp = isp; this.timezone = timezone; this.coord = coord;
        }
    }
}
