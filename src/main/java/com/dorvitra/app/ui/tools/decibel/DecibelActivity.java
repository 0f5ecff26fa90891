/*
 * Estimates loudness from the microphone while the user has measuring switched on. The toggle
 * button checks the record-audio permission, then startMeasure builds a MediaRecorder that writes
 * to a cache file and posts pollTask on a main-thread handler. pollTask calls sample every 200 ms
 * and reposts itself only while measuring is true and a recorder exists. sample turns the peak
 * amplitude into a relative dB value and updates the current, peak and minimum readings and a
 * level label. stopMeasure, also called from onPause and onDestroy, clears the flag, drops pending
 * polls and releases the recorder.
 */
package com.dorvitra.app.ui.tools.decibel;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;

import java.io.File;

/**
 * 分贝仪：用麦克风近似测量环境音量。
 *
 * 说明：真正的声压级（dB SPL）需要设备校准且需 RECORD_AUDIO 权限。
 * 这里采用常见的近似方式：用 MediaRecorder 定期读取最大振幅，
 * 换算为一个相对分贝值（dBFS 风格，参考 90dB 满刻度），
 * 结果仅供参考。
 */
public class DecibelActivity extends BaseActivity {

    private static final long POLL_INTERVAL_MS = 200L;
    private static final int REQUEST_RECORD_AUDIO = 1001;

    private TextView tvDb;
    private TextView tvLevel;
    private TextView tvPeak;
    private TextView tvMin;
    private Button btnToggle;

    /**
     * Bound to the main looper so that pollTask, and the view updates done in sample, run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    /**
     * Set true only after the recorder has started; pollTask checks it before each sample, and the
     * toggle button reads it to choose start or stop.
     */
    private boolean measuring = false;

    /**
     * Both are reset on each start; minDb begins at Double.MAX_VALUE so the first sample of a
     * session becomes the minimum.
     */
    private double peakDb = 0;
    private double minDb = Double.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decibel);
        setupTopBar(R.string.tool_decibel);

        tvDb = findViewById(R.id.tv_db);
        tvLevel = findViewById(R.id.tv_level);
        tvPeak = findViewById(R.id.tv_peak);
        tvMin = findViewById(R.id.tv_min);
        btnToggle = findViewById(R.id.btn_toggle);

        btnToggle.setOnClickListener(v -> {
            if (measuring) {
                stopMeasure();
            } else {
                startMeasureWithPermission();
            }
        });
    }

    private void startMeasureWithPermission() {
        // The runtime check applies only from API 23 (M); older versions skip the check and start
        // measuring directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        startMeasure();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // An empty grantResults array is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMeasure();
            } else {
                Toast.makeText(this, R.string.tool_need_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startMeasure() {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The recorder needs an output file even though only its amplitude is read; the same
            // cache path is reused on every start.
            recorder.setOutputFile(new File(getCacheDir(), "decibel.tmp").getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // Any setup failure releases the partly built recorder and leaves measuring false,
            // showing the same toast as a denied permission.
            releaseRecorder();
            Toast.makeText(this, R.string.tool_need_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        measuring = true;
        peakDb = 0;
        minDb = Double.MAX_VALUE;
        btnToggle.setText(R.string.decibel_action_stop);
        handler.postDelayed(pollTask, POLL_INTERVAL_MS);
    }

    private void stopMeasure() {
        measuring = false;
        // Removing the callback drops a queued poll, and the cleared flag stops a poll that is
        // already running from reposting itself.
        handler.removeCallbacks(pollTask);
        releaseRecorder();
        btnToggle.setText(R.string.decibel_action_start);
        tvDb.setText("0");
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!measuring || recorder == null) return;
            sample();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private void sample() {
        if (recorder == null) return;
        int amplitude;
        try {
            // getMaxAmplitude reports the largest amplitude since the previous call, so each 200
            // ms poll sees only its own window.
            amplitude = recorder.getMaxAmplitude();
        } catch (Exception e) {
            return;
        }
        // 参考满刻度 32767 对应约 90dB 的相对换算（近似值）
        double db = amplitude > 0 ? 20 * Math.log10(amplitude / 32767.0) + 90 : 0;
        // Worked values: amplitude 32767 gives 90, 1035 gives about 60, and 1 gives about -0.3,
        // which this clamp raises to 0; an amplitude of 0 maps straight to 0.
        if (db < 0) db = 0;

        if (db > peakDb) peakDb = db;
        if (db < minDb) minDb = db;

        tvDb.setText(String.valueOf(Math.round(db)));
        tvPeak.setText(String.valueOf(Math.round(peakDb)));
        tvMin.setText(String.valueOf(Math.round(minDb)));
        tvLevel.setText(levelOf(db));
    }

    /** 按音量区间给出通俗等级描述 */
    private int levelOf(double db) {
        // Thresholds are checked in order, so exactly 60 is reported as loud and 80 as noisy.
        if (db < 40) return R.string.decibel_level_quiet;
        if (db < 60) return R.string.decibel_level_normal;
        if (db < 80) return R.string.decibel_level_loud;
        return R.string.decibel_level_noisy;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                // stop throws if the recorder never started, so it is wrapped on its own to let
                // release still run.
                recorder.stop();
            } catch (Exception ignored) {
            }
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            // Nulling the field makes a repeat call do nothing and lets pollTask and sample bail
            // out.
            recorder = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the microphone and resets the toggle to its start state.
        if (measuring) {
            stopMeasure();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called even when not measuring; with no recorder the release step does nothing and only
        // the UI is reset.
        stopMeasure();
    }
}
