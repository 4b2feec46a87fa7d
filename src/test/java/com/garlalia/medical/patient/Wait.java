/*
 * Polls a condition every 20 ms for up to 20 seconds. Before each check it runs the main looper's
 * queued tasks, so results posted back from background threads are delivered. It returns on the
 * first true check and throws AssertionError once the deadline has passed.
 */
package com.garlalia.medical.patient;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Waits for background work (network, WebSocket) while running the main looper's tasks. */
public final class Wait {

    private Wait() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The check runs before the deadline test, so the condition is evaluated once more
            // after the time is up before failing.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
