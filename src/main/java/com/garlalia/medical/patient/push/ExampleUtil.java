/*
 * Forwards the blank check to SysUtils.isEmpty, so null and whitespace-only strings both count as
 * empty.
 */
package com.garlalia.medical.patient.push;

import com.garlalia.medical.patient.utils.SysUtils;

/**
 * 推送消息用到的工具
 */
public class ExampleUtil {
    /** null 或只有空白时为 true */
    public static boolean isEmpty(String s) {
        return SysUtils.isEmpty(s);
    }
}
