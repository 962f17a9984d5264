/*
 * Sends a PushMessage to one named package as a serializable extra on a broadcast, and clears this
 * app's notifications.
 */
package com.obretor.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Hands messages from one app to another by broadcast.
 */
public final class MessageSender {
    public static final String ACTION_MESSAGE = "com.obretor.action.MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Broadcasts message to the package target.
     */
    public static void send(Context context, PushMessage message, String target) {
        // setPackage delivers only to the target package; a receiver there reads the message back
        // through EXTRA_MESSAGE.
        Intent intent = new Intent(ACTION_MESSAGE).setPackage(target);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    /**
     * Cancels the notifications this app shows.
     */
    public static void cancelNotification(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app posted, not one chosen message.
        manager.cancelAll();
    }
}
