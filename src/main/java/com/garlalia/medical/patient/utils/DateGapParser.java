/*
 * Turns a timestamp string into a relative label by checking, in order: under a minute, under an
 * hour, since today's midnight, since yesterday's midnight, and otherwise the plain date.
 */
package com.garlalia.medical.patient.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 把 "yyyy-MM-dd HH:mm[:ss]" 的时间写成与现在的距离：刚刚、N分钟前、N小时前、昨天、日期
 */
public class DateGapParser {

    /**
     * @param withTime 昨天及更早的日期后面是否带上 HH:mm
     */
    public static String getGap(String date, boolean withTime) throws ParseException {
        // The pattern stops at minutes. parse(String) ignores trailing text, so a ":ss" part is
        // accepted but dropped.
        Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(date);
        long minutes = (System.currentTimeMillis() - d.getTime()) / 60000;
        // A future time gives a negative count and also lands here as 刚刚.
        if (minutes < 1) {
            return "刚刚";
        }
        if (minutes < 60) {
            return minutes + "分钟前";
        }
        // This builds today's midnight in the default time zone. At 10:30, a time of 08:00 is 150
        // minutes ago and reads 2小时前.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (!d.before(today.getTime())) {
            return minutes / 60 + "小时前";
        }
        String time = withTime ? new SimpleDateFormat(" HH:mm", Locale.CHINA).format(d) : "";
        // This moves the bound back one day. At any hour today, 23:00 yesterday with withTime true
        // reads 昨天 23:00.
        today.add(Calendar.DAY_OF_MONTH, -1);
        if (!d.before(today.getTime())) {
            return "昨天" + time;
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d) + time;
    }
}
