/*
 * Clips an ImageView's drawing to a shape rebuilt on each size change. Subclasses change the shape
 * by overriding addShape.
 */
package com.garlalia.medical.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：四角按 8dp 裁圆
 */
public class RoundAngleImageView extends ImageView {
    private final Path clip = new Path();

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 把裁剪的形状加进 clip */
    protected void addShape(Path clip) {
        // Converts 8 dp to pixels, so a density of 3 gives a 24 px corner radius.
        float r = 8 * getResources().getDisplayMetrics().density;
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The shape depends on width and height, so it is rebuilt here; reset drops the old shape
        // first.
        clip.reset();
        addShape(clip);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clips before super draws, so everything ImageView paints stays inside the shape.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
