/*
 * Immutable description of one tool: a string id that the fragments use as the favorite key,
 * resource ids for title, description, icon and category, and the Activity class that a tap opens.
 * Values are set once in the constructor and are only read after that.
 */
package com.dorvitra.app.model;

/**
 * 工具项（纯数据类）：id + 展示 + 类型 + 目标。
 * 图标颜色、收藏态等都在 Adapter 绑定时动态计算。
 */
public class ToolItem {
    private final String id;
    private final int titleRes;
    private final int descRes;
    private final int iconRes;
    private final int categoryRes;
    /**
     * Activity class that the fragments' onToolClick starts; a null target makes the tap do
     * nothing.
     */
    private final Class<?> target;

    public ToolItem(String id, int titleRes, int descRes, int iconRes, int categoryRes, Class<?> target) {
        this.id = id;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.iconRes = iconRes;
        this.categoryRes = categoryRes;
        this.target = target;
    }

    public String getId() { return id; }
    public int getTitleRes() { return titleRes; }
    public int getDescRes() { return descRes; }
    public int getIconRes() { return iconRes; }
    public int getCategoryRes() { return categoryRes; }
    public Class<?> getTarget() { return target; }
}
