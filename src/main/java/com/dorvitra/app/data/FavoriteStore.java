/*
 * Keeps starred tool ids as one comma-joined string, oldest first, and every call reads that
 * string anew.
 */
package com.dorvitra.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 收藏的工具 id（按收藏先后排列），存于 SharedPreferences。
 */
public class FavoriteStore {
    private static final String KEY_IDS = "ids";

    private final SharedPreferences prefs;

    public FavoriteStore(Context context) {
        prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    public List<String> getIds() {
        String saved = prefs.getString(KEY_IDS, "");
        // The empty check matters because "".split(",") would yield one empty id instead of an
        // empty list. Ids must not contain a comma.
        return TextUtils.isEmpty(saved) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(saved.split(",")));
    }

    public boolean isFavorite(String id) {
        return getIds().contains(id);
    }

    /** 切换收藏状态，返回切换后是否为收藏 */
    public boolean toggle(String id) {
        List<String> ids = getIds();
        // remove() returns true when the id was present, so a present id is dropped and an absent
        // one is appended. For example, "a,b" toggled with "c" becomes "a,b,c" and returns true,
        // and then toggled with "a" becomes "b,c" and returns false.
        boolean nowFavorite = !ids.remove(id);
        if (nowFavorite) ids.add(id);
        prefs.edit().putString(KEY_IDS, TextUtils.join(",", ids)).apply();
        return nowFavorite;
    }
}
