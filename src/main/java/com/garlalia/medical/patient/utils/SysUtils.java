/*
 * Small static helpers for blank checks, cleaning numeric ids, random names, ages, date
 * formatting, a plain dialog and a drawn initial avatar. Each date helper creates its own
 * SimpleDateFormat per call, so no formatter is shared between threads.
 */
package com.garlalia.medical.patient.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Window;
import android.widget.ImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 常用工具
 */
public class SysUtils {

    /** 不为 null 且去掉空白后不为空 */
    public static boolean IsNotBlank(Object o) {
        // Works on any object through toString. trim drops spaces and control characters, so a
        // string of only spaces or newlines is blank.
        return o != null && o.toString().trim().length() > 0;
    }

    public static boolean isEmpty(String s) {
        return !IsNotBlank(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** 去掉 Gson 数字的 ".0"，如 "12.0" -> "12" */
    public static String subStr(Object id) {
        if (id == null) {
            return null;
        }
        String s = id.toString().trim();
        // Only an exact ".0" ending is removed. "12.0" becomes "12", while "12.5" and "12.00" stay
        // as they are.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** 可作文件名的随机串 */
    public static String getRandomString() {
        // A random UUID with its dashes removed, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 由生日 yyyy-MM-dd 算出周岁，无法解析时为 "" */
    public static String calAge(String birthday) {
        try {
            Calendar birth = Calendar.getInstance();
            birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(birthday));
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            // Takes one year off when today's day of the year is before the birthday's, meaning
            // the birthday has not come yet this year.
            if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return String.valueOf(age);
        } catch (ParseException e) {
            return "";
        }
    }

    public static String convertDateToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    public static String convertDateTimeToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }

    /** 无标题栏、内容为 layoutId 的对话框 */
    public static Dialog getDialog(Context context, int layoutId) {
        Dialog dialog = new Dialog(context);
        // The no-title feature must be requested before setContentView; Android throws if it is
        // requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        return dialog;
    }

    /** 没有头像时，用姓名的第一个字（姓）画一个圆形头像 */
    public static void setImageByLastName(String name, ImageView imageView) {
        // Draws into a fixed 120 px bitmap, so the avatar's pixel size does not depend on the
        // ImageView.
        int size = 120;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x4f, 0xa8, 0xe0));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // A blank name leaves only the filled circle.
        if (isNotEmpty(name)) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Centres the text vertically. ascent is negative, so subtracting half of descent +
            // ascent moves the baseline down. With ascent -44 and descent 12, the baseline is 60 +
            // 16 = 76.
            canvas.drawText(name.trim().substring(0, 1), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        imageView.setImageBitmap(bitmap);
    }
}
