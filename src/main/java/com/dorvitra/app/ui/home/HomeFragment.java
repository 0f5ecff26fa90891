/*
 * Home tab. It shows the full tool catalog grouped under category headers or, while the search box
 * holds non-blank text, a flat list of matching tools, with an empty message when nothing matches.
 * Each text change updates the remembered keyword, the clear button and the list, and onResume
 * reapplies the last keyword so the filter survives leaving the tab. Star taps flip the favorite
 * in the shared store and redraw all rows; card taps launch the tool's activity.
 */
package com.dorvitra.app.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvitra.app.App;
import com.dorvitra.app.R;
import com.dorvitra.app.data.FavoriteStore;
import com.dorvitra.app.data.ToolRepository;
import com.dorvitra.app.model.ToolItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页 Tab：按类别展示工具网格；顶部支持「搜索」。
 */
public class HomeFragment extends Fragment implements ToolGridAdapter.Listener {
    /**
     * Header rows claim all of these columns, so each category starts on its own line.
     */
    private static final int SPAN_COUNT = 4;

    private ToolGridAdapter adapter;
    private FavoriteStore favoriteStore;
    private EditText etSearch;
    private ImageView btnClear;
    private TextView tvEmpty;
    /** 最近一次搜索词，onResume 时重新应用 */
    private String currentKeyword = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        favoriteStore = App.get().getFavoriteStore();

        RecyclerView rv = view.findViewById(R.id.rv_tools);
        tvEmpty = view.findViewById(R.id.tv_empty);
        etSearch = view.findViewById(R.id.et_search);
        btnClear = view.findViewById(R.id.btn_clear);
        adapter = new ToolGridAdapter(favoriteStore, this);

        GridLayoutManager lm = new GridLayoutManager(getContext(), SPAN_COUNT);
        // Headers span the full width and tools take one cell. For example, a header followed by
        // six tools lays out as the header, then a row of 4 and a row of 2.
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == ToolGridAdapter.TYPE_HEADER ? SPAN_COUNT : 1;
            }
        });
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);

        // 搜索输入监听：实时过滤
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the raw text, spaces included; applyFilter decides whether it counts as
                // blank.
                String kw = s == null ? "" : s.toString();
                currentKeyword = kw;
                // The clear button shows for any non-empty text, even whitespace only, while the
                // list treats whitespace as no filter.
                btnClear.setVisibility(TextUtils.isEmpty(kw) ? View.GONE : View.VISIBLE);
                applyFilter(kw);
            }
        });
        // 清除按钮：清空搜索框
        btnClear.setOnClickListener(v -> etSearch.setText(""));
        // Initial fill with the grouped catalog. Clearing the box later also reaches
        // afterTextChanged and this same grouped path.
        applyFilter("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次 Tab 可见时按上次输入的关键字重新过滤
        applyFilter(currentKeyword);
    }

    /**
     * 按关键字过滤并刷新列表。
     * - 空关键字：展示按类别分组的全部工具；
     * - 非空：匹配的工具平铺展示（不分组）。
     */
    private void applyFilter(String keyword) {
        // Whitespace-only input such as two spaces counts as empty, so the grouped catalog is
        // shown and the empty message stays hidden.
        if (TextUtils.isEmpty(keyword) || keyword.trim().length() == 0) {
            adapter.submit(ToolRepository.grouped());
            setEmptyVisible(false);
            return;
        }
        // The untrimmed keyword is passed to search along with a context.
        List<ToolItem> items = ToolRepository.search(getContext(), keyword);
        List<Object> flat = new ArrayList<>();
        // The results are wrapped so submit accepts them. With no Integer entries, every row is a
        // one-cell card and no headers appear.
        flat.addAll(items);
        adapter.submit(flat);
        setEmptyVisible(items.isEmpty());
    }

    private void setEmptyVisible(boolean show) {
        // The null check keeps this callable even when the layout has no tv_empty view.
        if (tvEmpty != null) tvEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onToolClick(ToolItem item) {
        if (item == null || item.getTarget() == null || getContext() == null) return;
        startActivity(new Intent(getContext(), item.getTarget()));
    }

    @Override
    public void onFavoriteToggle(ToolItem item) {
        if (item == null) return;
        // toggle returns the new state, and that state picks the added or removed toast.
        boolean nowFav = favoriteStore.toggle(item.getId());
        Toast.makeText(getContext(), nowFav ? R.string.favorite_added : R.string.favorite_removed,
                Toast.LENGTH_SHORT).show();
        // The item list itself is unchanged and only star states read from the store differ, so a
        // full rebind is needed to redraw them.
        adapter.notifyDataSetChanged();
    }
}
