/*
 * Pages through the image urls from IMAGES_URLS, starting at INDEX. It keeps a one-based position
 * label such as 3/5 in step with the selected page.
 */
package com.garlalia.medical.patient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.ViewPagerImageAdapter;

/**
 * 全屏查看图片：IMAGES_URLS为全部图片地址，从INDEX那张开始，左右滑动切换
 */
public class ViewPagerImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager_image);
		final String[] urls = getIntent().getStringArrayExtra("IMAGES_URLS");
		final TextView index = (TextView) findViewById(R.id.view_pager_image_index);
		ViewPager pager = (ViewPager) findViewById(R.id.view_pager_image_pager);
		pager.setAdapter(new ViewPagerImageAdapter(this, urls));
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				index.setText((position + 1) + "/" + urls.length);
			}
		});
		// Sets the label directly as well as through the listener, so it is correct even when no
		// page change is reported. INDEX 2 with five urls shows 3/5.
		int current = getIntent().getIntExtra("INDEX", 0);
		pager.setCurrentItem(current);
		index.setText((current + 1) + "/" + urls.length);
	}
}
