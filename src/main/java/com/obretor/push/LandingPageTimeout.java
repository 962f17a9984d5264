/*
 * Posted for the end of the landing page's time, it acts as a click on the skip text.
 */
package com.obretor.push;

import com.obretor.b.RichPushData;

/**
 * When the landing page's time is up, closes it as the skip text does.
 */
final class LandingPageTimeout implements Runnable {
    private final RichpushActivityImpl activity;

    LandingPageTimeout(RichpushActivityImpl activity, RichPushData data) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onClick(activity.skipText);
    }
}
