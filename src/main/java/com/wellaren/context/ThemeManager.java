/*
 * Gives the dark-theme flag, read from Settings on every call, and one shared ThemeConfig whose
 * two colours are set in the constructor whatever the theme. getThemeConfig returns that same
 * object each time, so a change by one caller is seen by all.
 */
package com.wellaren.context;

public class ThemeManager {
    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public final Settings settings;
    public final ThemeConfig themeConfig = new ThemeConfig();

    public ThemeManager(Settings settings) {
        this.settings = settings;
        themeConfig.ActionBarBgColor = "#E0E0E0";
        themeConfig.FloatActionButtonBgColor = "#FF4081";
    }

    public boolean isDarkTheme() {
        return settings.isDarkTheme();
    }

    public ThemeConfig getThemeConfig() {
        return themeConfig;
    }
}
