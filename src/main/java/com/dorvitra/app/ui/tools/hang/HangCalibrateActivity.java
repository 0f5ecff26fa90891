/*
 * Shows a one-axis spirit level from accelerometer readings. Each sensor event passes through two
 * smoothing stages: a per-axis low-pass filter on the raw vector, then a second filter on the
 * derived tilt angle. The result drives the bar widget and a status line that turns to the success
 * colour inside a small dead band. The listener is registered in onResume and removed in onPause,
 * so updates arrive only while the screen is in the foreground.
 */
package com.dorvitra.app.ui.tools.hang;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.ui.tools.widget.SpiritBarView;

import java.util.Locale;

public class HangCalibrateActivity extends BaseActivity implements SensorEventListener {

    private SpiritBarView spiritBar;
    private TextView tvStatus;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Low-pass filtered x, y and z acceleration, carried between events so that each new reading
     * only nudges the stored vector.
     */
    private final float[] filtered = new float[3];
    private boolean firstSample = true;

    /**
     * Second-stage smoothed tilt in degrees; it is not reset on resume, so the bar eases from its
     * last angle.
     */
    private float smoothTilt = 0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hang);
        setupTopBar(R.string.tool_hang);

        spiritBar = findViewById(R.id.spirit_bar);
        tvStatus = findViewById(R.id.tv_status);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces the next event to seed the filter directly, so stale pre-pause values do not drag
        // the new readings.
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
        // Seeding with the first raw vector avoids a slow ramp up from zeros.
        if (firstSample) {
            System.arraycopy(v, 0, filtered, 0, 3);
            firstSample = false;
        } else {
            final float alpha = 0.12f;
            for (int i = 0; i < 3; i++) {
                // Exponential moving average: with filtered at 0 and a reading of 1, one step
                // gives 0.12.
                filtered[i] += alpha * (v[i] - filtered[i]);
            }
        }

        float ax = filtered[0];
        float ay = filtered[1];

        // 仅计算左右倾角（以竖屏为基准）
        float roll = (float) Math.toDegrees(Math.atan2(ax, ay));
        // The angle is atan2(x, y), so ax equal to ay gives 45°, and an upright device with ax = 0
        // gives 0°; it is then eased 20% of the way toward the new value on each event.
        smoothTilt += 0.2f * (roll - smoothTilt);

        spiritBar.setTilt(smoothTilt);

        // Within ±0.7° counts as level; otherwise the absolute tilt is shown to one decimal place.
        boolean level = Math.abs(smoothTilt) < 0.7f;
        if (level) {
            tvStatus.setText(R.string.hang_level);
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.state_success));
        } else {
            String tiltStr = String.format(Locale.CHINA, "%.1f", Math.abs(smoothTilt));
            tvStatus.setText(getString(R.string.hang_tilt, tiltStr));
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.state_warning));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
