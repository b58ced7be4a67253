/*
 * Keeps each module's sign-in name and password in the private "credentials" preferences, under
 * "user_" and "password_" followed by the module id. A module that was never stored reads as null,
 * and ForumManager.signIn answers that with a failure before any network call.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.base.data.forum.ForumModule;

/**
 * The user name and password that signed in to each forum module.
 */
public class CredentialStore {
    public final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        return preferences.getString("user_" + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("password_" + module.id, null);
    }

    public void store(ForumModule module, String userName, String password) {
        // Both keys go in one edit; apply updates memory at once and writes to disk later.
        preferences.edit().putString("user_" + module.id, userName).putString("password_" + module.id, password).apply();
    }
}
