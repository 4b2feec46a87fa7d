/*
 * Keeps a static list of activities that register themselves, so all of them can be finished in
 * one call.
 */
package com.garlalia.medical.patient.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开中的界面列表，用于一次关闭所有界面
 */
public class ActivityManager {
	private static final List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void delActivity(Activity activity) {
		activities.remove(activity);
	}

	/** 关闭列表中的所有界面（调用者尚未加入列表时不受影响） */
	public static void finishAllActivity() {
		// Iterates over a copy, so the list may change while looping without a concurrent
		// modification error.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
