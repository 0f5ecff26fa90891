/*
 * Hosts a bottom navigation bar with four items and keeps one fragment in the container that
 * matches the selected item. On a fresh start the home fragment is placed directly. After
 * recreation, the fragment manager restores whatever was showing, and the bar's selection is
 * synced to that fragment's type before the listener is attached. Each tap goes through
 * showFragment, which looks a fragment up by tag, builds one through createFragment if none is
 * found, and replaces the container content unless that fragment is already current.
 */
package com.dorvitra.app.ui.main;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.ui.favorite.FavoriteFragment;
import com.dorvitra.app.ui.home.HomeFragment;
import com.dorvitra.app.ui.mine.MineFragment;
import com.dorvitra.app.ui.theme.ThemeFragment;

/**
 * 主页：底部 4 个 Tab —— 首页 / 收藏 / 主题 / 我的。
 * 切换时以 replace 方式替换容器中的 Fragment。
 */
public class MainActivity extends BaseActivity {

    private static final String TAG_HOME = "tag_home";
    private static final String TAG_FAVORITE = "tag_favorite";
    private static final String TAG_THEME = "tag_theme";
    private static final String TAG_MINE = "tag_mine";

    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNav = findViewById(R.id.bottom_nav);
        applyBottomNavTint(bottomNav);

        // savedInstanceState is null only on a fresh start; replacing here on recreation would
        // throw away the restored tab and show home instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new HomeFragment(), TAG_HOME)
                    .commit();
        } else {
            // 重建时根据当前可见 Fragment 同步底栏选中态
            Fragment cur = getSupportFragmentManager().findFragmentById(R.id.container);
            // Anything not matched, including an empty container (null), falls back to the home
            // item.
            if (cur instanceof FavoriteFragment) bottomNav.setSelectedItemId(R.id.nav_favorite);
            else if (cur instanceof ThemeFragment) bottomNav.setSelectedItemId(R.id.nav_theme);
            else if (cur instanceof MineFragment) bottomNav.setSelectedItemId(R.id.nav_mine);
            else bottomNav.setSelectedItemId(R.id.nav_home);
        }

        // The listener is attached after the sync above, so the setSelectedItemId calls there do
        // not run showFragment.
        bottomNav.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                showFragment(TAG_HOME);
                return true;
            } else if (id == R.id.nav_favorite) {
                showFragment(TAG_FAVORITE);
                return true;
            } else if (id == R.id.nav_theme) {
                showFragment(TAG_THEME);
                return true;
            } else if (id == R.id.nav_mine) {
                showFragment(TAG_MINE);
                return true;
            }
            // Returning false for an unknown item id leaves the bar's selection unchanged.
            return false;
        });
    }

    /** 显示指定 tag 的 Fragment（若不存在则新建并替换）。 */
    private void showFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // With replace and no back stack, a tab that was switched away from is removed, so
        // returning to it normally builds a fresh instance through createFragment.
        Fragment target = fm.findFragmentByTag(tag);
        if (target == null) {
            target = createFragment(tag);
        }
        Fragment current = fm.findFragmentById(R.id.container);
        // Identity check, so reselecting the visible tab commits no transaction and keeps its
        // state.
        if (current == target) return; // 已是当前显示，无需替换

        fm.beginTransaction()
                .replace(R.id.container, target, tag)
                .commit();
    }

    /**
     * Unknown tags, and TAG_HOME itself, fall through to HomeFragment.
     */
    private Fragment createFragment(String tag) {
        if (TAG_FAVORITE.equals(tag)) return new FavoriteFragment();
        if (TAG_THEME.equals(tag)) return new ThemeFragment();
        if (TAG_MINE.equals(tag)) return new MineFragment();
        return new HomeFragment();
    }
}
