/*
 * Defines the fixed tool list and three views of it: a grouped list of header and tool rows, a
 * text search over localized titles and descriptions, and a lookup that turns stored favourite ids
 * back into tools. All three walk TOOLS in its declared order, so that order decides both display
 * order and grouping.
 */
package com.dorvitra.app.data;

import android.content.Context;

import com.dorvitra.app.R;
import com.dorvitra.app.model.ToolItem;
import com.dorvitra.app.ui.tools.angle.AngleActivity;
import com.dorvitra.app.ui.tools.ar.ArMeasureActivity;
import com.dorvitra.app.ui.tools.bmi.BmiActivity;
import com.dorvitra.app.ui.tools.calculator.CalculatorActivity;
import com.dorvitra.app.ui.tools.decibel.DecibelActivity;
import com.dorvitra.app.ui.tools.exchange.CurrencyExchangeActivity;
import com.dorvitra.app.ui.tools.hang.HangCalibrateActivity;
import com.dorvitra.app.ui.tools.level.LevelActivity;
import com.dorvitra.app.ui.tools.loan.LoanActivity;
import com.dorvitra.app.ui.tools.netcheck.NetworkCheckActivity;
import com.dorvitra.app.ui.tools.publicip.PublicIpActivity;
import com.dorvitra.app.ui.tools.ruler.RulerActivity;
import com.dorvitra.app.ui.tools.speedtest.SpeedTestActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 全部工具的静态清单，按类别排列。
 */
public final class ToolRepository {
    /**
     * Tools of one category must sit next to each other here, because grouped() starts a new
     * header whenever the category changes, and a split category would get two headers. Ids must
     * be unique and free of commas, since FavoriteStore saves them comma-joined and findByIds
     * matches them by equality.
     */
    private static final List<ToolItem> TOOLS = Arrays.asList(
            new ToolItem("calculator", R.string.tool_calculator, R.string.tool_calculator_desc,
                    R.drawable.ic_tool_calculator, R.string.category_calc, CalculatorActivity.class),
            new ToolItem("bmi", R.string.tool_bmi, R.string.tool_bmi_desc,
                    R.drawable.ic_tool_bmi, R.string.category_calc, BmiActivity.class),
            new ToolItem("loan", R.string.tool_loan, R.string.tool_loan_desc,
                    R.drawable.ic_tool_loan, R.string.category_calc, LoanActivity.class),
            new ToolItem("exchange", R.string.tool_exchange, R.string.tool_exchange_desc,
                    R.drawable.ic_tool_exchange, R.string.category_calc, CurrencyExchangeActivity.class),
            new ToolItem("publicip", R.string.tool_publicip, R.string.tool_publicip_desc,
                    R.drawable.ic_tool_publicip, R.string.category_network, PublicIpActivity.class),
            new ToolItem("netcheck", R.string.tool_netcheck, R.string.tool_netcheck_desc,
                    R.drawable.ic_tool_netcheck, R.string.category_network, NetworkCheckActivity.class),
            new ToolItem("speedtest", R.string.tool_speedtest, R.string.tool_speedtest_desc,
                    R.drawable.ic_tool_speedtest, R.string.category_network, SpeedTestActivity.class),
            new ToolItem("ruler", R.string.tool_ruler, R.string.tool_ruler_desc,
                    R.drawable.ic_tool_ruler, R.string.category_measure, RulerActivity.class),
            new ToolItem("angle", R.string.tool_angle, R.string.tool_angle_desc,
                    R.drawable.ic_tool_angle, R.string.category_measure, AngleActivity.class),
            new ToolItem("level", R.string.tool_level, R.string.tool_level_desc,
                    R.drawable.ic_tool_level, R.string.category_measure, LevelActivity.class),
            new ToolItem("hang", R.string.tool_hang, R.string.tool_hang_desc,
                    R.drawable.ic_tool_hang, R.string.category_measure, HangCalibrateActivity.class),
            new ToolItem("decibel", R.string.tool_decibel, R.string.tool_decibel_desc,
                    R.drawable.ic_tool_decibel, R.string.category_measure, DecibelActivity.class),
            new ToolItem("ar_measure", R.string.tool_ar_measure, R.string.tool_ar_measure_desc,
                    R.drawable.ic_tool_ar_measure, R.string.category_measure, ArMeasureActivity.class));

    private ToolRepository() {
    }

    /** 按类别分组平铺：类别标题（Integer 字符串资源 id）后跟该类别的工具 */
    public static List<Object> grouped() {
        // Rows mix Integer category headers and ToolItem entries, and callers tell them apart by
        // type.
        List<Object> rows = new ArrayList<>();
        // Starts at 0, which no resource id equals, so the first tool always emits a header. With
        // 4 calc, 3 network and 6 measure tools this gives 16 rows, with headers at 0, 5 and 9.
        int category = 0;
        for (ToolItem item : TOOLS) {
            if (item.getCategoryRes() != category) {
                category = item.getCategoryRes();
                rows.add(category);
            }
            rows.add(item);
        }
        return rows;
    }

    /** 名称或描述包含关键字（忽略大小写与首尾空白）的工具 */
    public static List<ToolItem> search(Context context, String keyword) {
        // A null keyword throws here. A blank keyword becomes "", which every text contains, so
        // all tools match. Locale.ROOT keeps case folding independent of the device language.
        String kw = keyword.trim().toLowerCase(Locale.ROOT);
        List<ToolItem> result = new ArrayList<>();
        for (ToolItem item : TOOLS) {
            // The newline join stops a keyword without a newline from matching across title and
            // description. The strings come from the context, so matching follows the current
            // language.
            String text = context.getString(item.getTitleRes()) + "\n" + context.getString(item.getDescRes());
            if (text.toLowerCase(Locale.ROOT).contains(kw)) result.add(item);
        }
        return result;
    }

    /** 按 id 顺序找回工具，未知 id 跳过 */
    public static List<ToolItem> findByIds(List<String> ids) {
        List<ToolItem> result = new ArrayList<>();
        // The outer loop runs over ids, so results follow favourite order rather than TOOLS order.
        // An id listed twice yields its tool twice, and unknown ids add nothing.
        for (String id : ids) {
            for (ToolItem item : TOOLS) {
                if (item.getId().equals(id)) result.add(item);
            }
        }
        return result;
    }
}
