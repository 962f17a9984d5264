/*
 * An instance wraps a connection's streams for blocking fixed-length reads and flushed writes, and
 * turns I/O failures into null or false after logging them. The static helpers read device and
 * network facts, keep the client id in preferences, encrypt stored text with PacketCipher's
 * default key, run HTTP GETs, compute update-check and kill times, schedule alarms through
 * PushHelper's context, and convert tag id sets to and from comma text.
 */
package com.obretor.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.obretor.log.Logger;
import com.obretor.push.PushHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * An instance is the connection's packet stream; the static methods are the SDK's device, text,
 * HTTP and alarm helpers.
 */
public final class SdkUtils {
    /**
     * One day: 24 * 3600 * 1000 = 86,400,000 ms.
     */
    private static final long CHECK_WINDOW_MILLIS = 24 * 3600 * 1000L;

    private final DataInputStream in;
    private final OutputStream out;

    public SdkUtils(InputStream in, OutputStream out) {
        // DataInputStream supplies readFully, which read relies on.
        this.in = new DataInputStream(in);
        this.out = out;
    }

    /**
     * Exactly n bytes, or null when the stream ends or fails first.
     */
    public byte[] read(int n) {
        byte[] bytes = new byte[n];
        try {
            // Blocks until all n bytes arrive; a stream that ends part way throws EOFException, so
            // a partial packet is dropped and null is returned.
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            Logger.log("PushSdk", "read failed: " + e);
            return null;
        }
    }

    public boolean write(byte[] bytes) {
        try {
            out.write(bytes);
            // Flushing sends the bytes at once instead of leaving them buffered in the stream.
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.log("PushSdk", "write failed: " + e);
            return false;
        }
    }

    /**
     * Made on first use and kept in preferences.
     */
    public static synchronized String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.obretor.push", Context.MODE_PRIVATE);
        String clientId = prefs.getString("client_id", null);
        // The method is synchronized, so two first calls cannot each make and save a different id;
        // commit writes to storage before returning.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString("client_id", clientId).commit();
        }
        return clientId;
    }

    /**
     * The active network's type name, such as WIFI or MOBILE; "none" without one.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and the lack of an active network both give "none".
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName();
    }

    /**
     * Null where the phone does not give it, as without the phone-state permission.
     */
    public static String getDeviceId(Context context) {
        // Any failure, including a SecurityException when the permission is missing, is caught and
        // answered with null.
        try {
            return telephony(context).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width first, then height, as in 1080*1920.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * The phone's billing id. No billing service is reached here: it reports none.
     */
    public static String getBillingId() {
        return null;
    }

    /**
     * A state record's text, encrypted, as Base64 on one line.
     */
    public static String encrypt(String text) {
        byte[] data = new PacketCipher().encrypt(text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line with no trailing newline.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Null for text that encrypt did not make.
     */
    public static String decrypt(String text) {
        try {
            // Bad Base64 and data that fails to decrypt both land in the catch, where they are
            // logged and give null.
            byte[] data = new PacketCipher().decrypt(Base64.decode(text, Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * GETs url with params as its query; null when the request fails.
     */
    public static String httpRequest(String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder(url);
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() == url.length() ? '?' : '&')
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            // openConnection uses GET by default; an HTTP error status makes the read throw
            // IOException, so the method returns null.
            byte[] data = readBytes(new URL(query.toString()).openConnection());
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logError(e);
            return null;
        }
    }

    /**
     * Whether the last update check, at latest, was less than a day before now.
     */
    public static boolean isCheckedRecently(long latest, long now) {
        // With latest 0, a now of 86,399,999 gives true and a now of 86,400,000 gives false; a
        // latest later than now also gives true.
        return now - latest < CHECK_WINDOW_MILLIS;
    }

    public static byte[] readBytes(URLConnection connection) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = connection.getInputStream()) {
            return stream.readAllBytes();
        }
    }

    /**
     * A time in the next window from startHour to endHour o'clock, spread at random in it.
     */
    public static long nextKillTime(int startHour, int endHour) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The start hour today counts only if it is still ahead. At 10:30 with hours 2 to 5 the
        // window moves to tomorrow at 02:00, and at 01:00 it stays today; a start exactly at now
        // also moves a day.
        if (calendar.getTimeInMillis() <= now)
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Math.random stays below 1, so the offset stays under (endHour - startHour) hours and
        // never reaches endHour itself. An endHour below startHour puts the time before the start.
        // The product is a double, so it cannot overflow int.
        return calendar.getTimeInMillis()
                + (long) (Math.random() * (endHour - startHour) * 3600 * 1000L);
    }

    /**
     * Broadcasts action to this app after delay milliseconds, and then every interval
     * milliseconds when interval is above 0.
     */
    public static void setAlarm(long delay, long interval, String action) {
        Context context = PushHelper.getContext();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per action, so a new
        // call for the same action replaces the earlier alarm; setPackage keeps the broadcast
        // inside this app.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        long at = System.currentTimeMillis() + delay;
        // RTC_WAKEUP counts wall-clock time and wakes the device; an interval of 0 or below makes
        // a single alarm.
        if (interval > 0)
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, at, interval, operation);
        else
            alarms.set(AlarmManager.RTC_WAKEUP, at, operation);
    }

    /**
     * A plugin's signature holds the expected md5 of its file as text.
     */
    public static String decodeSignature(byte[] signature) {
        return new String(signature, StandardCharsets.UTF_8);
    }

    /**
     * "1,2,3" to a set; an empty text to an empty set.
     */
    public static Set<Short> parseShortSet(String text) {
        Set<Short> set = new TreeSet<Short>();
        if (!TextUtils.isEmpty(text)) {
            // TreeSet sorts and drops duplicates, so " 3,1,3 " gives [1, 3]. split drops trailing
            // empties, so "1,2," gives [1, 2]. "1,,2", a non-number, or a value outside the short
            // range throws NumberFormatException.
            for (String item : text.split(","))
                set.add(Short.valueOf(item.trim()));
        }
        return set;
    }

    public static String formatShortSet(Set<Short> set) {
        // Joins in the set's own order, so a set from parseShortSet comes out sorted and parses
        // back to the same set; null gives empty text.
        return set == null ? "" : TextUtils.join(",", set);
    }
}
