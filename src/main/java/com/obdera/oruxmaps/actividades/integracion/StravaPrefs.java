package com.obdera.oruxmaps.actividades.integracion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the OAuth login of a web service (Strava, OpenStreetMap) in its own preferences file:
 * access token, refresh token, expiry (seconds since the epoch) and the user's display name.
 */
public abstract class StravaPrefs {

    public static class StravaStats {
        public String accessToken;
        /** Same as accessToken. */
        public String token;
        public String refreshToken;
        public long expiresAt;
        public String name;
    }

    /** Null when no access token is stored. */
    public static StravaStats load(Context context, String prefsName) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", null);
        if (accessToken == null || accessToken.isEmpty()) return null;
        StravaStats stats = new StravaStats();
        stats.accessToken = stats.token = accessToken;
        stats.refreshToken = prefs.getString("refresh_token", null);
        stats.expiresAt = prefs.getLong("expires_at", 0L);
        stats.name = prefs.getString("name", null);
        return stats;
    }

    /** A null access token clears the login. */
    public static void save(Context context, String prefsName, String accessToken, String refreshToken, long expiresAt, String name) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        if (accessToken == null) {
            editor.clear();
        } else {
            editor.putString("access_token", accessToken)
                    .putString("refresh_token", refreshToken)
                    .putLong("expires_at", expiresAt)
                    .putString("name", name);
        }
        editor.apply();
    }
}
