// Runs a runnable every 500 ms on the main thread while started (blinks the paused time).
package com.bradator.soylunanewsongs;

import android.os.Handler;
import android.os.Looper;

public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposts itself; run doesn't check running, so only stop() ends the chain.
                handler.postDelayed(this, 500);
            }
        };
    }

    /**
     * The first tick comes 500 ms after start. A second start while running adds no second chain.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, 500);
        }
    }

    public void stop() {
        running = false;
        // Removes a pending tick; calling it while stopped does nothing.
        handler.removeCallbacks(tick);
    }
}
