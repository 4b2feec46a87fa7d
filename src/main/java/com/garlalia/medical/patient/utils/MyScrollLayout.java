/*
 * Lays visible children side by side, one view width each, and pages between them with horizontal
 * drags. onInterceptTouchEvent takes the gesture once the finger passes the touch slop.
 * onTouchEvent then drags the scroll position, and on release it calls snapToScreen. snapToScreen
 * starts a Scroller animation that computeScroll plays frame by frame. curScreen counts only
 * visible children, and onLayout also uses it to keep that page in view.
 */
package com.garlalia.medical.patient.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向翻页的布局：每个可见的子视图占一页（隐藏的子视图不算页），左右滑动翻页
 */
public class MyScrollLayout extends ViewGroup {
    /**
     * Drives the 300 ms settle animation; computeScroll reads it on each frame.
     */
    private final Scroller scroller;
    private final int touchSlop;
    /**
     * downX is where the gesture began and is used for the page-turn distance.
     */
    private float downX;
    /**
     * lastX is the previous move position and is used for each drag step.
     */
    private float lastX;
    private int curScreen;
    private OnViewChangeListener onViewChangeListener;

    public MyScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void SetOnViewChangeListener(OnViewChangeListener listener) {
        onViewChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child gets the layout's own specs, so every page is measured as large as the
            // layout.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                // Hidden children get no slot, so page n is the n-th visible child.
                child.layout(left, 0, left + getWidth(), getHeight());
                left += getWidth();
            }
        }
        // Restores the current page after every layout. A width of 1080 on page 2 scrolls to 2160.
        scrollTo(curScreen * getWidth(), 0);
    }

    private int pageCount() {
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == View.VISIBLE) {
                n++;
            }
        }
        return n;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Returns false on down so children still get the touch. lastX is set here too, so
            // once the gesture is intercepted, the first drag step counts from the down point.
            downX = lastX = ev.getX();
            return false;
        }
        // Only horizontal distance is checked. Past touchSlop, the gesture is taken from the
        // child.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during an animation stops it where it is, so the drag starts from the
                // current position.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downX = lastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (lastX - x);
                // Keeps the drag between the first and last page. With 3 pages of width 1080, the
                // range is 0 to 2160.
                int max = (pageCount() - 1) * getWidth();
                scrollTo(Math.max(0, Math.min(max, getScrollX() + dx)), 0);
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = downX - x;
                // Turning a page needs a quarter of the width. At 1080 wide, a 300 px swipe left
                // gives moved = 300 > 270 and goes to the next page; a shorter swipe snaps back.
                if (moved > getWidth() / 4f) {
                    snapToScreen(curScreen + 1);
                } else if (moved < -getWidth() / 4f) {
                    snapToScreen(curScreen - 1);
                } else {
                    snapToScreen(curScreen);
                }
                break;
        }
        return true;
    }

    /** 滚到第 whichScreen 页，页码改变时通知监听者 */
    private void snapToScreen(int whichScreen) {
        // Clamps to the valid pages. With no visible child the upper bound is -1, and the result
        // is 0.
        whichScreen = Math.max(0, Math.min(whichScreen, pageCount() - 1));
        // Starts from the current offset, so a partly dragged page finishes smoothly. invalidate
        // makes the next draw call computeScroll.
        scroller.startScroll(getScrollX(), 0, whichScreen * getWidth() - getScrollX(), 0, 300);
        invalidate();
        // The listener hears only real page changes, never a snap back to the same page.
        if (whichScreen != curScreen) {
            curScreen = whichScreen;
            if (onViewChangeListener != null) {
                onViewChangeListener.OnViewChange(curScreen);
            }
        }
    }

    @Override
    public void computeScroll() {
        // While the animation runs, each frame moves to its current offset and asks for another
        // frame. This stops once computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
