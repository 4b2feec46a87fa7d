// A stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent): called members only. No
// analytics are collected.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
