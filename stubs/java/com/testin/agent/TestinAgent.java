// A stand-in for Testin (com.testin.agent.TestinAgent): called members only. No crash reports
// are collected.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {
    public static void onStart(Context context) {
    }

    public static void onStop(Context context) {
    }
}
