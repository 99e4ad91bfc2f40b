package com.elsario.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one click through and drops the ones that follow it within
 * MIN_CLICK_INTERVAL ms, so a double tap does not run an action twice.
 */
public abstract class OnOneOffClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 600;

    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onOneOffClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onOneOffClick(v);
    }
}
