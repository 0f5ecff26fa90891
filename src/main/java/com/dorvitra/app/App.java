/*
 * Holds the process-wide stores. onCreate publishes the instance and builds one ConsentStore, one
 * FavoriteStore and one ThemeStore, and the rest of the app and the tests reach them through get()
 * and the three getters.
 */
package com.dorvitra.app;

import android.app.Application;

import com.dorvitra.app.data.ConsentStore;
import com.dorvitra.app.data.FavoriteStore;
import com.dorvitra.app.data.ThemeStore;

/**
 * Application：持有全局单例的各个本地存储。
 */
public class App extends Application {
    /**
     * Assigned only in onCreate, so get() returns null until the Application has been created.
     */
    private static App instance;

    private ConsentStore consentStore;
    private FavoriteStore favoriteStore;
    private ThemeStore themeStore;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        consentStore = new ConsentStore(this);
        favoriteStore = new FavoriteStore(this);
        themeStore = new ThemeStore(this);
    }

    public ConsentStore getConsentStore() { return consentStore; }
    public FavoriteStore getFavoriteStore() { return favoriteStore; }
    public ThemeStore getThemeStore() { return themeStore; }
}
