/*
 * Gives the current wall-clock time in milliseconds through a method that takes a context.
 */
package com.obretor.util;

import android.content.Context;

public final class SystemInfo {

    /**
     * The wall-clock time in milliseconds.
     */
    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }
}
