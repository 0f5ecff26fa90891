/*
 * Exercises MainActivity's bottom navigation, home search and tool launch, favourites and theme
 * switching through the real fragments. Each test gets its own activity from the controller field,
 * switches tabs with select, and lays lists out with list so RecyclerView children exist to click.
 * Shared data goes through the App.get() stores, which start empty for every test.
 */
package com.dorvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvitra.app.ui.favorite.FavoriteFragment;
import com.dorvitra.app.ui.home.HomeFragment;
import com.dorvitra.app.ui.home.ToolGridAdapter;
import com.dorvitra.app.ui.main.MainActivity;
import com.dorvitra.app.ui.mine.MineFragment;
import com.dorvitra.app.ui.theme.ThemeFragment;
import com.dorvitra.app.ui.tools.bmi.BmiActivity;
import com.dorvitra.app.util.ThemeUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit creates a new instance for each test method, so every test starts from a freshly
     * set-up activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    private MainActivity activity() {
        // Read through the controller every time, because recreate() replaces the activity
        // instance.
        return controller.get();
    }

    private Fragment select(int itemId) {
        BottomNavigationView nav = activity().findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(itemId);
        // Idling the main looper lets the pending fragment transaction commit before current()
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    private Fragment current() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private RecyclerView list(int id) {
        RecyclerView rv = activity().findViewById(id);
        // A RecyclerView has no child views until it is measured and laid out. This fixed size
        // gives it room to bind the first rows, so getChildAt(0) returns a view.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    @Test
    public void bottomBarSwitchesTabsAndRecreateKeepsTheTab() {
        assertTrue(current() instanceof HomeFragment);
        assertTrue(select(R.id.nav_favorite) instanceof FavoriteFragment);
        assertTrue(select(R.id.nav_mine) instanceof MineFragment);
        assertTrue(select(R.id.nav_theme) instanceof ThemeFragment);

        // Recreation must restore both the fragment shown and the selected bottom item.
        controller.recreate();
        assertTrue(current() instanceof ThemeFragment);
        BottomNavigationView nav = activity().findViewById(R.id.bottom_nav);
        assertEquals(R.id.nav_theme, nav.getSelectedItemId());
        assertTrue(select(R.id.nav_home) instanceof HomeFragment);
    }

    @Test
    public void homeGroupsFiltersAndOpensTools() {
        RecyclerView rv = list(R.id.rv_tools);
        ToolGridAdapter adapter = (ToolGridAdapter) rv.getAdapter();
        // These are 13 tools plus 3 category headers. The calc header is row 0, and the network
        // header is row 5, after the four calc tools.
        assertEquals(16, adapter.getItemCount());
        assertEquals(R.string.category_calc, adapter.getItemAt(0));
        assertEquals(ToolGridAdapter.TYPE_HEADER, adapter.getItemViewType(5));

        EditText search = activity().findViewById(R.id.et_search);
        View empty = activity().findViewById(R.id.tv_empty);
        // A matching search shows only the single matching tool, with no headers, and hides the
        // empty view.
        search.setText("体重");
        assertEquals(1, adapter.getItemCount());
        assertEquals(View.GONE, empty.getVisibility());
        search.setText("不存在的工具");
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Clearing the search restores the full grouped list of 16 rows.
        activity().findViewById(R.id.btn_clear).performClick();
        assertEquals(16, adapter.getItemCount());
        assertEquals(View.GONE, empty.getVisibility());

        // Only the BMI tool matches, so child 0 is its card, and clicking it starts BmiActivity.
        search.setText("bmi");
        list(R.id.rv_tools).getChildAt(0).performClick();
        assertEquals(BmiActivity.class.getName(),
                shadowOf(activity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void starredToolIsListedOnFavouritesAndRemovedThere() {
        ((EditText) activity().findViewById(R.id.et_search)).setText("计算器");
        // The search leaves only the calculator card, so child 0 holds its star button.
        list(R.id.rv_tools).getChildAt(0).findViewById(R.id.btn_tool_star).performClick();
        assertTrue(App.get().getFavoriteStore().isFavorite("calculator"));

        select(R.id.nav_favorite);
        RecyclerView rv = list(R.id.rv_favorites);
        // The star set on the home tab must appear here, with a count of 1 and the empty view
        // hidden.
        assertEquals(1, rv.getAdapter().getItemCount());
        TextView count = activity().findViewById(R.id.tv_favorite_count);
        assertEquals(activity().getString(R.string.favorite_count, 1), count.getText().toString());
        assertEquals(View.GONE, activity().findViewById(R.id.ll_empty).getVisibility());

        // Unstarring on this tab must update the list, the count text and the empty view together,
        // and clear the stored ids.
        rv.getChildAt(0).findViewById(R.id.btn_tool_star).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(activity().getString(R.string.favorite_count, 0), count.getText().toString());
        assertEquals(View.VISIBLE, activity().findViewById(R.id.ll_empty).getVisibility());
        assertTrue(App.get().getFavoriteStore().getIds().isEmpty());
    }

    @Test
    public void pickingAColourSavesItAndRecreatesInThatTheme() {
        MainActivity before = activity();
        select(R.id.nav_theme);
        LinearLayout rows = activity().findViewById(R.id.ll_themes);
        // Rows and dividers alternate, so the second colour is child 2.
        rows.getChildAt(2).performClick();
        // Idling lets the recreation triggered by the colour pick run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Index 1 is the second entry in ThemeStore's arrays, the green theme.
        assertEquals(1, App.get().getThemeStore().getIndex());
        MainActivity after = controller.get();
        // A different instance proves the activity was recreated, which the new style needs in
        // order to apply.
        assertNotSame(before, after);
        int green = ContextCompat.getColor(after, R.color.theme_green);
        // The new activity's colorPrimary resolves to green, and the theme tab stays selected.
        assertEquals(green, ThemeUtils.getPrimaryColor(after));
        assertTrue(after.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ThemeFragment);
    }
}
