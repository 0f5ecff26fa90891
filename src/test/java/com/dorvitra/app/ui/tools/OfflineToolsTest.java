/*
 * Drives each offline tool screen through Robolectric. Activities are created, keys and buttons
 * are clicked by view id and text fields are filled; the test then reads back shown text, toasts,
 * visibility or private fields. Sensor tests push accelerometer readings through the shadowed
 * SensorManager. The decibel test grants microphone permission and advances the main looper. The
 * AR test prepares a shadow camera and calls the surface callbacks itself. Robolectric resets its
 * shadows for each test, so sensors, permissions and toasts do not carry from one test to the
 * next.
 */
package com.dorvitra.app.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;



import com.dorvitra.app.R;
import com.dorvitra.app.ui.tools.angle.AngleActivity;
import com.dorvitra.app.ui.tools.ar.ArMeasureActivity;
import com.dorvitra.app.ui.tools.bmi.BmiActivity;
import com.dorvitra.app.ui.tools.calculator.CalculatorActivity;
import com.dorvitra.app.ui.tools.decibel.DecibelActivity;
import com.dorvitra.app.ui.tools.hang.HangCalibrateActivity;
import com.dorvitra.app.ui.tools.level.LevelActivity;
import com.dorvitra.app.ui.tools.loan.LoanActivity;
import com.dorvitra.app.ui.tools.ruler.RulerActivity;
import com.dorvitra.app.ui.tools.widget.RulerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflineToolsTest {

    /**
     * Casts to TextView, so it also reads Button and EditText text, since both extend TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void press(Activity a, int... keys) {
        // Clicks in the order given, so the varargs list stands for a sequence of key presses;
        // performClick runs each listener before the next click.
        for (int key : keys) a.findViewById(key).performClick();
    }

    // ---------- calculator ----------

    @Test
    public void calculatorEvaluatesLeftToRightAndReportsDivisionByZero() {
        CalculatorActivity a = Robolectric.setupActivity(CalculatorActivity.class);
        // 12 + 3 then × shows 15: a second operator first evaluates the pending one, left to
        // right, with no precedence for ×.
        press(a, R.id.key_1, R.id.key_2, R.id.key_plus, R.id.key_3, R.id.key_multiply);
        assertEquals("15", text(a, R.id.tv_result));
        press(a, R.id.key_2, R.id.key_equal);
        assertEquals("30", text(a, R.id.tv_result));
        // The expression line shows the carried operand 15, not 12 + 3.
        assertEquals("15 × 2 =", text(a, R.id.tv_expression));

        press(a, R.id.key_5, R.id.key_divide, R.id.key_0, R.id.key_equal);
        assertEquals(a.getString(R.string.calc_error), text(a, R.id.tv_result));
        // Clear resets both the result and the expression line.
        press(a, R.id.key_clear);
        assertEquals("0", text(a, R.id.tv_result));
        assertEquals("", text(a, R.id.tv_expression));
    }

    @Test
    public void calculatorOperatorRules() {
        CalculatorActivity a = Robolectric.setupActivity(CalculatorActivity.class);
        // A second operator with no new operand only swaps the operator.
        press(a, R.id.key_2, R.id.key_plus, R.id.key_multiply, R.id.key_3, R.id.key_equal);
        assertEquals("6", text(a, R.id.tv_result));
        // The result carries into the next operation; 0.1 + 0.2 shows without float noise.
        press(a, R.id.key_minus, R.id.key_6, R.id.key_equal);
        // 6 − 6 = 0, where the first 6 is the previous result.
        assertEquals("0", text(a, R.id.tv_result));
        press(a, R.id.key_dot, R.id.key_1, R.id.key_plus, R.id.key_dot, R.id.key_2, R.id.key_equal);
        // A leading dot enters 0.1, and the sum reads 0.3 rather than the 0.30000000000000004 that
        // plain double addition gives.
        assertEquals("0.3", text(a, R.id.tv_result));
        // Percent, sign and backspace.
        press(a, R.id.key_clear, R.id.key_5, R.id.key_0, R.id.key_percent);
        assertEquals("0.5", text(a, R.id.tv_result));
        // 42 negated is -42, and backspace drops the last digit but keeps the sign.
        press(a, R.id.key_clear, R.id.key_4, R.id.key_2, R.id.key_sign, R.id.key_backspace);
        assertEquals("-4", text(a, R.id.tv_result));
        press(a, R.id.key_backspace);
        // Deleting the only digit of -4 shows 0, not a lone minus sign.
        assertEquals("0", text(a, R.id.tv_result));
        // A percent value is the new operand of the pending operation: 50 + 20% + gives 50.2.
        press(a, R.id.key_5, R.id.key_0, R.id.key_plus, R.id.key_2, R.id.key_0, R.id.key_percent, R.id.key_plus);
        // 20% becomes 0.2, and the second + adds it to 50.
        assertEquals("50.2", text(a, R.id.tv_result));
    }

    // ---------- BMI ----------

    @Test
    public void bmiShowsValueAndLevelAndRejectsEmptyInput() {
        BmiActivity a = Robolectric.setupActivity(BmiActivity.class);
        // With both fields empty, a toast appears and the result card stays hidden.
        press(a, R.id.btn_calc);
        assertEquals(a.getString(R.string.tool_input_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.card_result).getVisibility());

        type(a, R.id.et_height, "170");
        type(a, R.id.et_weight, "65");
        press(a, R.id.btn_calc);
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_result).getVisibility());
        // 65 / 1.70² = 65 / 2.89 = 22.49…, shown with one decimal as 22.5.
        assertEquals("22.5", text(a, R.id.tv_bmi_value));
        assertEquals(a.getString(R.string.bmi_level_normal), text(a, R.id.tv_bmi_level));
    }

    @Test
    public void bmiBands() {
        BmiActivity a = Robolectric.setupActivity(BmiActivity.class);
        // A height of 100 cm is 1 m, so the BMI equals the weight. The pairs test both sides of
        // the band edges 18.5, 24 and 28, and each lower edge is inclusive.
        type(a, R.id.et_height, "100");
        String[] weights = {"18.4", "18.5", "23.9", "24", "27.9", "28"};
        int[] levels = {R.string.bmi_level_thin, R.string.bmi_level_normal, R.string.bmi_level_normal,
                R.string.bmi_level_over, R.string.bmi_level_over, R.string.bmi_level_obese};
        for (int i = 0; i < weights.length; i++) {
            type(a, R.id.et_weight, weights[i]);
            press(a, R.id.btn_calc);
            // The weight is passed as the assertion message, so a failure names its case.
            assertEquals(weights[i], a.getString(levels[i]), text(a, R.id.tv_bmi_level));
        }
    }

    // ---------- loan ----------

    @Test
    public void loanGivesBothRepaymentMethods() {
        LoanActivity a = Robolectric.setupActivity(LoanActivity.class);
        // An amount of 12 shows up as a principal of 120,000 in the results, so this field is in
        // units of ten thousand.
        type(a, R.id.et_amount, "12");
        type(a, R.id.et_rate, "12");
        type(a, R.id.et_years, "1");
        press(a, R.id.btn_calc);
        // Annuity at a 1% monthly rate over 12 months: 120,000 × 0.01 × 1.01¹² / (1.01¹² − 1) =
        // 10,661.85, and twelve such payments total 127,942.26.
        assertEquals("10,661.85 元", text(a, R.id.tv_monthly));
        assertEquals("7,942.26 元", text(a, R.id.tv_interest));
        assertEquals("127,942.26 元", text(a, R.id.tv_total));
        assertEquals(View.GONE, a.findViewById(R.id.row_extra).getVisibility());

        // The radio button must be selected before calculating again.
        press(a, R.id.rb_equal_principal, R.id.btn_calc);
        assertEquals(a.getString(R.string.loan_result_first), text(a, R.id.tv_monthly_label));
        // Equal principal: 10,000 of principal plus 1% of 120,000 gives 11,200 in the first month.
        // Interest is 1% of 120,000, 110,000, …, 10,000, which sums to 7,800.
        assertEquals("11,200.00 元", text(a, R.id.tv_monthly));
        assertEquals("7,800.00 元", text(a, R.id.tv_interest));
        assertEquals("127,800.00 元", text(a, R.id.tv_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.row_extra).getVisibility());
        // 10,100 is 10,000 plus 1% of the last 10,000 still owed, which is the final month's
        // payment.
        assertEquals("10,100.00 元", text(a, R.id.tv_extra));

        // At a zero rate the annuity formula would be 0/0, so the test expects the plain split
        // 120,000 / 12.
        type(a, R.id.et_rate, "0");
        press(a, R.id.rb_equal_pi, R.id.btn_calc);
        assertEquals("10,000.00 元", text(a, R.id.tv_monthly));
        assertEquals("0.00 元", text(a, R.id.tv_interest));
    }

    // ---------- ruler ----------

    @Test
    public void rulerSwitchesToInch() {
        RulerActivity a = Robolectric.setupActivity(RulerActivity.class);
        RulerView ruler = a.findViewById(R.id.ruler_view);
        // These fields are read by name through reflection, so renaming them in RulerView breaks
        // this test only at run time.
        float cm = ReflectionHelpers.getField(ruler, "pxPerUnit");
        press(a, R.id.rb_inch);
        assertEquals(RulerView.UNIT_INCH, (int) ReflectionHelpers.getField(ruler, "unit"));
        // An inch is 2.54 cm, so pixels per unit scale by 2.54; the tolerance absorbs float
        // rounding.
        assertEquals(cm * 2.54f, (float) ReflectionHelpers.getField(ruler, "pxPerUnit"), 0.01f);
    }

    // ---------- sensors ----------

    private static ShadowSensorManager sensors() {
        // Listeners the activities register on this manager receive the events sent in tilt.
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        return shadowOf(sm);
    }

    private static void tilt(int times, float x, float y, float z) {
        for (int i = 0; i < times; i++) {
            // Sends the same reading the given number of times, so a smoothed readout can settle.
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{x, y, z}).build());
        }
    }

    @Test
    public void accelerometerMovesAngleLevelAndHangReadouts() {
        // Registers an accelerometer so the screens find one; the next test covers a missing
        // sensor.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        AngleActivity angle = Robolectric.setupActivity(AngleActivity.class);
        tilt(1, 0f, 9.8f, 0f);
        // One event gives 18.0°, a fifth of the 90° reached after 80 more. The readout therefore
        // moves toward a new reading in steps, consistent with a 0.2 factor starting from 0.
        assertEquals("18.0°", text(angle, R.id.tv_angle));
        tilt(80, 0f, 9.8f, 0f);
        assertEquals("90.0°", text(angle, R.id.tv_angle));

        LevelActivity level = Robolectric.setupActivity(LevelActivity.class);
        tilt(120, 1f, -2f, 9.5f);
        // 6.0 = atan(1 / 9.5) and 11.9 = atan(2 / 9.5), so each axis is measured against z alone.
        // The y component of −2 shows as a positive 11.9.
        assertEquals("6.0°", text(level, R.id.tv_x));
        assertEquals("11.9°", text(level, R.id.tv_y));

        // Held upright and tilted about 2.9 degrees to one side.
        HangCalibrateActivity hang = Robolectric.setupActivity(HangCalibrateActivity.class);
        tilt(120, 0.5f, 9.8f, 0f);
        // atan(0.5 / 9.8) ≈ 2.92°, formatted as "2.9" into the hang_tilt string.
        assertEquals(hang.getString(R.string.hang_tilt, "2.9"), text(hang, R.id.tv_status));
        tilt(120, 0f, 9.8f, 0.3f);
        // With x at zero the level message shows, even with 0.3 on z.
        assertEquals(hang.getString(R.string.hang_level), text(hang, R.id.tv_status));
    }

    @Test
    public void sensorScreensOpenWithoutAccelerometer() {
        // No sensor is added here, so each of the three screens still opens but shows the
        // tool_need_permission toast, three toasts in all.
        AngleActivity angle = Robolectric.setupActivity(AngleActivity.class);
        assertEquals(angle.getString(R.string.tool_need_permission), ShadowToast.getTextOfLatestToast());
        Robolectric.setupActivity(LevelActivity.class);
        Robolectric.setupActivity(HangCalibrateActivity.class);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    // ---------- decibel ----------

    @Test
    public void decibelMeasuresWithPermissionAndAsksWithout() {
        DecibelActivity denied = Robolectric.setupActivity(DecibelActivity.class);
        // Without permission, the toggle requests RECORD_AUDIO and the button keeps its start
        // label.
        press(denied, R.id.btn_toggle);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(denied.getString(R.string.decibel_action_start), text(denied, R.id.btn_toggle));

        // Permission is granted at application level before the second activity is created.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO);
        DecibelActivity a = Robolectric.setupActivity(DecibelActivity.class);
        press(a, R.id.btn_toggle);
        assertEquals(a.getString(R.string.decibel_action_stop), text(a, R.id.btn_toggle));
        // Advances the main looper clock by 450 ms so that posted measurement updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        // The shadowed microphone reports silence.
        assertEquals(a.getString(R.string.decibel_level_quiet), text(a, R.id.tv_level));
        assertEquals("0", text(a, R.id.tv_min));
        press(a, R.id.btn_toggle);
        assertEquals(a.getString(R.string.decibel_action_start), text(a, R.id.btn_toggle));
    }

    @Test
    public void decibelLevelBands() {
        DecibelActivity a = Robolectric.setupActivity(DecibelActivity.class);
        // Bands are below 40, 40 to under 60, 60 to under 80, and 80 up. levelOf is private and
        // returns a string resource id, which is compared directly.
        double[] db = {39.9, 40, 59.9, 60, 79.9, 80};
        int[] levels = {R.string.decibel_level_quiet, R.string.decibel_level_normal, R.string.decibel_level_normal,
                R.string.decibel_level_loud, R.string.decibel_level_loud, R.string.decibel_level_noisy};
        for (int i = 0; i < db.length; i++) {
            // ClassParameter carries the primitive double type, so reflection finds
            // levelOf(double).
            int level = ReflectionHelpers.callInstanceMethod(a, "levelOf", ClassParameter.from(double.class, db[i]));
            assertEquals(String.valueOf(db[i]), levels[i], level);
        }
    }

    // ---------- AR distance ----------

    @Test
    public void arMeasuresDistanceFromTheOverlayGap() {
        // Opens a shadow camera only to store a 60° horizontal view angle before the activity
        // opens its own camera, then releases it.
        Camera setup = Camera.open();
        Camera.Parameters p = setup.getParameters();
        p.set("horizontal-view-angle", "60");
        setup.setParameters(p);
        setup.release();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // Keeps the controller so the activity can be paused and resumed later.
        ActivityController<ArMeasureActivity> controller = Robolectric.buildActivity(ArMeasureActivity.class).setup();
        ArMeasureActivity a = controller.get();
        SurfaceView surface = a.findViewById(R.id.surface_view);
        // The shadow SurfaceView creates no surface by itself, so each registered callback is told
        // by hand that the surface exists.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        View overlay = a.findViewById(R.id.overlay);
        // The distance uses the overlay's height, so it must have been laid out.
        assertTrue(overlay.getHeight() > 0);

        press(a, R.id.btn_measure);
        // An empty reference field gives the invalid-input toast.
        assertEquals(a.getString(R.string.ar_invalid_input), ShadowToast.getTextOfLatestToast());

        // The lines start at 40% and 70% of the height: distance = ref / (0.6 × tan 30°).
        type(a, R.id.et_ref, "10");
        press(a, R.id.btn_measure);
        // 10 / (0.6 × tan 30°) = 10 / 0.3464 = 28.87. Here 30° is half the 60° view angle and 0.6
        // is twice the 0.3 gap between the lines.
        assertEquals("28.87", text(a, R.id.tv_distance));

        // Paused while the surface survives (a dialog over it), then resumed: the camera opens again.
        controller.pause().resume();
        type(a, R.id.et_ref, "20");
        press(a, R.id.btn_measure);
        // 20 doubles the result to 57.74, so the camera and its angle still work after resuming.
        assertEquals("57.74", text(a, R.id.tv_distance));
    }
}
