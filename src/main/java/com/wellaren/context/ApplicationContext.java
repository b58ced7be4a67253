/*
 * Creates the app-wide managers once per process and keeps them in public fields that screens
 * reach by casting the application context. Fresco is set up first so image views can inflate
 * afterwards, and settings exists before ThemeManager, whose constructor takes it.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The app's Application: creates the managers that the screens read.
 */
public class ApplicationContext extends Application {
    public Settings settings;
    public ForumManager forumManager;
    public CredentialStore credentialStore;
    public ModuleManager moduleManager;
    public ThemeManager themeManager;
    public AdManager adManager;
    public ScreenTracker screenTracker;
    public ForumState forumState;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        settings = new Settings(this);
        forumManager = new ForumManager(this);
        credentialStore = new CredentialStore(this);
        moduleManager = new ModuleManager();
        themeManager = new ThemeManager(settings);
        adManager = new AdManager();
        screenTracker = new ScreenTracker();
        forumState = new ForumState();
    }
}
