/*
 * Repeats a tick on the main looper every PERIOD_MILLIS until stopped. start posts the loop
 * runnable once, the loop runs the tick and posts itself again while running is set, and stop
 * clears the flag and removes any pending post.
 */
package com.mivorio.dev845013.app1023658;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period until stopped, e.g. to blink the current time
 * while playback is paused. start() while running keeps the one running chain. A running timer
 * holds its tick (and what the tick refers to) until stop() is called.
 */
public class BlinkTimer {
    static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * The flag check ends the chain once stop has cleared it. Posting this same runnable each time
     * lets stop remove it by identity.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start, not at once.
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
