/*
 * Registers a receiver for screen-on and screen-off broadcasts and passes each one to a single
 * listener. observerScreenStateUpdate stores the listener before registering, and
 * stopScreenStateUpdate unregisters, so the two are called as a pair.
 */
package com.garlalia.medical.patient.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听屏幕点亮和关闭
 */
public class ScreenObserver {
    private final Context context;
    private observerScreenStateUpdateListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than screen on and off are ignored. The listener is stored before
            // registration, so it is set by the time a broadcast arrives.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                listener.onScreenOff();
            }
        }
    };

    public interface observerScreenStateUpdateListener {
        void onScreenOn();

        void onScreenOff();
    }

    public ScreenObserver(Context context) {
        this.context = context;
    }

    public void observerScreenStateUpdate(observerScreenStateUpdateListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(receiver, filter);
    }

    public void stopScreenStateUpdate() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so call
        // this only after observerScreenStateUpdate.
        context.unregisterReceiver(receiver);
    }
}
