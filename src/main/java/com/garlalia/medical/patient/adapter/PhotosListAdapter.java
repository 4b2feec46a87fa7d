/*
 * Rebuilds a strip of thumbnails from the shared list of selected image paths: each fillView call
 * clears the layout, then adds one center-cropped square ImageView per path and has BitmapHelper
 * load its bitmap.
 */
package com.garlalia.medical.patient.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlalia.medical.patient.utils.Bimp;
import com.garlalia.medical.patient.utils.BitmapHelper;

/**
 * 类名称：PhotosListAdapter
 * 把Bimp.selectedPaths里已选图片的缩略图画进编辑页面的图片栏。
 */
public class PhotosListAdapter {

	private final Activity activity;

	public PhotosListAdapter(Activity activity) {
		this.activity = activity;
	}

	public void fillView(LinearLayout layout) {
		layout.removeAllViews();
		// 72 dp converted to pixels for the screen density, e.g. 144 px at density 2.0, and used
		// for both width and height.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, activity.getResources().getDisplayMetrics());
		for (String path : Bimp.selectedPaths) {
			ImageView image = new ImageView(activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// These margins are raw pixels, not dp.
			params.setMargins(4, 4, 4, 4);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			layout.addView(image, params);
			BitmapHelper.setLocalBitmap(activity, image, path);
		}
	}
}
