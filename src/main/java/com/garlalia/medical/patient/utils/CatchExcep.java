/*
 * Application subclass whose onCreate adds nothing beyond the superclass.
 */
package com.garlalia.medical.patient.utils;

import android.app.Application;

/**
 * 描述
 * 应用程序类
 */
public class CatchExcep extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
