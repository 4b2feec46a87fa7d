/*
 * Draws 27 index letters evenly down its height and maps a touch's height back to a letter.
 * setAssort supplies the groups that decide each letter's shade. The listener hears each newly
 * touched letter, then one release call when the touch ends.
 */
package com.garlalia.medical.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garlalia.medical.patient.adapter.PermissionsAdapter;

/**
 * 字母索引条：竖排A-Z和#，有分组的字母颜色较深；按下或滑动时回调所触字母，抬起时回调onTouchAssortUP
 */
public class AssortView extends View {

	public interface OnTouchAssortListener {
		void onTouchAssortListener(String str);

		void onTouchAssortUP();
	}

	/**
	 * Index i in this string is both the draw row and the touch row, so onDraw and onTouchEvent
	 * stay aligned.
	 */
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PermissionsAdapter.Assort assort;
	private OnTouchAssortListener onTouchListener;
	/**
	 * -1 means no letter is highlighted.
	 */
	private int selectIndex = -1;

	public AssortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAssort(PermissionsAdapter.Assort assort) {
		this.assort = assort;
		invalidate();
	}

	public void setOnTouchAssortListener(OnTouchAssortListener listener) {
		this.onTouchListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The rows share the height equally. At 540 px each row is 20 px, the text is 14 px, and A
		// sits on baseline 16.
		float itemHeight = (float) getHeight() / LETTERS.length();
		paint.setTextSize(itemHeight * 0.7f);
		for (int i = 0; i < LETTERS.length(); i++) {
			String letter = LETTERS.substring(i, i + 1);
			// A letter is drawn dark when the assort's hash list has it as a key. With no assort
			// set, every letter is light.
			boolean has = assort != null && assort.getHashList().indexOfKey(letter) != -1;
			paint.setColor(i == selectIndex ? Color.BLUE : (has ? Color.DKGRAY : Color.LTGRAY));
			canvas.drawText(letter, getWidth() / 2f, itemHeight * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Uses the same row maths as onDraw. A y of 270 in 540 px gives row 13, the letter N.
		// Touches above or below the view are clamped to A or #.
		int index = (int) (event.getY() / getHeight() * LETTERS.length());
		index = Math.max(0, Math.min(LETTERS.length() - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Moving within one row fires nothing; only a new row calls the listener and redraws.
			if (index != selectIndex) {
				selectIndex = index;
				if (onTouchListener != null) {
					onTouchListener.onTouchAssortListener(LETTERS.substring(index, index + 1));
				}
				invalidate();
			}
			break;
		// Up, cancel and any other action clear the highlight and report the release.
		default:
			selectIndex = -1;
			if (onTouchListener != null) {
				onTouchListener.onTouchAssortUP();
			}
			invalidate();
			break;
		}
		// Returns true so the view keeps getting the rest of the gesture.
		return true;
	}
}
