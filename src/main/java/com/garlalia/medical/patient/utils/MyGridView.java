/*
 * Makes a GridView measure every row, so its full height shows inside a scrolling parent.
 */
package com.garlalia.medical.patient.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 类名称：MyGridView
 * 不滚动的GridView，高度随内容展开，用于列表项里显示图片。
 */
public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps the mode in the top two bits, so the largest size is shifted right by
		// two. AT_MOST then lets the grid take as much height as its rows need.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
