/*
 * Shared helper that posts an action with no parameters and ignores the response, whether it
 * succeeds or fails.
 */
package com.garlalia.medical.patient.bussiness;

import com.garlalia.medical.patient.net.NetAccess;

import java.util.HashMap;

/**
 * 通用的后台调用
 */
public class BaseService {
    /** 不带参数、不关心返回的请求，如 logout.action */
    public static void emptyNetCall(String action) {
        NetAccess.post(action, new HashMap<String, String>(), new NetAccess.DoNothingRequestCallBack());
    }
}
