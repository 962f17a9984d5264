/*
 * Holds the SDK's process-wide state: the application context and the list of served apps, both
 * set by start, and the token, user id, session id and last message id saved through
 * PushPreferences. start must run first, because every getter and setter reads the static context,
 * and while it is null getPackageName and the preference calls throw a NullPointerException.
 */
package com.obretor.push;

import android.content.Context;

import com.obretor.store.RequestStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's state, and its start: start connects this app to the push server.
 */
public final class PushHelper {
    /**
     * The application context rather than the caller's, so this static reference does not keep an
     * Activity alive.
     */
    private static Context context;
    /**
     * Holds at most one entry per non-null package name, because start removes any entry for the
     * same package before it adds the new one.
     */
    private static final List<AppInfo> appList = new ArrayList<AppInfo>();

    /**
     * Serves appInfo's app, starts the store's update check and connects to the push server at
     * host:port in the background. The connection registers, or with a saved token only logs in.
     */
    public static PushConnection start(Context context, AppInfo appInfo, String host, int port) {
        PushHelper.context = context.getApplicationContext();
        // A second start for the same package replaces the older AppInfo, and the newer one moves
        // to the end of the list.
        AppInfo known = getAppInfo(appInfo.packageName);
        if (known != null)
            appList.remove(known);
        appList.add(appInfo);
        RequestStore.register();
        PushConnection connection = new PushConnection(host, port);
        // The connection runs on its own thread, so start returns at once, before any register or
        // login has finished.
        new Thread(connection, "PushConnection").start();
        return connection;
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static List<AppInfo> getAppList() {
        return appList;
    }

    /**
     * Null for a package that is not served.
     */
    public static AppInfo getAppInfo(String packageName) {
        for (AppInfo app : appList) {
            if (app.packageName != null && app.packageName.equals(packageName))
                return app;
        }
        return null;
    }

    /**
     * The app that hosts the push connection, to which apps send their state: this app.
     */
    public static String getDefaultSender() {
        return getPackageName();
    }

    /**
     * Each saved value reads as 0 until it is first stored; for example, getToken returns 0 before
     * the first registration answer.
     */
    public static long getToken() {
        return PushPreferences.getLong(context, "token");
    }

    public static long getUserId() {
        return PushPreferences.getLong(context, "user_id");
    }

    public static long getSessionId() {
        return PushPreferences.getLong(context, "session_id");
    }

    public static long getLastMessageId() {
        return PushPreferences.getLong(context, "last_message_id");
    }

    /**
     * Written as a pair, each value with its own commit.
     */
    static void setRegistration(long token, long userId) {
        PushPreferences.putLong(context, "token", token);
        PushPreferences.putLong(context, "user_id", userId);
    }

    static void setSessionId(long sessionId) {
        PushPreferences.putLong(context, "session_id", sessionId);
    }

    static void setLastMessageId(long messageId) {
        PushPreferences.putLong(context, "last_message_id", messageId);
    }
}
