/*
 * Reads and writes, in PushPreferences, the versions, paths and signs of the downloaded plugin,
 * the so and the stat plugin, and the time of the last update check. Versions read 0 until saved,
 * and each save commits at once.
 */
package com.obretor.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloaded plugin, so and stat plugin: versions, paths and signs, and the time of the last
 * update check, in preferences.
 */
public final class PluginVersions {

    public static long getLastCheckTime(Context context) {
        return PushPreferences.getLong(context, "last_check_time");
    }

    public static void saveLastCheckTime(Context context) {
        // Wall-clock milliseconds at the moment of saving.
        PushPreferences.putLong(context, "last_check_time", System.currentTimeMillis());
    }

    public static int getPluginVersion(Context context) {
        // 0 means no plugin version was ever saved.
        return PushPreferences.prefs(context).getInt("plugin_version", 0);
    }

    public static void savePlugin(Context context, int version, String path) {
        // Version and path go in one commit, so both change together or not at all.
        edit(context).putInt("plugin_version", version).putString("plugin_path", path).commit();
    }

    public static void savePluginSign(Context context, String sign) {
        edit(context).putString("plugin_sign", sign).commit();
    }

    public static int getSoVersion(Context context) {
        return PushPreferences.prefs(context).getInt("so_version", 0);
    }

    public static void saveSoVersion(Context context, int version) {
        edit(context).putInt("so_version", version).commit();
    }

    public static void saveSoPath(Context context, String path) {
        edit(context).putString("so_path", path).commit();
    }

    public static void saveSoSign(Context context, String sign) {
        edit(context).putString("so_sign", sign).commit();
    }

    public static int getStatPluginVersion(Context context) {
        return PushPreferences.prefs(context).getInt("stat_plugin_version", 0);
    }

    public static void saveStatPluginVersion(Context context, int version) {
        edit(context).putInt("stat_plugin_version", version).commit();
    }

    public static void saveStatPluginPath(Context context, String path) {
        edit(context).putString("stat_plugin_path", path).commit();
    }

    public static void saveStatPluginSign(Context context, String sign) {
        edit(context).putString("stat_plugin_sign", sign).commit();
    }

    /**
     * Each app's id with the plugin version it runs; empty for an empty list.
     */
    public static Map<Integer, Integer> fromAppList(List<AppInfo> apps) {
        Map<Integer, Integer> versions = new HashMap<Integer, Integer>();
        for (AppInfo app : apps)
            versions.put(app.appId, getPluginVersion(PushHelper.getContext()));
        return versions;
    }

    /**
     * Each edit comes from the same preferences PushPreferences gives the getters, so a saved
     * value is what the next get reads.
     */
    private static SharedPreferences.Editor edit(Context context) {
        return PushPreferences.prefs(context).edit();
    }
}
