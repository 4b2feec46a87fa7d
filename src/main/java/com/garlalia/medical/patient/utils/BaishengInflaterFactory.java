/*
 * Lets the app inflate views itself and pass each view it makes to Until.typefaceReplacer to
 * change the font. The constructor takes the inflater's earlier factories, and each is asked only
 * when this factory's own attempt gives no view. Both factory interfaces are implemented, so the
 * inflater may call either onCreateView overload.
 */
package com.garlalia.medical.patient.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * 自定义字体样式
 */
public class BaishengInflaterFactory implements LayoutInflater.Factory, LayoutInflater.Factory2 {

    /**
     * The earlier factories to fall back to; either may be null, and each is checked before use.
     */
    private LayoutInflater.Factory old;
    private LayoutInflater.Factory2 old2;

    public BaishengInflaterFactory(LayoutInflater.Factory old, LayoutInflater.Factory2 old2) {
        this.old = old;
        this.old2 = old2;
    }

    @Override
    public View onCreateView(final String name, final Context context,
            final AttributeSet attrs) {
        
        LayoutInflater li      = LayoutInflater.from(context);
        View           view = null;
        try {
            String pre = null;
            // Only EditText and TextView get the "android.widget." prefix. Any other name is tried
            // with a null prefix, which works only for a fully qualified class name; otherwise
            // createView throws, the error is caught, and the old factory is asked.
            if (name.equals("EditText") || name.equals("TextView")) {
                pre = "android.widget.";
            }
            view = li.createView(name, pre, attrs);
        } catch (ClassNotFoundException | InflateException e) {
            // 创建失败时交给原有的Factory处理
        }
        if (view == null && old != null)
            view = old.onCreateView(name, context, attrs);
        if (view != null) {
            Until.typefaceReplacer(view);
        }
        // This action menu item view gets text size 16, which setTextSize(float) reads as sp. It
        // is set after the typeface change.
        if (name.equalsIgnoreCase("android.support.v7.internal.view.menu.ActionMenuItemView")){
            ((TextView)view).setTextSize(16);
        }
        return view;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // This overload never builds a view itself. Without old2 it returns null, and the inflater
        // then creates the view in its own way.
        if (old2 == null) {
            return null;
        }
        View view = old2.onCreateView(parent, name, context, attrs);
        if (view != null) {
            Until.typefaceReplacer(view);
        }
        return view;
    }
}
