/*
 * Receives messages broadcast between apps and passes appease state messages to AppeaseState for
 * storing.
 */
package com.obretor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obretor.appease.AppeaseState;

/**
 * Takes MessageSender's broadcasts: an app's appease state is stored for the next upload.
 */
public final class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives null; messages of any other type are dropped without effect.
        PushMessage message = (PushMessage) intent.getSerializableExtra(MessageSender.EXTRA_MESSAGE);
        if (message != null && "appease_state".equals(message.type))
            AppeaseState.serializeData(context, message);
    }
}
