/*
 * Drags the first-run guide one page to the left by sending a finger-down, five moves and a
 * finger-up straight to its page view. It then runs 2 s of main-looper time, so any scroll and
 * page-end action finish before the caller looks at what was started.
 */
package com.garlalia.medical.patient;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Swipes the first-run guide (MyScrollLayout) one page on, as a finger does. */
public final class Guide {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Guide() {
    }

    public static void swipeLeft(Activity startup) {
        View pages = startup.findViewById(R.id.ScrollLayout);
        long down = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, 400, 0));
        for (int i = 1; i <= 5; i++) {
            // Each move is 10 ms later and 70 px further left, so the finger goes from x=400 to
            // x=50 within 60 ms: a fast fling.
            pages.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 400 - i * 70, 400, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 50, 400, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
