/*
 * Favorites tab. It looks up the tools whose ids are kept in the shared favorite store and shows
 * them in a four-column grid through the shared adapter. An empty-state view and a count label are
 * kept in step with the list. Everything is rebuilt on creation, on every resume and after each
 * star tap, because favorites can also change on the home tab. Tapping a card opens the tool's
 * target activity.
 */
package com.dorvitra.app.ui.favorite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dorvitra.app.ui.home.ToolGridAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏 Tab：展示当前已收藏的工具，点击进入；点星号取消收藏。
 */
public class FavoriteFragment extends Fragment implements ToolGridAdapter.Listener {
    /**
     * Unlike the home tab, no span lookup is needed, because this list never carries header rows.
     */
    private static final int SPAN_COUNT = 4;

    private ToolGridAdapter adapter;
    private FavoriteStore favoriteStore;
    private View llEmpty;
    private TextView tvCount;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        favoriteStore = App.get().getFavoriteStore();

        RecyclerView rv = view.findViewById(R.id.rv_favorites);
        tvCount = view.findViewById(R.id.tv_favorite_count);
        llEmpty = view.findViewById(R.id.ll_empty);

        // The adapter reads star state from this same store, so after a toggle the refresh redraws
        // every star consistently.
        adapter = new ToolGridAdapter(favoriteStore, this);
        rv.setLayoutManager(new GridLayoutManager(getContext(), SPAN_COUNT));
        rv.setAdapter(adapter);
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** 重新读取收藏并刷新列表、空态与数量：收藏状态可能已在别处改变 */
    private void refresh() {
        List<ToolItem> favs = ToolRepository.findByIds(favoriteStore.getIds());
        // submit takes mixed items, so the tools are copied into a List<Object>. The list holds
        // only ToolItem entries, so every row becomes a one-cell tool card.
        List<Object> flat = new ArrayList<>();
        flat.addAll(favs);
        adapter.submit(flat);
        boolean empty = favs.isEmpty();
        llEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The count is the size of the looked-up list. For example, three resolved favorites fill
        // the format argument with 3.
        tvCount.setText(getString(R.string.favorite_count, favs.size()));
    }

    @Override
    public void onToolClick(ToolItem item) {
        // Taps are ignored when the tool has no target or the fragment is detached and
        // getContext() returns null.
        if (item == null || item.getTarget() == null || getContext() == null) return;
        startActivity(new Intent(getContext(), item.getTarget()));
    }

    @Override
    public void onFavoriteToggle(ToolItem item) {
        if (item == null) return;
        // toggle flips the stored state. The refresh that follows rebuilds the grid from the
        // store, so the tool drops out once it is no longer a favorite.
        favoriteStore.toggle(item.getId());
        Toast.makeText(getContext(), R.string.favorite_removed, Toast.LENGTH_SHORT).show();
        refresh();
    }
}
