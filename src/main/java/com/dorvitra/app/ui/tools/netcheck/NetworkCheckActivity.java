/*
 * Runs a six-step network diagnosis on a background thread and shows the progress in one result
 * row per step. The steps run in a fixed order: connection state, network type, an HTTPS fetch,
 * TCP connect latency, DNS resolution, and repeated latency samples to measure jitter. Each step
 * marks its row as running and then posts a status, colour and detail text to the UI thread, and
 * some outcomes take points from a score that starts at 100. The final score is mapped to one of
 * four levels, and the checking flag together with the disabled button prevents overlapping runs.
 */
package com.dorvitra.app.ui.tools.netcheck;

import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.util.NetUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NetworkCheckActivity extends BaseActivity {

    /**
     * Used as both the connect and read timeout for the HTTP fetch and as the timeout for each TCP
     * latency probe.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Number of TCP probes in the stability step.
     */
    private static final int SAMPLE_COUNT = 3;
    private static final String INTERNET_URL = "https://www.baidu.com/";
    /** 用于 DNS 解析检测的域名。 */
    private static final String DNS_HOST = "www.baidu.com";
    private static final String LINK_HOST = "www.baidu.com";
    private static final int LINK_PORT = 443;

    private TextView tvScore;
    private TextView tvScoreLevel;
    private Button btnCheck;

    /**
     * Row views in the same order as the addRow calls; runChecks addresses them by index 0–5, so
     * the two orders must stay matched.
     */
    private final List<CheckRow> rows = new ArrayList<>();

    /**
     * Set and cleared only on the UI thread: set in start, cleared in the final posted runnable.
     */
    private boolean checking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_check);
        setupTopBar(R.string.tool_netcheck);

        tvScore = findViewById(R.id.tv_score);
        tvScoreLevel = findViewById(R.id.tv_score_level);
        btnCheck = findViewById(R.id.btn_check);

        LinearLayout container = findViewById(R.id.container_checks);
        addRow(container, R.string.netcheck_check_connect);
        addRow(container, R.string.netcheck_check_type);
        addRow(container, R.string.netcheck_check_internet);
        addRow(container, R.string.netcheck_check_latency);
        addRow(container, R.string.netcheck_check_dns);
        addRow(container, R.string.netcheck_check_stability);

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
    }

    /**
     * Inflates without attaching, so the row is wrapped and put into its pending state before it
     * is added to the container.
     */
    private void addRow(LinearLayout container, int titleRes) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_check_result, container, false);
        CheckRow row = new CheckRow(view);
        row.title.setText(titleRes);
        row.setPending();
        rows.add(row);
        container.addView(view);
    }

    private void start() {
        // Ignores taps while a run is in progress.
        if (checking) {
            return;
        }
        checking = true;
        btnCheck.setEnabled(false);
        btnCheck.setText(R.string.netcheck_checking);
        tvScore.setText(R.string.netcheck_score_idle);
        tvScore.setTextColor(ContextCompat.getColor(this, R.color.app_text_hint));
        tvScoreLevel.setText("");
        for (CheckRow row : rows) {
            row.setPending();
        }
        // The checks do blocking network I/O, so they run off the UI thread; every view change is
        // then posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runChecks();
            }
        }).start();
    }

    /** 顺序执行六项检测，结果回写到 UI，并计算综合评分。 */
    private void runChecks() {
        // Deductions for a total failure are 20+25+20+15+15, which leaves 5; with no network at
        // all, every later step is skipped and ends at that value.
        int score = 100;

        // 1. 网络连接
        postRunning(0);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Uses the active network info; if there is no ConnectivityManager, the device is treated
        // as disconnected.
        NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean connected = active != null && active.isConnected();
        postRow(0,
                connected ? R.string.netcheck_status_pass : R.string.netcheck_status_fail,
                connected ? R.color.state_success : R.color.state_danger,
                getString(connected ? R.string.netcheck_detail_connected : R.string.netcheck_detail_unconnected));
        if (!connected) {
            score -= 20;
        }

        // 2. 网络类型
        postRunning(1);
        // The type is resolved even when disconnected; that case shows a warning status and takes
        // no points.
        String typeName = resolveNetworkType(active);
        postRow(1,
                connected ? R.string.netcheck_status_pass : R.string.netcheck_status_warn,
                connected ? R.color.state_success : R.color.state_warning,
                typeName);

        // 3. 公网连通
        postRunning(2);
        // The request is skipped when disconnected; only a non-null body counts as success.
        String body = connected ? NetUtils.httpGet(INTERNET_URL, TIMEOUT_MS, TIMEOUT_MS) : null;
        boolean internet = body != null;
        postRow(2,
                internet ? R.string.netcheck_status_pass : R.string.netcheck_status_fail,
                internet ? R.color.state_success : R.color.state_danger,
                getString(internet ? R.string.netcheck_detail_ok : R.string.netcheck_detail_fail));
        if (!internet) {
            score -= 25;
        }

        // 4. 延迟
        postRunning(3);
        // -1 marks a skipped probe, so it falls into the unreachable branch below, the same as a
        // failed probe.
        long latency = connected && internet
                ? NetUtils.tcpLatency(LINK_HOST, LINK_PORT, TIMEOUT_MS)
                : -1L;
        String latencyText;
        int latencyColor;
        int latencyStatus;
        // Bands: ≤300 ms passes, ≤800 ms warns with -8, anything slower fails with -15;
        // unreachable costs -20.
        if (latency < 0) {
            latencyText = getString(R.string.netcheck_detail_unreachable);
            score -= 20;
            latencyColor = R.color.state_danger;
            latencyStatus = R.string.netcheck_status_fail;
        } else if (latency <= 300) {
            latencyText = getString(R.string.netcheck_detail_latency, latency);
            latencyColor = R.color.state_success;
            latencyStatus = R.string.netcheck_status_pass;
        } else if (latency <= 800) {
            latencyText = getString(R.string.netcheck_detail_latency, latency);
            score -= 8;
            latencyColor = R.color.state_warning;
            latencyStatus = R.string.netcheck_status_warn;
        } else {
            latencyText = getString(R.string.netcheck_detail_latency, latency);
            score -= 15;
            latencyColor = R.color.state_danger;
            latencyStatus = R.string.netcheck_status_fail;
        }
        postRow(3, latencyStatus, latencyColor, latencyText);

        // 5. DNS 解析
        postRunning(4);
        // Any resolution error leaves this null and the step fails; it is also null, and fails,
        // when disconnected.
        String resolvedIp = null;
        if (connected) {
            try {
                resolvedIp = InetAddress.getByName(DNS_HOST).getHostAddress();
            } catch (Exception ignored) {
            }
        }
        boolean dnsOk = resolvedIp != null;
        postRow(4,
                dnsOk ? R.string.netcheck_status_pass : R.string.netcheck_status_fail,
                dnsOk ? R.color.state_success : R.color.state_danger,
                dnsOk ? getString(R.string.netcheck_detail_dns, resolvedIp) : getString(R.string.netcheck_detail_dns_fail));
        if (!dnsOk) {
            score -= 15;
        }

        // 6. 稳定性（多次 TCP 延迟采样，计算平均延迟与抖动）
        postRunning(5);
        // Only successful probes feed sum, min and max; failed ones are skipped, so one bad probe
        // does not fail the step.
        long sum = 0;
        long min = Long.MAX_VALUE;
        long max = 0;
        int ok = 0;
        if (connected && internet) {
            for (int i = 0; i < SAMPLE_COUNT; i++) {
                long sample = NetUtils.tcpLatency(LINK_HOST, LINK_PORT, TIMEOUT_MS);
                if (sample >= 0) {
                    ok++;
                    sum += sample;
                    min = Math.min(min, sample);
                    max = Math.max(max, sample);
                }
            }
        }
        if (ok == 0) {
            postRow(5, R.string.netcheck_status_fail, R.color.state_danger, getString(R.string.netcheck_detail_unreachable));
            score -= 15;
        } else {
            long avg = sum / ok;
            // Jitter is the spread between the fastest and slowest probe. For 40, 60 and 55 ms,
            // avg = 51 and jitter = 20. A single success has no spread, so it is set to 0.
            long jitter = ok > 1 ? (max - min) : 0;
            int status;
            int color;
            // A pass needs both low jitter and avg ≤ 400. Jitter ≤ 150 that misses the pass band
            // warns with -8, and anything higher fails with -12.
            if (jitter <= 50 && avg <= 400) {
                status = R.string.netcheck_status_pass;
                color = R.color.state_success;
            } else if (jitter <= 150) {
                status = R.string.netcheck_status_warn;
                color = R.color.state_warning;
                score -= 8;
            } else {
                status = R.string.netcheck_status_fail;
                color = R.color.state_danger;
                score -= 12;
            }
            postRow(5, status, color, getString(R.string.netcheck_detail_jitter, avg, jitter));
        }

        // Clamped at zero, then banded: 85+ excellent, 70+ good, 50+ normal, otherwise poor.
        final int finalScore = Math.max(0, score);
        int levelRes;
        int levelColor;
        if (finalScore >= 85) {
            levelRes = R.string.netcheck_level_excellent;
            levelColor = R.color.state_success;
        } else if (finalScore >= 70) {
            levelRes = R.string.netcheck_level_good;
            levelColor = R.color.state_success;
        } else if (finalScore >= 50) {
            levelRes = R.string.netcheck_level_normal;
            levelColor = R.color.state_warning;
        } else {
            levelRes = R.string.netcheck_level_poor;
            levelColor = R.color.state_danger;
        }
        final int finalLevelRes = levelRes;
        final int finalLevelColor = levelColor;

        // Posted after every row update, so the score appears once all rows have been filled and
        // the button is usable again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checking = false;
                btnCheck.setEnabled(true);
                btnCheck.setText(R.string.netcheck_action);
                tvScore.setText(String.valueOf(finalScore));
                tvScore.setTextColor(ContextCompat.getColor(NetworkCheckActivity.this, finalLevelColor));
                tvScoreLevel.setText(finalLevelRes);
                tvScoreLevel.setTextColor(ContextCompat.getColor(NetworkCheckActivity.this, finalLevelColor));
            }
        });
    }

    /**
     * Maps the legacy connectivity type constants to labels; null info and any other type both
     * show as unknown.
     */
    private String resolveNetworkType(NetworkInfo info) {
        if (info == null) {
            return getString(R.string.netcheck_type_unknown);
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return getString(R.string.netcheck_type_wifi);
            case ConnectivityManager.TYPE_MOBILE:
                return getString(R.string.netcheck_type_cellular);
            case ConnectivityManager.TYPE_ETHERNET:
                return getString(R.string.netcheck_type_ethernet);
            default:
                return getString(R.string.netcheck_type_unknown);
        }
    }

    /**
     * The bounds check guards against an index with no matching row.
     */
    private void postRunning(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index < rows.size()) {
                    rows.get(index).setRunning();
                }
            }
        });
    }

    /**
     * A null detail is shown as empty text by setResult.
     */
    private void postRow(final int index, final int statusRes, final int colorRes, final String detail) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index < rows.size()) {
                    rows.get(index).setResult(statusRes, colorRes, detail);
                }
            }
        });
    }

    /** 检测结果行包装。 */
    private class CheckRow {
        final TextView title;
        final TextView detail;
        final TextView status;
        final View dot;

        CheckRow(View view) {
            title = view.findViewById(R.id.tv_check_title);
            detail = view.findViewById(R.id.tv_check_detail);
            status = view.findViewById(R.id.tv_check_status);
            dot = view.findViewById(R.id.view_dot);
        }

        /**
         * Pending also clears the detail text, so a rerun does not show old results.
         */
        void setPending() {
            apply(R.string.netcheck_status_pending, R.color.app_text_hint);
            detail.setText("");
        }

        void setRunning() {
            apply(R.string.netcheck_status_running, R.color.app_text_hint);
        }

        void setResult(int statusRes, int colorRes, String detailText) {
            apply(statusRes, colorRes);
            detail.setText(detailText == null ? "" : detailText);
        }

        /**
         * The status text and the dot's background tint share one resolved colour.
         */
        private void apply(int statusRes, int colorRes) {
            int color = ContextCompat.getColor(NetworkCheckActivity.this, colorRes);
            status.setText(statusRes);
            status.setTextColor(color);
            dot.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }
}
