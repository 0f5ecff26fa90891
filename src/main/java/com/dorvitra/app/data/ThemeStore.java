/*
 * Stores the chosen theme as one index into three parallel arrays: colour and name resources for
 * the picker, and a style resource applied to activities.
 */
package com.dorvitra.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvitra.app.R;

/**
 * 主题色选择：6 种主题，COLOR_RES / NAME_RES / STYLE_RES 按下标一一对应。
 */
public class ThemeStore {
    public static final int[] COLOR_RES = {
            R.color.theme_blue, R.color.theme_green, R.color.theme_purple,
            R.color.theme_orange, R.color.theme_red, R.color.theme_teal
    };
    public static final int[] NAME_RES = {
            R.string.theme_blue, R.string.theme_green, R.string.theme_purple,
            R.string.theme_orange, R.string.theme_red, R.string.theme_teal
    };
    /**
     * The three arrays must keep the same length and order, since one stored index selects from
     * each. Index 1 means green in all three.
     */
    private static final int[] STYLE_RES = {
            R.style.AppTheme_Blue, R.style.AppTheme_Green, R.style.AppTheme_Purple,
            R.style.AppTheme_Orange, R.style.AppTheme_Red, R.style.AppTheme_Teal
    };
    private static final String PREFS = "theme";
    private static final String KEY_INDEX = "index";

    private final SharedPreferences prefs;

    public ThemeStore(Context context) {
        prefs = prefs(context);
    }

    /**
     * Static so resolveStyleRes can read the index from any Context without an instance.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 当前主题对应的 style，供 Activity 在 super.onCreate 之前 setTheme */
    public static int resolveStyleRes(Context context) {
        // Reads the same key as getIndex and indexes the array directly, so setIndex callers must
        // store a value from 0 to 5.
        return STYLE_RES[prefs(context).getInt(KEY_INDEX, 0)];
    }

    public int getIndex() {
        // Defaults to 0, the blue entry, until a choice is saved.
        return prefs.getInt(KEY_INDEX, 0);
    }

    public void setIndex(int index) {
        prefs.edit().putInt(KEY_INDEX, index).apply();
    }
}
