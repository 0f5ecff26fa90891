/*
 * Converts an entered amount between twenty currencies using a rate table keyed by currency code,
 * where each rate means units per 1 CNY. onCreate fills both spinners and starts loadRates, which
 * fetches on a new thread, trying a primary and then a fallback endpoint, and hands the parsed map
 * to onRatesLoaded on the UI thread. convert divides the target rate by the source rate and shows
 * the result card. Spinner changes and swaps re-run it only once rates exist and the card is
 * visible. A convert click during loading sets pendingConvert so that the newest input is
 * converted when rates arrive.
 */
package com.dorvitra.app.ui.tools.exchange;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.util.NetUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 汇率计算器。
 *
 * 说明：本工具需要联网获取实时汇率。
 * 使用两个公开、免 Key 的汇率接口：依次尝试 open.er-api、
 * exchangerate-api，取其一即可。请求在后台线程完成，不阻塞主线程。
 * 网络异常时给出提示。
 *
 * 汇率基准统一为 CNY(人民币)，rates[X] 表示 1 CNY 可兑换的 X 数量：
 *   amountInTarget = amountInFrom / rates[from] * rates[to]
 * 简化：rates[CNY] 视为 1，则 result = amount * rates[to] / rates[from]
 */
public class CurrencyExchangeActivity extends BaseActivity {

    private static final String API_PRIMARY = "https://open.er-api.com/v6/latest/CNY";
    private static final String API_FALLBACK = "https://api.exchangerate-api.com/v4/latest/CNY";

    /**
     * CODES and NAMES are parallel arrays: spinner position i shows NAMES[i] and converts with
     * CODES[i], so both must keep the same order and length.
     */
    private static final String[] CODES = {
            "CNY", "USD", "EUR", "JPY", "HKD", "GBP", "KRW", "AUD", "CAD", "SGD",
            "THB", "TWD", "CHF", "NZD", "MYR", "RUB", "INR", "PHP", "VND", "IDR"
    };

    private static final String[] NAMES = {
            "人民币 CNY", "美元 USD", "欧元 EUR", "日元 JPY", "港币 HKD", "英镑 GBP",
            "韩元 KRW", "澳元 AUD", "加元 CAD", "新加坡元 SGD", "泰铢 THB", "新台币 TWD",
            "瑞士法郎 CHF", "新西兰元 NZD", "林吉特 MYR", "卢布 RUB", "印度卢比 INR",
            "菲律宾比索 PHP", "越南盾 VND", "印尼盾 IDR"
    };

    private EditText etAmount;
    private Spinner spFrom;
    private Spinner spTo;
    private Button btnConvert;
    private View cardResult;
    private TextView tvResult;
    private TextView tvRate;
    private TextView tvUpdate;
    private TextView tvState;

    /**
     * Filled only in onRatesLoaded on the UI thread; while it is empty, conversion is deferred or
     * skipped.
     */
    private final Map<String, Double> rates = new HashMap<>();
    /**
     * Amounts use grouping and two to four decimals, so 1500 shows as 1,500.00; rates always show
     * four decimals.
     */
    private final DecimalFormat amountFormat = new DecimalFormat("#,##0.00##");
    private final DecimalFormat rateFormat = new DecimalFormat("#,##0.0000");

    /**
     * Keeps loadRates from starting a second fetch while one is in flight.
     */
    private boolean loading = false;
    /**
     * Written by parseRates on the fetch thread; null when the response carried no time.
     */
    private String updateTime;
    /** 加载汇率期间用户点击了换算，待汇率就绪后自动按当前数值重算一次。 */
    private boolean pendingConvert = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_exchange);
        setupTopBar(R.string.tool_exchange);

        etAmount = findViewById(R.id.et_amount);
        spFrom = findViewById(R.id.sp_from);
        spTo = findViewById(R.id.sp_to);
        btnConvert = findViewById(R.id.btn_convert);
        cardResult = findViewById(R.id.card_result);
        tvResult = findViewById(R.id.tv_result);
        tvRate = findViewById(R.id.tv_rate);
        tvUpdate = findViewById(R.id.tv_update);
        tvState = findViewById(R.id.tv_state);

        setupSpinners();
        loadRates();

        btnConvert.setOnClickListener(v -> onConvert());
        findViewById(R.id.btn_swap).setOnClickListener(v -> swapCurrencies());
    }

    private void setupSpinners() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.item_spinner_currency, NAMES);
        adapter.setDropDownViewResource(R.layout.item_spinner_currency);
        spFrom.setAdapter(adapter);
        spTo.setAdapter(adapter);
        spFrom.setSelection(0);   // CNY
        spTo.setSelection(1);     // USD

        // 切换币种后自动按当前数值重算，免得结果停留在旧币种；
        // 汇率未加载或结果卡片未显示时不重算。
        AdapterView.OnItemSelectedListener recomputeOnSelect = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshIfPossible();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 无操作
            }
        };
        // Selection changes made in code, including the initial ones above, can also fire this
        // listener; refreshIfPossible returns early while rates are empty.
        spFrom.setOnItemSelectedListener(recomputeOnSelect);
        spTo.setOnItemSelectedListener(recomputeOnSelect);
    }

    private void swapCurrencies() {
        int from = spFrom.getSelectedItemPosition();
        int to = spTo.getSelectedItemPosition();
        spFrom.setSelection(to);
        spTo.setSelection(from);
        // 互换后按当前数值立即重算（避免结果沿用旧币种）
        refreshIfPossible();
    }

    /** 汇率已加载且结果卡片处于显示状态时，按当前输入重算一次（不弹提示）。 */
    private void refreshIfPossible() {
        if (rates.isEmpty()) return;
        if (cardResult.getVisibility() != View.VISIBLE) return;
        // Empty, unparsable or non-positive input is ignored silently here, unlike onConvert,
        // which shows a toast.
        double amount = parse(etAmount.getText().toString());
        if (amount > 0) convert(amount);
    }

    private void onConvert() {
        double amount = parse(etAmount.getText().toString());
        if (amount <= 0) {
            Toast.makeText(this, R.string.exchange_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (rates.isEmpty()) {
            // 标记挂起：汇率就绪后 onRatesLoaded 会自动用最新输入再算一次。
            pendingConvert = true;
            // The click also retries a failed load; if a fetch is already running, loadRates
            // returns at once and the pending flag still applies.
            loadRates();
            return;
        }
        convert(amount);
    }

    private void convert(double amount) {
        int fromIdx = spFrom.getSelectedItemPosition();
        int toIdx = spTo.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, so any index outside CODES
        // is ignored.
        if (fromIdx < 0 || fromIdx >= CODES.length || toIdx < 0 || toIdx >= CODES.length) {
            return;
        }
        String from = CODES[fromIdx];
        String to = CODES[toIdx];
        Double fromRate = rates.get(from);
        Double toRate = rates.get(to);
        // A currency missing from the fetched table hides the card and shows the error state
        // instead of a result.
        if (fromRate == null || toRate == null || fromRate == 0) {
            tvState.setText(R.string.exchange_error);
            cardResult.setVisibility(View.GONE);
            return;
        }
        // 以 CNY 为基准：1 CNY 可兑换 fromRate 单位 from，也可兑换 toRate 单位 to。
        double rate = toRate / fromRate;
        // Example: with USD at 0.14 and JPY at 21 per CNY, converting 10 USD to JPY gives rate 21
        // / 0.14 = 150 and result 1500.
        double result = amount * rate;

        tvResult.setText(getString(R.string.exchange_result_format,
                amountFormat.format(amount), from, amountFormat.format(result), to));
        tvRate.setText(getString(R.string.exchange_rate_format, from,
                rateFormat.format(rate), to));
        // Shows the unknown string when parseRates found no update time.
        tvUpdate.setText(TextUtils.isEmpty(updateTime) ? getString(R.string.ip_unknown) : updateTime);
        tvState.setText("");
        cardResult.setVisibility(View.VISIBLE);
    }

    private void loadRates() {
        if (loading) return;
        loading = true;
        // The button stays disabled until onRatesLoaded runs, whether the fetch succeeded or
        // failed.
        btnConvert.setEnabled(false);
        tvState.setText(R.string.exchange_loading);
        new Thread(() -> {
            Map<String, Double> fetched = fetchRates();
            // The map is built off the main thread and applied through runOnUiThread, so the rates
            // table and the views change only on the UI thread.
            runOnUiThread(() -> onRatesLoaded(fetched));
        }).start();
    }

    private void onRatesLoaded(Map<String, Double> fetched) {
        loading = false;
        btnConvert.setEnabled(true);
        // On failure any earlier table is kept and pendingConvert stays set, so a later successful
        // load still runs the deferred conversion.
        if (fetched == null || fetched.isEmpty()) {
            tvState.setText(R.string.exchange_error);
            return;
        }
        // The table is replaced as a whole rather than merged with earlier rates.
        rates.clear();
        rates.putAll(fetched);
        tvState.setText("");
        // 汇率就绪：若加载期间用户点过换算且已填数值，自动重算一次。
        if (pendingConvert) {
            pendingConvert = false;
            double amount = parse(etAmount.getText().toString());
            if (amount > 0) convert(amount);
        }
    }

    /** 依次尝试两个免 Key 汇率接口，返回 货币->相对CNY汇率 的表，失败返回 null。 */
    private Map<String, Double> fetchRates() {
        String body = NetUtils.httpGet(API_PRIMARY, 8000, 8000);
        Map<String, Double> result = parseRates(body);
        // The fallback is requested only when the primary body is empty, is not valid JSON, or has
        // no positive rates.
        if (result != null) return result;

        body = NetUtils.httpGet(API_FALLBACK, 8000, 8000);
        return parseRates(body);
    }

    /** 解析形如 {rates:{USD:0.14,...},base_code:"CNY",time_last_update_utc:...} 的响应。 */
    private Map<String, Double> parseRates(String body) {
        if (TextUtils.isEmpty(body)) return null;
        try {
            JSONObject root = new JSONObject(body);
            JSONObject ratesObj = root.optJSONObject("rates");
            if (ratesObj == null) return null;
            Map<String, Double> map = new HashMap<>();
            Iterator<String> keys = ratesObj.keys();
            while (keys.hasNext()) {
                String code = keys.next();
                double value = ratesObj.optDouble(code, Double.NaN);
                // Non-numeric entries become NaN and are skipped, as are zero or negative rates,
                // so every stored rate is positive.
                if (!Double.isNaN(value) && value > 0) {
                    map.put(code, value);
                }
            }
            if (map.isEmpty()) return null;
            // 确保基准币 CNY 的汇率为 1
            map.put("CNY", 1.0);
            String t = root.optString("time_last_update_utc", "");
            // Prefers time_last_update_utc and falls back to date; updateTime is overwritten only
            // when the parse succeeds.
            if (t.length() == 0) {
                t = root.optString("date", "");
            }
            updateTime = t.length() == 0 ? null : t;
            return map;
        } catch (Exception e) {
            // Malformed JSON is handled like an empty response, which leads to the fallback or the
            // error state.
            return null;
        }
    }

    private double parse(String s) {
        // Empty or unparsable text yields 0, which callers treat as no amount; a negative number
        // parses as is and is rejected by their amount > 0 checks.
        if (TextUtils.isEmpty(s)) return 0;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
