/*
 * Reads the accelerometer while the screen is resumed and low-pass filters each axis. It then
 * derives the tilt in the plane of the y and z axes and eases a displayed angle toward that tilt,
 * shown both as text and on the dial. The listener is registered in onResume and removed in
 * onPause, so samples arrive only while the screen is in front. firstSample is set again on every
 * resume, so the filter restarts from the first new reading.
 */
package com.dorvitra.app.ui.tools.angle;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.ui.tools.widget.DialView;

import java.util.Locale;

/**
 * 角度仪：利用加速度传感器计算设备相对水平面的倾角，并以表盘展示。
 */
public class AngleActivity extends BaseActivity implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;

    private DialView dialView;
    private TextView tvAngle;

    /**
     * Holds the filtered x, y and z values; x is filtered but not used for the angle.
     */
    private final float[] filtered = new float[3];
    private boolean firstSample = true;
    private float smoothAngle = 0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_angle);
        setupTopBar(R.string.tool_angle);

        dialView = findViewById(R.id.dial_view);
        tvAngle = findViewById(R.id.tv_angle);

        // accelerometer stays null if either the service or the sensor is missing, and onResume
        // then shows a toast instead of registering.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        firstSample = true;
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        } else {
            // The toast is shown again on every resume while no sensor is available.
            Toast.makeText(this, R.string.tool_need_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        // 低通滤波平滑加速度数据
        if (firstSample) {
            filtered[0] = v[0];
            filtered[1] = v[1];
            filtered[2] = v[2];
            firstSample = false;
        } else {
            // Each reading moves the filtered value 15% of the way toward the raw value: from 0
            // with a raw 10, it goes to 1.5, then 2.775.
            final float a = 0.15f;
            for (int i = 0; i < 3; i++) {
                filtered[i] = filtered[i] + a * (v[i] - filtered[i]);
            }
        }
        // 仅用 y、z 计算竖直面内的倾角
        double y = filtered[1];
        double z = filtered[2];
        // When y and z are both zero there is no defined direction, so the event is skipped and
        // the display keeps its last value.
        if (y == 0 && z == 0) return;
        // atan2 gives -180° to 180°: lying flat face up (y 0, z about 9.8) gives 0°, and standing
        // upright on the bottom edge (y about 9.8, z 0) gives 90°.
        float target = (float) Math.toDegrees(Math.atan2(y, z));
        // smoothAngle is not reset on resume, so the dial eases from the last shown angle (0 at
        // start).
        // The step takes the short way round, so a tilt across ±180° does not swing through 0°.
        float delta = target - smoothAngle;
        // Example: at smoothAngle 178 with a target of -170, the delta of -348 becomes 12.
        if (delta > 180f) delta -= 360f; else if (delta < -180f) delta += 360f;
        // Each event closes 20% of the gap, so the 12° gap above moves the angle to 180.4.
        smoothAngle = smoothAngle + delta * 0.2f;
        // The angle is wrapped back into range, so 180.4 becomes -179.6.
        if (smoothAngle > 180f) smoothAngle -= 360f; else if (smoothAngle < -180f) smoothAngle += 360f;

        // Locale.CHINA keeps the decimal separator a dot whatever the device locale.
        tvAngle.setText(String.format(Locale.CHINA, "%.1f°", smoothAngle));
        dialView.setAngle(smoothAngle);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
