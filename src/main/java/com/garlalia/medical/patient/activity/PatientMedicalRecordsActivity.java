/*
 * Shows a patient's health records as two swipeable pages with a tab strip above them. The first
 * page is a medical record list and the second is a self-record archive, and both fragments get
 * the launching intent's extras as arguments. Whenever the selected page changes, the record list
 * fragment is asked to hide the keyboard. The add menu item opens NewHealthRecordsActivity for a
 * result, and a RESULT_OK answer flags the archive fragment for refresh and reloads it from page
 * 1. initControl must run before onActivityResult, because that callback uses archivesFragment.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.baisheng.ui.SlidingTabLayout;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.BaishengViewPageAdapter;
import com.garlalia.medical.patient.fragment.ArchivesFragment;
import com.garlalia.medical.patient.fragment.MedicalRecordListFragment;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 患者健康档案
 */
public class PatientMedicalRecordsActivity extends BaseActivity {

    @ViewInject(R.id.health_record_content)
    protected ViewPager vpContent;
    @ViewInject(R.id.health_record_sliding_tabs)
    protected SlidingTabLayout slidingTabs;

    /**
     * 主页面viewapger适配器
     */
    private BaishengViewPageAdapter mainContentPageAdpater;

    private MedicalRecordListFragment medicalListFragment;

    private ArchivesFragment archivesFragment;

    /**
     * Request code shared by startActivityForResult and onActivityResult; any distinct int works
     * as long as both sides use this constant.
     */
    public static final int NEW_HEALTH_RECORD_REQUEST = 10086;

    @Override
    public int getLayoutId() {
        return R.layout.health_record;
    }

    @Override
    public void initControl() {
        // Pages are added in order, so the record list becomes page 0 and the archive page 1, and
        // the tab titles follow the same order.
        mainContentPageAdpater = new BaishengViewPageAdapter(
                getFragmentManager(), this);

        // 就诊档案
        medicalListFragment = new MedicalRecordListFragment();
        // Both fragments get the same extras Bundle; if the intent has no extras, getExtras
        // returns null and the fragments get no arguments.
        medicalListFragment.setArguments(getIntent().getExtras());
        mainContentPageAdpater.add("健康档案", medicalListFragment);
        // 自我记录
        archivesFragment = new ArchivesFragment();
        archivesFragment.setArguments(getIntent().getExtras());
        mainContentPageAdpater.add("自我记录", archivesFragment);

        vpContent.setAdapter(mainContentPageAdpater);
        // Returning false means the listener never consumes a touch, so the pager still handles
        // swipes itself.
        vpContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return false;
            }
        });
        slidingTabs.setViewPager(vpContent);
        // Only onPageSelected does anything; the two scroll callbacks are left empty.
        slidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // 切换的时候隐藏键盘
                medicalListFragment.hideKeyboard();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Clears the title text of the action bar.
        setTitle(null);
    }

    @Override
    public int getOptionMenuId() {
        return R.menu.health_records_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.health_records_activity_menu_add:
                startActivityForResult(new Intent(this,
                        NewHealthRecordsActivity.class), NEW_HEALTH_RECORD_REQUEST);
                break;
        }
        // Returns true for every item, including ones the switch does not match, so no item
        // reaches the superclass handler.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Cancelled results and unknown request codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case NEW_HEALTH_RECORD_REQUEST:
                    //刷新自我记录；
                    archivesFragment.refresh=true;
                    archivesFragment.loadMedicalData(1);
                    vpContent.setCurrentItem(2);
                    break;
                default:
                    break;
            }

        }
    }

}
