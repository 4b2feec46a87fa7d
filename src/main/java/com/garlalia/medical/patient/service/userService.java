/*
 * Android service with no binding; onBind returns null, so only start requests apply.
 */
package com.garlalia.medical.patient.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 
 * 描述 ：用户服务类
 * 
 */
public class userService extends Service {

    @Override
    public IBinder onBind( Intent arg0 ) {
        return null;
    }
}
