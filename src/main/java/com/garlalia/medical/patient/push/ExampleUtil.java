package com.garlalia.medical.patient.push;

/**
 * 推送消息用到的工具
 */
public class ExampleUtil {
    /** null 或只有空白时为 true */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
