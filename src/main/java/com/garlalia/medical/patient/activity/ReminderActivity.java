/*
 * Shows reminders in two tabs, with a SlidingTabLayout over a ViewPager whose adapter holds an
 * AppointmentFragment of TYPE EFFECTIVE and one of TYPE OVERDUE. Under package
 * com.garlalia.medical.doctor, a menu adds reminders as a two-step flow. PatientAssortActivity is
 * opened under GET_USER_ID, the chosen id is passed to AddRemindActivity under
 * REMIND_REQUEST_CODE, and an OK result from that refreshes the effective tab.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.baisheng.ui.SlidingTabLayout;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.BaishengViewPageAdapter;
import com.garlalia.medical.patient.fragment.AppointmentFragment;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ReminderActivity extends BaseActivity {

	
	private static final int REMIND_REQUEST_CODE = 10011;

	private static final int GET_USER_ID = 10010;

	@ViewInject(R.id.activity_main_sliding_tabs)
	protected SlidingTabLayout slidingTabs;
	@ViewInject(R.id.activity_main_content)
	protected ViewPager vpContent;
	private BaishengViewPageAdapter mainContentPageAdpater;
	/**
	 * Kept so a new reminder can refresh the effective tab; the overdue tab is added by class, so
	 * no reference to it exists here.
	 */
	private AppointmentFragment appointmentFramgent;
	@Override
	public int getLayoutId() {
		return R.layout.reminder;
	}

	@Override
	public int getOptionMenuId() {
		// Only the doctor package gets the add-reminder menu; other packages use the superclass's
		// menu id.
		if(getPackageName().equals("com.garlalia.medical.doctor")){
			return R.menu.reminder_activity_menu;
		}
		return super.getOptionMenuId();
	}

	@Override
	public void initControl() {
		
		mainContentPageAdpater = new BaishengViewPageAdapter(getFragmentManager(), this);
		
		
		appointmentFramgent = new AppointmentFragment();
		
		Bundle mb = new Bundle();
		mb.putInt("TYPE", AppointmentFragment.EFFECTIVE);
		appointmentFramgent.setArguments(mb);
		
		// The effective tab is added as a ready instance, while the overdue tab below is passed as
		// a class plus arguments for the adapter to build.
		mainContentPageAdpater.add(getString(R.string.reminder_effective), appointmentFramgent);
		
		Bundle mb2= new Bundle();
		mb2.putInt("TYPE", AppointmentFragment.OVERDUE);
		mainContentPageAdpater.add(getString(R.string.reminder_overdue), AppointmentFragment.class, mb2);
		
		vpContent.setAdapter(mainContentPageAdpater);
		slidingTabs.setViewPager(vpContent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.reminder_activity_menu_add_reminder:
			goaddreminder();
			break;

		default:
			break;
		}
		return true;
	}

	private void goaddreminder() {
		//跳转到选择列表Activity GET_USER_ID
		Intent intent = new Intent(this,PatientAssortActivity.class);
		startActivityForResult(intent, GET_USER_ID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for both request codes.
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case GET_USER_ID:
				//用户id
				String id = data.getStringExtra("PATIENT_ASSORT_RESULT");
				//用户id=>跳转到添加提醒
				Intent intent = new Intent(this,AddRemindActivity.class);
				intent.putExtra("id", id);
				startActivityForResult(intent, REMIND_REQUEST_CODE);
				break;
			case REMIND_REQUEST_CODE://提醒 重新获取“有效”页面数据
				// Only the effective tab reloads its reminders; the overdue tab is left as it is.
				appointmentFramgent.getReminderData();
				break;
			default:
				break;
			}
		}
		
	}
}
