/*
 * Updates the skip text with the whole seconds left, then advances the countdown.
 */
package com.obretor.push;

/**
 * One second of the landing page's countdown: shows the seconds left in the skip text.
 */
final class CountdownTask implements Runnable {
    private final RichpushActivityImpl activity;

    CountdownTask(RichpushActivityImpl activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Integer division drops the fraction: 1999 ms left shows 1.
        activity.skipText.setText(" " + (activity.countdownMillis / 1000) + " 跳过 ");
        activity.tickCountdown();
    }
}
