/*
 * Measures latency and download speed when the start button is tapped. startTest resets the
 * display, then runs measureLatency followed by measureDownload on a background thread; each
 * returns -1 on failure. finishTest, posted back to the UI thread, clears the testing flag, shows
 * whichever result succeeded, and reports an error only when both failed. The click listener
 * checks testing, so a second test cannot start before the first finishes.
 */
package com.dorvitra.app.ui.tools.speedtest;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

public class SpeedTestActivity extends BaseActivity {

    // 延迟测试：测量到该主机 443 端口的 TCP 连接耗时
    private static final String LATENCY_HOST = "www.baidu.com";
    private static final int LATENCY_PORT = 443;
    // 下载测速源：Cloudflare（25000000 字节）
    private static final String DOWNLOAD_URL = "https://speed.cloudflare.com/__down?bytes=25000000";
    /**
     * Caps the timed part of the download, so a slow link ends the test before the whole body
     * arrives.
     */
    private static final long MAX_DURATION_MS = 8000;

    private TextView tvSpeed, tvLatency, tvState;
    private Button btnStart;
    private boolean testing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        setupTopBar(R.string.tool_speedtest);

        tvSpeed = findViewById(R.id.tv_speed);
        tvLatency = findViewById(R.id.tv_latency);
        tvState = findViewById(R.id.tv_state);
        btnStart = findViewById(R.id.btn_start);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (!testing) startTest(); }
        });
    }

    private void startTest() {
        testing = true;
        btnStart.setEnabled(false);
        btnStart.setText(R.string.speed_testing);
        tvSpeed.setText("--");
        tvLatency.setText("--");
        tvState.setText(R.string.speed_testing);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final long latency = measureLatency();
                final double speed = measureDownload();
                runOnUiThread(new Runnable() {
                    @Override public void run() { finishTest(latency, speed); }
                });
            }
        }).start();
    }

    private void finishTest(long latency, double speedMbps) {
        testing = false;
        btnStart.setEnabled(true);
        btnStart.setText(R.string.speed_action);
        // A partial result still shows. For example, latency 35 with speed -1 fills only the
        // latency field and leaves speed at "--".
        if (speedMbps < 0 && latency < 0) {
            tvState.setText(R.string.speed_error);
            return;
        }
        if (latency >= 0) tvLatency.setText(String.valueOf(latency));
        if (speedMbps >= 0) tvSpeed.setText(String.format(Locale.CHINA, "%.1f", speedMbps));
        tvState.setText("");
    }

    private long measureLatency() {
        Socket socket = new Socket();
        try {
            long begin = System.currentTimeMillis();
            // The clock starts before InetSocketAddress is built, so its host lookup counts toward
            // the latency as well. Any failure, including the 5000 ms connect timeout, gives -1.
            socket.connect(new InetSocketAddress(LATENCY_HOST, LATENCY_PORT), 5000);
            return System.currentTimeMillis() - begin;
        } catch (Exception e) {
            return -1;
        } finally {
            try { socket.close(); } catch (Exception ignore) { }
        }
    }

    private double measureDownload() {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(DOWNLOAD_URL).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.connect();
            // Any status other than 200 counts as a failed download.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return -1;

            in = conn.getInputStream();
            byte[] buf = new byte[16 * 1024];
            long total = 0;
            int len;
            // Timing starts only after the response headers arrive, so connection setup is left
            // out of the speed.
            long begin = System.currentTimeMillis();
            while ((len = in.read(buf)) != -1) {
                total += len;
                // The cap is checked only after a read returns, so a slow read can push the time
                // past 8000 ms; elapsed records what actually passed.
                if (System.currentTimeMillis() - begin >= MAX_DURATION_MS) break;
            }
            long elapsed = System.currentTimeMillis() - begin;
            // Guards the division. A zero elapsed time, or no bytes read, counts as a failure.
            if (elapsed <= 0 || total <= 0) return -1;
            double seconds = elapsed / 1000.0;
            // Bytes become bits, divided by seconds and then by a million. For example, 10,000,000
            // bytes in 4000 ms gives 80,000,000 / 4 / 1,000,000 = 20.0 Mbps.
            return (total * 8.0 / seconds) / 1_000_000.0; // Mbps
        } catch (Exception e) {
            return -1;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignore) { }
            if (conn != null) conn.disconnect();
        }
    }
}
