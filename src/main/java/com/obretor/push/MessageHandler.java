/*
 * A Handler always bound to the main looper, whatever thread creates it.
 */
package com.obretor.push;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the rich push screen's timers on the main thread.
 */
final class MessageHandler extends Handler {

    MessageHandler(RichpushActivityImpl activity) {
        super(Looper.getMainLooper());
    }
}
