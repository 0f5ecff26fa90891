/*
 * Shows a two-axis bubble level driven by the accelerometer. Each event updates a low-pass
 * filtered gravity vector, turns it into x and y tilt angles against the z axis, and smooths those
 * angles again before they reach the bubble view and two text labels. Sensor registration follows
 * the activity's resume and pause, and the first sample after each resume seeds the filter.
 */
package com.dorvitra.app.ui.tools.level;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.ui.tools.widget.BubbleLevelView;

import java.util.Locale;

public class LevelActivity extends BaseActivity implements SensorEventListener {

    private BubbleLevelView levelView;
    private TextView tvX;
    private TextView tvY;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Filtered x, y and z acceleration kept across events; its first sample after a resume is
     * copied in, and later samples are blended in at 12%.
     */
    private final float[] filtered = new float[3];
    private boolean firstSample = true;

    private float smoothX = 0f;
    private float smoothY = 0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        setupTopBar(R.string.tool_level);

        levelView = findViewById(R.id.level_view);
        tvX = findViewById(R.id.tv_x);
        tvY = findViewById(R.id.tv_y);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms seeding so the filter restarts from the first fresh reading and not from
        // pre-pause data.
        firstSample = true;
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        } else {
            Toast.makeText(this, R.string.tool_need_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        if (firstSample) {
            System.arraycopy(v, 0, filtered, 0, 3);
            firstSample = false;
        } else {
            final float alpha = 0.12f;
            for (int i = 0; i < 3; i++) {
                // Low-pass step: each component moves 12% of its gap toward the new reading.
                filtered[i] += alpha * (v[i] - filtered[i]);
            }
        }

        float ax = filtered[0];
        float ay = filtered[1];
        float az = filtered[2];

        // X tilt is atan2(ax, az) and Y tilt is atan2(-ay, az); when lying flat face up (ax = ay =
        // 0, az > 0) both give 0°.
        float rawX = (float) Math.toDegrees(Math.atan2(ax, az));
        float rawY = (float) Math.toDegrees(Math.atan2(-ay, az));
        // When z is negative, atan2 returns angles near ±180°; negating both keeps the signs
        // aligned with the face-up case.
        if (az < 0f) {
            rawX = -rawX;
            rawY = -rawY;
        }

        // Second smoothing stage on the angles, 20% per event, so the bubble moves without jitter.
        smoothX += 0.2f * (rawX - smoothX);
        smoothY += 0.2f * (rawY - smoothY);

        levelView.setTilt(smoothX, smoothY);
        // Displayed with one decimal place and a degree sign, using a fixed locale so the decimal
        // separator stays the same.
        tvX.setText(String.format(Locale.CHINA, "%.1f°", smoothX));
        tvY.setText(String.format(Locale.CHINA, "%.1f°", smoothY));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
