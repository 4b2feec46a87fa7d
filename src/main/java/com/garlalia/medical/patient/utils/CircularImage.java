/*
 * Reuses RoundAngleImageView's clipping and only swaps the shape, so the clip becomes the largest
 * circle that fits centred in the view.
 */
package com.garlalia.medical.patient.utils;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

import com.garlalia.medical.patient.widget.RoundAngleImageView;

/**
 * 圆形头像：把图片裁成控件内切圆
 */
public class CircularImage extends RoundAngleImageView {

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void addShape(Path clip) {
        // The radius is half the shorter side, so a 200×100 view clips to a circle of radius 50
        // centred at (100, 50).
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
    }
}
