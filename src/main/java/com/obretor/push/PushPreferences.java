/*
 * Reads and writes long values in one private SharedPreferences file named com.obretor.push; the
 * keys used here and in PushHelper all live in that file.
 */
package com.obretor.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values, kept across restarts.
 */
public final class PushPreferences {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.obretor.push", Context.MODE_PRIVATE);
    }

    /**
     * The server's time from the last login; 0 when none is saved.
     */
    public static long getSavedTimestamp(Context context) {
        return getLong(context, "saved_timestamp");
    }

    static void saveTimestamp(Context context, long timestamp) {
        putLong(context, "saved_timestamp", timestamp);
    }

    static long getLong(Context context, String key) {
        // A missing key reads as 0, so 0 stands for never saved.
        return prefs(context).getLong(key, 0L);
    }

    static void putLong(Context context, String key, long value) {
        // commit writes synchronously, so the calling thread blocks until the value is stored.
        prefs(context).edit().putLong(key, value).commit();
    }
}
