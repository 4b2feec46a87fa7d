/*
 * Applies the app's custom font across a view tree, and sets up the search bar, which also gets
 * that font.
 */
package com.garlalia.medical.patient.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlalia.medical.patient.MedicalApp;

/**
 * 界面工具
 */
public class Until {

    /** 把 view 及其子视图中的文字换成应用字体（保留粗体/斜体） */
    public static void typefaceReplacer(View view) {
        // TextView is checked before ViewGroup, so subclasses such as Button and EditText are
        // changed too. The old style keeps bold or italic, and a null typeface counts as normal.
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            Typeface old = tv.getTypeface();
            tv.setTypeface(MedicalApp.getInstance().getCustomFont(), old == null ? Typeface.NORMAL : old.getStyle());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into every child, so nested layouts at any depth are covered.
            for (int i = 0; i < group.getChildCount(); i++) {
                typefaceReplacer(group.getChildAt(i));
            }
        }
    }

    /** 初始化搜索栏：show 为 false 时隐藏 */
    public static void initSearch(ViewGroup searchLayout, boolean show) {
        searchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // Runs even when the bar is hidden, so its text already has the font when it is shown
        // later.
        typefaceReplacer(searchLayout);
    }
}
