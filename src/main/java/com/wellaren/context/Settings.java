/*
 * Reads the user's settings from the private "settings" preferences on every call, so a change
 * shows on the next read.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings.
 */
public class Settings {
    public final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * 1: search from the menu's search item; 2: from the toolbar's search button.
     */
    public int getSearchMode() {
        // Falls back to 1 when the key is unset.
        return preferences.getInt("search_mode", 1);
    }

    public String getForumUrl() {
        // ForumManager reads this only when it first creates a module, so a change reaches only
        // modules made later.
        return preferences.getString("forum_url", "http://127.0.0.1:8080/");
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("dark_theme", false);
    }
}
