/*
 * Calculates repayments for a loan from the entered amount, annual rate and term, using one of two
 * schedules chosen by a radio button. With the equal-payment option it uses the annuity formula to
 * get one fixed monthly payment. The other option repays equal principal each month, with interest
 * on the remaining balance, so it shows both the first and the last month. Input is read only when
 * the calculate button is tapped, and the result card becomes visible after the first valid
 * calculation.
 */
package com.dorvitra.app.ui.tools.loan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;

import java.text.DecimalFormat;

public class LoanActivity extends BaseActivity {

    private EditText etAmount;
    private EditText etRate;
    private EditText etYears;
    private RadioButton rbEqualPi;

    private View cardResult;
    private TextView tvMonthlyLabel;
    private TextView tvMonthly;
    private TextView tvInterest;
    private TextView tvTotal;
    private View rowExtra;
    private TextView tvExtraLabel;
    private TextView tvExtra;

    /**
     * Grouped thousands with exactly two decimals, e.g. 10661.88 shows as "10,661.88".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan);
        setupTopBar(R.string.tool_loan);

        etAmount = findViewById(R.id.et_amount);
        etRate = findViewById(R.id.et_rate);
        etYears = findViewById(R.id.et_years);
        rbEqualPi = findViewById(R.id.rb_equal_pi);

        cardResult = findViewById(R.id.card_result);
        tvMonthlyLabel = findViewById(R.id.tv_monthly_label);
        tvMonthly = findViewById(R.id.tv_monthly);
        tvInterest = findViewById(R.id.tv_interest);
        tvTotal = findViewById(R.id.tv_total);
        rowExtra = findViewById(R.id.row_extra);
        tvExtraLabel = findViewById(R.id.tv_extra_label);
        tvExtra = findViewById(R.id.tv_extra);

        findViewById(R.id.btn_calc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });
    }

    private void calculate() {
        double amountWan = parse(etAmount.getText().toString());
        double annualRate = parse(etRate.getText().toString());
        // The cast truncates fractional years, so 0.5 becomes 0 and is rejected below.
        int years = (int) parse(etYears.getText().toString());

        // Blank or unparsable fields read as 0, so they fail these checks; a rate of exactly 0 is
        // allowed.
        if (amountWan <= 0 || annualRate < 0 || years <= 0) {
            Toast.makeText(this, R.string.tool_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The entered amount is scaled by 10000 to get the principal.
        double principal = amountWan * 10000;
        // A percentage per year becomes a fraction per month: 12 becomes 0.01.
        double monthlyRate = annualRate / 100 / 12;
        int months = years * 12;

        double totalRepay;
        double totalInterest;

        if (rbEqualPi.isChecked()) {
            double monthly;
            // With a zero rate, the annuity formula would divide 0 by 0, so the principal is just
            // spread evenly over the months.
            if (monthlyRate == 0) {
                monthly = principal / months;
                totalInterest = 0;
            } else {
                // Annuity payment P·r·(1+r)^n / ((1+r)^n − 1). For 10000 at 0.01 over 12 months,
                // pow ≈ 1.1268 and monthly ≈ 888.49, giving about 661.88 total interest.
                double pow = Math.pow(1 + monthlyRate, months);
                monthly = principal * monthlyRate * pow / (pow - 1);
                totalInterest = monthly * months - principal;
            }
            totalRepay = principal + totalInterest;

            tvMonthlyLabel.setText(R.string.loan_result_monthly);
            tvMonthly.setText(money(monthly) + " " + getString(R.string.loan_unit_yuan));
            // Hides the extra row, which only the equal-principal branch fills.
            rowExtra.setVisibility(View.GONE);

            tvInterest.setText(money(totalInterest) + " " + getString(R.string.loan_unit_yuan));
            tvTotal.setText(money(totalRepay) + " " + getString(R.string.loan_unit_yuan));
        } else {
            // Interest falls linearly from principal·r in the first month to principalPart·r in
            // the last, so the total is the arithmetic series firstInterest·(n+1)/2. For 10000 at
            // 0.01 over 12 months: 933.33 first, 841.67 last, 650 interest.
            double principalPart = principal / months;
            double firstInterest = principal * monthlyRate;
            double lastInterest = principalPart * monthlyRate;
            totalInterest = firstInterest * (months + 1) / 2.0;
            totalRepay = principal + totalInterest;
            double firstMonth = principalPart + firstInterest;
            double lastMonth = principalPart + lastInterest;

            tvMonthlyLabel.setText(R.string.loan_result_first);
            tvMonthly.setText(money(firstMonth) + " " + getString(R.string.loan_unit_yuan));
            rowExtra.setVisibility(View.VISIBLE);
            tvExtraLabel.setText(R.string.loan_result_last);
            tvExtra.setText(money(lastMonth) + " " + getString(R.string.loan_unit_yuan));

            tvInterest.setText(money(totalInterest) + " " + getString(R.string.loan_unit_yuan));
            tvTotal.setText(money(totalRepay) + " " + getString(R.string.loan_unit_yuan));
        }

        cardResult.setVisibility(View.VISIBLE);
    }

    private String money(double value) {
        return moneyFormat.format(value);
    }

    /**
     * Returns 0 for empty or non-numeric text, so the caller has one invalid-input path for all of
     * these cases.
     */
    private double parse(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0d;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }
}
