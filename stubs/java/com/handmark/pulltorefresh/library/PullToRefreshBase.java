// Stand-in for Chris Banes' Android-PullToRefresh (com.handmark.pulltorefresh.library): PullToRefreshBase,
// called members only.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps a scrollable view. Dragging down past a threshold while the view is at its top calls
 * onPullDownToRefresh; dragging up while it is at its end calls onPullUpToRefresh. A line of text
 * shows at that edge until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        BOTH, PULL_FROM_START, DISABLED
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView header;
    private final TextView footer;
    private final float threshold;
    private OnRefreshListener2<T> listener;
    /**
     * The default here is BOTH; the library's default mode is PULL_FROM_START.
     */
    private Mode mode = Mode.BOTH;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        header = indicator(context, "正在刷新...");
        refreshableView = createRefreshableView(context, attrs);
        footer = indicator(context, "正在加载...");
        addView(header);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footer);
    }

    private static TextView indicator(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 20, 0, 20);
        view.setVisibility(GONE);
        return view;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    /** BOTH offers both pulls, PULL_FROM_START the pull-down alone, DISABLED neither. */
    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    /**
     * Only the release decides here, from the distance dragged since touch-down, and nothing moves
     * while dragging, whereas the library slides the header into view as the finger pulls.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && listener != null
                && mode != Mode.DISABLED) {
            float dy = ev.getY() - downY;
            if (dy > threshold && !refreshableView.canScrollVertically(-1)) {
                refreshing = true;
                header.setVisibility(VISIBLE);
                listener.onPullDownToRefresh(this);
            } else if (dy < -threshold && !refreshableView.canScrollVertically(1) && mode == Mode.BOTH) {
                refreshing = true;
                footer.setVisibility(VISIBLE);
                listener.onPullUpToRefresh(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
