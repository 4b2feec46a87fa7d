/*
 * Hosts one health-archive page: a ViewPager whose adapter holds a single ArchivesFragment, passed
 * this activity's intent extras as its arguments. The tab strip is hidden and the title is set to
 * the same string, so the page appears as a plain titled screen.
 */
package com.garlalia.medical.patient.activity;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.baisheng.ui.SlidingTabLayout;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.BaishengViewPageAdapter;
import com.garlalia.medical.patient.fragment.ArchivesFragment;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ArchiveActivity extends BaseActivity{

	/**
	 * 主界面显示部分的页面管理器
	 */
	private BaishengViewPageAdapter mainContentPageAdpater;
	
	
	@ViewInject(R.id.health_record_sliding_tabs)
	protected SlidingTabLayout slidingTabs;
	@ViewInject(R.id.health_record_content)
	protected ViewPager vpContent;
	
	
	@Override
	public int getLayoutId() {
		return R.layout.health_record;
	}
	
	@Override
	public void initControl() {
		
		mainContentPageAdpater = new BaishengViewPageAdapter(getFragmentManager(), this);
		mainContentPageAdpater.add(getString(R.string.health_archive), ArchivesFragment.class,getIntent().getExtras());
		
		vpContent.setAdapter(mainContentPageAdpater);
		
		// Returning false leaves every touch to the pager's own handling.
		vpContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		slidingTabs.setVisibility(View.GONE);
		setTitle(R.string.health_archive);
		
	}
	

}
