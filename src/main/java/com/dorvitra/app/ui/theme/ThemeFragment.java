/*
 * Shows a preview tinted with the current primary and soft colours, and a list of six selectable
 * colour rows built in code from ThemeStore's colour and name tables. The row whose index equals
 * the stored theme index shows a check mark. Tapping a different row stores the new index, shows a
 * toast with its name and recreates the host activity, so this screen is built again with the new
 * colours.
 */
package com.dorvitra.app.ui.theme;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dorvitra.app.App;
import com.dorvitra.app.R;
import com.dorvitra.app.data.ThemeStore;
import com.dorvitra.app.util.ThemeUtils;

/**
 * 主题页：展示顶部预览 + 6 种主题色列表。
 * 选中某项后立即切换：保存选择并重建所在 Activity 以刷新色值。
 */
public class ThemeFragment extends Fragment {

    private LinearLayout llThemes;
    private ImageView previewIcon;
    private View previewIconBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        llThemes = v.findViewById(R.id.ll_themes);
        previewIcon = v.findViewById(R.id.preview_icon);
        previewIconBox = v.findViewById(R.id.preview_icon_box);
        // Preview colours are read once here; they change only when the view is created again, as
        // after recreate.
        previewIcon.setColorFilter(ThemeUtils.getPrimaryColor(getContext()));
        ThemeUtils.tintBackground(previewIconBox, ThemeUtils.getSoftColor(getContext()));
        buildThemeRows();
    }

    /** 动态创建 6 个主题色行，并在行间添加分割线 */
    private void buildThemeRows() {
        // Clearing first keeps the list at six rows if this method runs again on the same
        // container.
        llThemes.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The stored index is read once, and each row's check mark is set by comparing it with
        // that row's position.
        int current = App.get().getThemeStore().getIndex();

        // The count of six is fixed, so ThemeStore.COLOR_RES and NAME_RES need at least six
        // entries, or the indexing throws.
        for (int i = 0; i < 6; i++) {
            // attachToRoot is false, so the row gets llThemes's layout params but is added
            // explicitly below, in order with its divider.
            View row = inflater.inflate(R.layout.item_theme_color, llThemes, false);
            View dot = row.findViewById(R.id.view_color);
            TextView name = row.findViewById(R.id.tv_theme_name);
            ImageView check = row.findViewById(R.id.iv_theme_check);

            int colorVal = ContextCompat.getColor(getContext(), ThemeStore.COLOR_RES[i]);
            // The background tint recolours whatever background the dot's layout declares without
            // replacing it.
            dot.setBackgroundTintList(ColorStateList.valueOf(colorVal));
            name.setText(ThemeStore.NAME_RES[i]);
            // INVISIBLE rather than GONE keeps the check mark's space, so every row lays out the
            // same way.
            check.setVisibility(i == current ? View.VISIBLE : View.INVISIBLE);
            check.setColorFilter(ThemeUtils.getPrimaryColor(getContext())); // 对号随当前主题色

            // The copy is needed because a lambda can capture only effectively final locals, not
            // the loop variable.
            final int index = i;
            row.setOnClickListener(v -> onThemeSelected(index));

            // 除最后一行外追加分割线
            if (i < 5) {
                View divider = new View(getContext());
                // The density is truncated before the integer division, so the height is 1px
                // unless the density is at least 6: for example, 2.75 becomes 2, 2/3 is 0, and max
                // raises it to 1.
                int wholeDensity = (int) (getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, wholeDensity / 3));
                // dp converted to pixels by multiplying by density: at density 3, the left margin
                // is 162px and the right margin is 48px.
                params.leftMargin = (int) (54 * getResources().getDisplayMetrics().density);
                params.rightMargin = (int) (16 * getResources().getDisplayMetrics().density);
                divider.setLayoutParams(params);
                divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_divider));
                // Row first, then divider, so dividers sit only between rows and none follows the
                // last one (index 5).
                llThemes.addView(row);
                llThemes.addView(divider);
            } else {
                llThemes.addView(row);
            }
        }
    }

    /** 选中某主题色：保存 + Toast 提示 + 重建页面以应用新主题。 */
    private void onThemeSelected(int index) {
        // Tapping the current theme returns early, with no save, toast or recreation.
        if (index == App.get().getThemeStore().getIndex()) return;
        // The index is saved before recreate, so the rebuilt activity reads the new choice.
        App.get().getThemeStore().setIndex(index);

        String name = getString(ThemeStore.NAME_RES[index]);
        // The theme_applied string is formatted with the localized theme name as its argument.
        Toast.makeText(getContext(), getString(R.string.theme_applied, name), Toast.LENGTH_SHORT).show();

        // 重建 Activity 以应用新主题
        if (getActivity() != null) getActivity().recreate();
    }
}
