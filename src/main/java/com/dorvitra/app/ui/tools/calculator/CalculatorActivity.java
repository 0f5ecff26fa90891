/*
 * A four-function calculator with percent and sign keys, driven by a display string, a stored left
 * operand, a pending operator and several flags. onClick dispatches each key to a handler, and
 * every handler changes that state and then calls render. onOperator folds a newly entered operand
 * into storedValue before recording the next operator, so chained input evaluates left to right,
 * while onEqual applies the pending operator once and clears it. Division by zero yields NaN,
 * which showError turns into error text and uses to drop the pending operation.
 */
package com.dorvitra.app.ui.tools.calculator;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 计算器
 *
 * 加减乘除 + 百分号。内部以 double 计算，输出用
 * BigDecimal 取有效位并去尾零，避免浮点误差污染显示。
 */
public class CalculatorActivity extends BaseActivity implements View.OnClickListener {

    /** 输入位数上限 */
    private static final int MAX_DIGITS = 12;

    private TextView tvExpression;
    private TextView tvResult;

    /** 当前输入框内容（字符串形式，便于增删位） */
    private String display = "0";
    /** 左操作数 */
    private double storedValue = 0;
    /** 待执行的运算符；0 表示尚未开始二元运算 */
    private char pendingOp = 0;
    /** 是否已用了左操作数 / 操作符 */
    private boolean hasPending = false;
    /** 输入是否需要重置（按完运算符/等号后，新输入应覆盖而非追加） */
    private boolean replaceDisplay = false;
    /** 显示值由百分号得出，尚未被运算符使用（算作新输入的右操作数） */
    private boolean percentOperand = false;
    /** 上方表达式提示行 */
    private String expression = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        setupTopBar(R.string.tool_calculator);

        tvExpression = findViewById(R.id.tv_expression);
        tvResult = findViewById(R.id.tv_result);

        // Every key shares one listener; the ten digit keys are handled by falling through to
        // onDigit.
        int[] ids = {
                R.id.key_clear, R.id.key_backspace, R.id.key_percent, R.id.key_divide,
                R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_multiply,
                R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_minus,
                R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_plus,
                R.id.key_sign, R.id.key_0, R.id.key_dot, R.id.key_equal
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        render();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.key_clear) { onClear(); return; }
        if (id == R.id.key_backspace) { onBackspace(); return; }
        if (id == R.id.key_percent) { onPercent(); return; }
        if (id == R.id.key_divide) { onOperator('/'); return; }
        if (id == R.id.key_multiply) { onOperator('*'); return; }
        if (id == R.id.key_minus) { onOperator('-'); return; }
        if (id == R.id.key_plus) { onOperator('+'); return; }
        if (id == R.id.key_sign) { onSign(); return; }
        if (id == R.id.key_dot) { onDot(); return; }
        if (id == R.id.key_equal) { onEqual(); return; }
        // Any id not matched above is treated as a digit, and digitOf maps unknown ids to '9'.
        onDigit(digitOf(id));
    }

    private void onDigit(char c) {
        // After an operator, equals or percent, a digit starts a new number instead of appending.
        if (replaceDisplay) {
            display = String.valueOf(c);
            replaceDisplay = false;
        } else if (display.equals("0")) {
            display = String.valueOf(c);
        } else if (display.equals("-0")) {
            display = "-" + c;
        } else {
            // Only digits count toward the limit, so "-1.5" counts as 2; extra digits are ignored
            // without notice.
            if (digitCount(display) >= MAX_DIGITS) return;
            display = display + c;
        }
        render();
    }

    private void onDot() {
        // After an operator or result, a dot starts a fresh "0." operand.
        if (replaceDisplay) {
            display = "0.";
            replaceDisplay = false;
        } else if (!display.contains(".")) {
            display = display + ".";
        }
        render();
    }

    private void onSign() {
        // Zero is never given a sign, and pressing the key on a negative value removes its leading
        // minus.
        if (display.startsWith("-")) {
            display = display.substring(1);
        } else if (!display.equals("0")) {
            display = "-" + display;
        }
        render();
    }

    /** 百分号：当前显示值除以 100 */
    private void onPercent() {
        // Example: "50" becomes 0.5 and is shown as "0.5"; error text parses to 0, so percent on
        // it shows "0".
        double v = parse(display);
        display = format(v / 100.0);
        // The percent result counts as a finished value: the next digit replaces it and backspace
        // ignores it. It is still the new operand for a pending operator.
        replaceDisplay = true;
        percentOperand = true;
        render();
    }

    private void onBackspace() {
        // Computed values cannot be edited digit by digit.
        if (replaceDisplay) return;
        if (display.length() > 1) {
            display = display.substring(0, display.length() - 1);
        } else {
            display = "0";
        }
        // Deleting the last digit of "-5" leaves "-", which is reset to "0".
        if (display.equals("-")) display = "0";
        render();
    }

    private void onOperator(char op) {
        // The fold happens only when a new operand was typed or produced by percent; pressing two
        // operators in a row just swaps the operator. Example: 2 + 3 × stores 5 and shows "5 ×".
        if (hasPending && (!replaceDisplay || percentOperand)) {
            double v = parse(display);
            storedValue = compute(storedValue, v, pendingOp);
            if (Double.isNaN(storedValue)) { showError(); return; }
        } else if (!hasPending) {
            // The first operator takes the display as the left operand, and this also continues
            // from a previous result after equals.
            storedValue = parse(display);
        }
        percentOperand = false;
        pendingOp = op;
        hasPending = true;
        replaceDisplay = true;
        display = format(storedValue);
        expression = format(storedValue) + " " + symbol(op);
        render();
    }

    private void onEqual() {
        // Equals with no pending operator does nothing, so pressing it again does not repeat the
        // last operation.
        if (!hasPending) return;
        // If no new operand was typed, the display still holds the stored value, so "5 × =" gives
        // 25.
        double operand = parse(display);
        double result = compute(storedValue, operand, pendingOp);
        expression = format(storedValue) + " " + symbol(pendingOp) + " " + format(operand) + " =";
        hasPending = false;
        pendingOp = 0;
        replaceDisplay = true;
        // The pending state is already cleared, so an error leaves nothing to continue from.
        if (Double.isNaN(result)) { showError(); return; }
        display = format(result);
        render();
    }

    private void onClear() {
        display = "0";
        storedValue = 0;
        pendingOp = 0;
        hasPending = false;
        replaceDisplay = false;
        expression = "";
        render();
    }

    private void showError() {
        display = getString(R.string.calc_error);
        replaceDisplay = true;
        hasPending = false;
        pendingOp = 0;
        render();
    }

    // ---------- 计算与格式化 ----------

    private double parse(String s) {
        // Error text and other non-numeric display values parse to 0.
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0; }
    }

    private int digitCount(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (Character.isDigit(s.charAt(i))) n++;
        return n;
    }

    private String format(double v) {
        // Only NaN and infinities become error text.
        if (Double.isNaN(v) || Double.isInfinite(v)) return getString(R.string.calc_error);
        // Whole numbers under 1e15 print without ".0", e.g. 25.0 becomes "25"; other values are
        // rounded to 12 significant digits, so 0.1 + 0.2 shows "0.3".
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return String.valueOf((long) v);
        return BigDecimal.valueOf(v).round(new MathContext(12))
                .stripTrailingZeros().toPlainString();
    }

    private void render() {
        tvResult.setText(display);
        tvExpression.setText(expression);
    }

    private double compute(double a, double b, char op) {
        switch (op) {
            case '+': return a + b;
            case '-': return a - b;
            case '*': return a * b;
            // Division by zero returns NaN, which onOperator and onEqual turn into the error
            // display.
            case '/': return b == 0 ? Double.NaN : a / b;
            // With no operator (0) the right operand is returned unchanged.
            default: return b;
        }
    }

    private String symbol(char op) {
        switch (op) {
            case '+': return "+";
            // The expression line uses the typographic minus, times and divide signs, not the
            // internal operator characters.
            case '-': return "−";
            case '*': return "×";
            case '/': return "÷";
            default: return "";
        }
    }

    private char digitOf(int id) {
        if (id == R.id.key_0) return '0';
        if (id == R.id.key_1) return '1';
        if (id == R.id.key_2) return '2';
        if (id == R.id.key_3) return '3';
        if (id == R.id.key_4) return '4';
        if (id == R.id.key_5) return '5';
        if (id == R.id.key_6) return '6';
        if (id == R.id.key_7) return '7';
        if (id == R.id.key_8) return '8';
        return '9';
    }
}
