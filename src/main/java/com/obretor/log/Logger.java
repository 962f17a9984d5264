/*
 * Logs for the store and state code under given tags or the fixed PushSdk tag, hashes bytes to MD5
 * hex, reads the stat plugin version, and broadcasts a result message back to this app.
 */
package com.obretor.log;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obretor.push.PluginVersions;
import com.obretor.util.ResultMessage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The log of the SDK's store and state code, and its results to the app.
 */
public final class Logger {
    /** The broadcast that carries an action's result to the app. */
    public static final String ACTION_RESULT = "com.obretor.action.RESULT";

    private static final String TAG = "PushSdk";

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logError(Throwable e) {
        error(e);
    }

    /**
     * The md5 of data in lower-case hex.
     */
    public static String md5(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        // Formatting a byte with %02x gives its unsigned two-digit value, so -1 becomes ff and the
        // 16 digest bytes make 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static int getStatPluginVersion(Context context) {
        // Reads through PluginVersions, so the value is 0 until a stat plugin version is saved.
        return PluginVersions.getStatPluginVersion(context);
    }

    /**
     * Broadcasts the result's type, code, id and message to this app.
     */
    public static void sendResult(Context context, ResultMessage result) {
        // setPackage limits the broadcast to this app's own package, so other apps do not receive
        // the result.
        Intent intent = new Intent(ACTION_RESULT).setPackage(context.getPackageName());
        intent.putExtra("type", result.type);
        intent.putExtra("code", result.code);
        intent.putExtra("id", result.id);
        intent.putExtra("message", result.message);
        context.sendBroadcast(intent);
    }
}
