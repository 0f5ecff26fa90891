/*
 * RecyclerView adapter shared by the home and favorites tabs. It holds one mixed list: Integer
 * entries are category title resources drawn as headers, and ToolItem entries are drawn as cards.
 * getItemViewType derives the row type from each entry's class, and view creation and binding
 * follow it. Cards read favorite state from the store at bind time, color the icon and star from
 * the current theme, and forward card and star taps to the Listener. The Listener then changes
 * state and calls submit or notifyDataSetChanged.
 */
package com.dorvitra.app.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvitra.app.R;
import com.dorvitra.app.data.FavoriteStore;
import com.dorvitra.app.model.ToolItem;
import com.dorvitra.app.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具网格适配器（主页 / 收藏复用，Fragment 经 {@link Listener} 回调）。
 * 支持两种条目：
 * - TYPE_HEADER：分类标题（仅主页模式使用）
 * - TYPE_TOOL：带图标（含动态置色）/ 名称 / 星标 的卡片
 * <p>
 * items 里同时塞 {@link Integer}（类别标题资源 id）与 {@link ToolItem}，按 TYPE 判断。
 */
public class ToolGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * HomeFragment's span lookup compares against TYPE_HEADER to make headers full width.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_TOOL = 1;

    /**
     * Callbacks into the hosting fragment; the adapter never changes favorites itself.
     */
    public interface Listener {
        void onToolClick(ToolItem item);

        void onFavoriteToggle(ToolItem item);
    }

    /**
     * submit clears and refills this list, so later changes to a caller's list do not show up
     * here.
     */
    private final List<Object> items = new ArrayList<>();
    private final FavoriteStore favoriteStore;
    private final Listener listener;

    public ToolGridAdapter(FavoriteStore store, Listener listener) {
        this.favoriteStore = store;
        this.listener = listener;
    }

    /** 主页传 grouped() 平铺结果（含标题 + 工具）；收藏直接传工具列表。 */
    public void submit(List<Object> data) {
        // A null argument leaves the grid empty.
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    public Object getItemAt(int pos) {
        return (pos >= 0 && pos < items.size()) ? items.get(pos) : null;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not an Integer counts as a tool row.
        return items.get(position) instanceof Integer ? TYPE_HEADER : TYPE_TOOL;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inf.inflate(R.layout.item_category_header, parent, false));
        }
        return new ToolHolder(inf.inflate(R.layout.item_tool_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object o = items.get(position);
        // Each branch checks both the holder type and the entry type, so a mismatched pair is left
        // unbound instead of failing a cast.
        if (holder instanceof HeaderHolder && o instanceof Integer) {
            ((HeaderHolder) holder).bind((Integer) o);
        } else if (holder instanceof ToolHolder && o instanceof ToolItem) {
            ((ToolHolder) holder).bind((ToolItem) o);
        }
    }

    // ===== 标题 =====
    static class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;

        HeaderHolder(@NonNull View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_category);
        }

        /**
         * titleRes is the string resource id stored as a header entry.
         */
        void bind(int titleRes) {
            tvTitle.setText(titleRes);
        }
    }

    // ===== 工具卡片 =====
    class ToolHolder extends RecyclerView.ViewHolder {
        private final View iconBox;
        private final ImageView ivIcon;
        private final ImageView btnStar;
        private final TextView tvName;

        ToolHolder(@NonNull View v) {
            super(v);
            iconBox = v.findViewById(R.id.icon_box);
            ivIcon = v.findViewById(R.id.iv_tool_icon);
            btnStar = v.findViewById(R.id.btn_tool_star);
            tvName = v.findViewById(R.id.tv_tool_name);
        }

        void bind(final ToolItem item) {
            Context ctx = itemView.getContext();
            // Every piece of view state is set on each bind, because holders are recycled across
            // positions.
            tvName.setText(item.getTitleRes());

            // 图标用主题 primary 置色
            ivIcon.setImageResource(item.getIconRes());
            ivIcon.setColorFilter(ThemeUtils.getPrimaryColor(ctx));
            // 图标底 tint 软色，配合换肤
            ThemeUtils.tintBackground(iconBox, ThemeUtils.getSoftColor(ctx));

            // 收藏状态
            applyFavoriteState(ctx, item);

            // Listeners are replaced on every bind, so a recycled holder reports the item it
            // currently shows.
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onToolClick(item);
            });
            btnStar.setOnClickListener(v -> {
                if (listener != null) listener.onFavoriteToggle(item);
            });
        }

        private void applyFavoriteState(Context ctx, ToolItem item) {
            // A null store makes every star draw as not a favorite.
            boolean fav = favoriteStore != null && favoriteStore.isFavorite(item.getId());
            btnStar.setImageResource(fav ? R.drawable.ic_star : R.drawable.ic_star_border);
            // Favorites use the theme primary color and other tools use the hint color, so the
            // star follows theme changes on the next bind.
            int color = fav ? ThemeUtils.getPrimaryColor(ctx)
                    : ContextCompat.getColor(ctx, R.color.app_text_hint);
            btnStar.setColorFilter(color);
        }

    }
}
