/*
 * Hosts two swipeable tabs, medical records and health archive, both given this activity's intent
 * extras. The add menu item opens NewMedicalRecordsActivity with the same extras, and a RESULT_OK
 * return refreshes the records tab through the fragment instance kept in medicalHistoryFragment.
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
import com.garlalia.medical.patient.fragment.MedicalRecordsFragment;
import com.lidroid.xutils.view.annotation.ViewInject;

public class DoctorMedicalRecordsActivity extends BaseActivity {

    /**
     * Request code used to recognise the new-record screen's result in onActivityResult.
     */
    private static final int NEW_MEDICAL_RECORD = 10010;

    private BaishengViewPageAdapter mainContentPageAdpater;
    /**
     * Kept as an instance, unlike the archive tab, which is added by class, so onActivityResult
     * can call refresh on it.
     */
    private MedicalRecordsFragment medicalHistoryFragment;

    @ViewInject(R.id.health_record_sliding_tabs)
    protected SlidingTabLayout slidingTabs;

    @ViewInject(R.id.health_record_content)
    protected ViewPager vpContent;


    @Override
    public int getLayoutId() {
        return R.layout.health_record;
    }

    @Override
    public int getOptionMenuId() {
        return R.menu.health_records_menu;
    }

    @Override
    public void initControl() {
        mainContentPageAdpater = new BaishengViewPageAdapter(getFragmentManager(), this);
        medicalHistoryFragment = new MedicalRecordsFragment();
        medicalHistoryFragment.setArguments(getIntent().getExtras());
        mainContentPageAdpater.add("病历记录", medicalHistoryFragment);
        mainContentPageAdpater.add("健康档案", ArchivesFragment.class, getIntent().getExtras());

        vpContent.setAdapter(mainContentPageAdpater);
        // Returning false consumes no touch event, so the pager's own swiping still works.
        vpContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        slidingTabs.setViewPager(vpContent);
        setTitle(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.health_records_activity_menu_add:
                Intent intent = new Intent();
                intent.putExtras(getIntent().getExtras());
                intent.setClass(this, NewMedicalRecordsActivity.class);
                startActivityForResult(intent, NEW_MEDICAL_RECORD);
                break;
        }
        // True is returned for every item, handled or not.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the new-record screen triggers a refresh; cancelled returns and
        // other request codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case NEW_MEDICAL_RECORD:
                    medicalHistoryFragment.refresh();
                    break;
            }
        }
    }

}
