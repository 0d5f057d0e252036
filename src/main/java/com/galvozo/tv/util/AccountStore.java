/*
 * Keeps the login token, display name and identifier in a private preferences file. Each getter
 * returns an empty string when its value is absent.
 */
package com.galvozo.tv.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountStore {
    private static final String PREF = "acct";
    private static final String K_TOKEN = "token";
    private static final String K_NAME = "name";
    private static final String K_ID = "identifier";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String token(Context c) { return sp(c).getString(K_TOKEN, ""); }
    public static String name(Context c) { return sp(c).getString(K_NAME, ""); }
    public static String identifier(Context c) { return sp(c).getString(K_ID, ""); }
    /**
     * Logged in simply means a non-empty stored token, so clear() or saving a null token makes
     * this false.
     */
    public static boolean isLoggedIn(Context c) { return !token(c).isEmpty(); }

    /**
     * Nulls are stored as empty strings so the getters and isLoggedIn read them as absent; apply()
     * writes asynchronously.
     */
    public static void save(Context c, String token, String name, String identifier) {
        sp(c).edit()
                .putString(K_TOKEN, token == null ? "" : token)
                .putString(K_NAME, name == null ? "" : name)
                .putString(K_ID, identifier == null ? "" : identifier)
                .apply();
    }

    public static void clear(Context c) {
        sp(c).edit().remove(K_TOKEN).remove(K_NAME).remove(K_ID).apply();
    }
}
