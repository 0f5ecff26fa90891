/*
 * Reads height in centimetres and weight in kilograms, computes BMI, and shows the value with a
 * coloured level badge. calculate validates the input, converts it, picks the level text and
 * colour by band, builds a rounded background for the level label, and then reveals the result
 * card.
 */
package com.dorvitra.app.ui.tools.bmi;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;

import java.util.Locale;

/**
 * BMI 计算
 * BMI = 体重(kg) / 身高(m)²，按 18.5 / 24 / 28 分档给出等级。
 */
public class BmiActivity extends BaseActivity {

    private EditText etHeight;
    private EditText etWeight;
    private View cardResult;
    private TextView tvValue;
    private TextView tvLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bmi);
        setupTopBar(R.string.tool_bmi);

        etHeight = findViewById(R.id.et_height);
        etWeight = findViewById(R.id.et_weight);
        cardResult = findViewById(R.id.card_result);
        tvValue = findViewById(R.id.tv_bmi_value);
        tvLevel = findViewById(R.id.tv_bmi_level);

        findViewById(R.id.btn_calc).setOnClickListener(v -> calculate());
    }

    private void calculate() {
        double cm = parse(etHeight.getText().toString());
        double kg = parse(etWeight.getText().toString());
        // parse returns 0 for blank or unparsable text, so zero, negative and invalid input all
        // show the same toast and leave the previous result untouched.
        if (cm <= 0 || kg <= 0) {
            Toast.makeText(this, R.string.tool_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: 175 cm and 70 kg give m = 1.75 and m² = 3.0625, so BMI ≈ 22.86, shown as "22.9"
        // and placed in the normal band.
        double m = cm / 100.0;
        double bmi = kg / (m * m);
        tvValue.setText(String.format(Locale.CHINA, "%.1f", bmi));

        int levelRes;
        int colorRes;
        // Each band includes its lower bound: exactly 24.0 falls in the overweight band and
        // exactly 28.0 in the obese band.
        if (bmi < 18.5) {
            levelRes = R.string.bmi_level_thin;
            colorRes = R.color.brand_blue;
        } else if (bmi < 24.0) {
            levelRes = R.string.bmi_level_normal;
            colorRes = R.color.state_success;
        } else if (bmi < 28.0) {
            levelRes = R.string.bmi_level_over;
            colorRes = R.color.state_warning;
        } else {
            levelRes = R.string.bmi_level_obese;
            colorRes = R.color.state_danger;
        }
        tvLevel.setText(levelRes);
        GradientDrawable pill = new GradientDrawable();
        pill.setShape(GradientDrawable.RECTANGLE);
        // An 18 dp radius converted to pixels; at density 3 it is 54 px.
        pill.setCornerRadius(18f * getResources().getDisplayMetrics().density);
        pill.setColor(ContextCompat.getColor(this, colorRes));
        tvLevel.setBackground(pill);

        // The card becomes visible only after a valid calculation has filled it.
        cardResult.setVisibility(View.VISIBLE);
    }

    private double parse(String s) {
        if (TextUtils.isEmpty(s)) return 0;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
