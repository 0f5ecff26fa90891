/*
 * Shared base for the app's activities: it applies the stored theme before the activity is built.
 * It then offers two helpers that subclasses call after setContentView: one wires the top bar's
 * back button and title, the other tints a bottom navigation bar with theme colors.
 */
package com.dorvitra.app.ui.base;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dorvitra.app.R;
import com.dorvitra.app.data.ThemeStore;
import com.dorvitra.app.util.ThemeUtils;

/**
 * Activity 基类：
 * 1. 启动时 resolveStyleRes 决定主题；
 * 2. 统一提供顶栏（返回键 + 标题）初始化；
 * 3. 底部导航图标/文字按主题染色。
 */
public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 启动时立刻按当前主题应用 style，否则内容第一帧就用错配色导致"闪"的体感
        setTheme(ThemeStore.resolveStyleRes(this));
        // setTheme has to run before super.onCreate, because the framework builds the window with
        // whatever style is set at that point.
        super.onCreate(savedInstanceState);
    }

    /** 统一初始化顶栏。titleRes 为 0 时不设置标题 */
    protected void setupTopBar(int titleRes) {
        // Both views are optional and missing ones are skipped, so this must be called after
        // setContentView or findViewById finds nothing.
        View back = findViewById(R.id.btn_back);
        if (back != null) back.setOnClickListener(v -> finish());
        TextView tv = findViewById(R.id.tv_top_title);
        if (tv != null && titleRes != 0) tv.setText(titleRes);
    }

    /**
     * 让 BottomNavigationView 的图标/文字 tint 使用当前主题配色。
     */
    protected void applyBottomNavTint(BottomNavigationView nav) {
        if (nav == null) return;
        // One ColorStateList tints both icons and labels, so they switch states together.
        ColorStateList cs = ThemeUtils.navItemColors(this);
        nav.setItemIconTintList(cs);
        nav.setItemTextColor(cs);
    }

}
