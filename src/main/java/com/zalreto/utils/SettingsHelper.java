/*
 * Reads and writes login values in the private SharedPreferences file named USER_LOGIN, opened
 * afresh from the context on each call. Getters return null when a key is absent, and each write
 * goes through an editor committed synchronously.
 */
package com.zalreto.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsHelper {

    public static final String USER_LOGIN = "USER_LOGIN";
    public static final String USER_NAME = "USER_NAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String REAL_NAME = "REAL_NAME";

    private Context context;

    public SettingsHelper(Context context) {
        this.context = context;
    }


    public String getUsername() {
        return context.getSharedPreferences(USER_LOGIN, Context.MODE_PRIVATE).getString(USER_NAME, null);
    }

    public String getPassword() {
        return context.getSharedPreferences(USER_LOGIN, Context.MODE_PRIVATE).getString(PASSWORD, null);
    }

    public String getRealName() {
        return context.getSharedPreferences(USER_LOGIN, Context.MODE_PRIVATE).getString(REAL_NAME, null);
    }

    /**
     * Only the password is removed; the username and real name stay.
     */
    public void clearPassword() {
        SharedPreferences.Editor preferences = context.getSharedPreferences(USER_LOGIN, Context.MODE_PRIVATE).edit();
        preferences.remove(PASSWORD);
        preferences.commit();
    }

    /**
     * Both values are put on one editor, so a single commit stores them together.
     */
    public void setCredentials(String username, String password) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(USER_LOGIN, Context.MODE_PRIVATE).edit();
        preferences.putString(USER_NAME, username);
        preferences.putString(PASSWORD, password);
        preferences.commit();
    }

    public void setUserRealName(String name) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(USER_LOGIN, Context.MODE_PRIVATE).edit();
        preferences.putString(REAL_NAME, name);
        preferences.commit();
    }
}
