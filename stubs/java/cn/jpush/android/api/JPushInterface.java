// A stand-in for JPush (cn.jpush.android.api.JPushInterface): called members only. No push
// service exists in this build, so there is nothing to register with.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** No registration happens, so the id is empty. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
