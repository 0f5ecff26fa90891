/*
 * Reads colours from the current activity theme and applies them to view backgrounds and bottom
 * navigation items.
 */
package com.dorvitra.app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.dorvitra.app.R;

/**
 * 按当前主题取色与染色。
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** 当前主题的 colorPrimary */
    public static int getPrimaryColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final colour, so value.data
        // holds the colour of the theme the context was created with.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** 主色的浅色版本，用作图标底色 */
    public static int getSoftColor(Context context) {
        // Alpha 0x29 is 41 of 255, which keeps the primary hue at roughly 16% opacity.
        return ColorUtils.setAlphaComponent(getPrimaryColor(context), 0x29);
    }

    public static void tintBackground(View view, int color) {
        if (view != null) view.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /** 底部导航：选中为主色，未选中为提示色 */
    public static ColorStateList navItemColors(Context context) {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{getPrimaryColor(context), ContextCompat.getColor(context, R.color.app_text_hint)});
    }
}
