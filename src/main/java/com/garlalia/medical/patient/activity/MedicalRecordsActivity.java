/*
 * Shows the health-record screen as a ViewPager with one MedicalRecordsFragment, given the
 * launching intent's extras as its arguments. A sliding tab strip is linked to the pager but
 * hidden, because there is only one page, and the title is set directly.
 */
package com.garlalia.medical.patient.activity;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.baisheng.ui.SlidingTabLayout;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.BaishengViewPageAdapter;
import com.garlalia.medical.patient.fragment.MedicalRecordsFragment;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MedicalRecordsActivity extends BaseActivity {

    private BaishengViewPageAdapter mainContentPageAdpater;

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
    public void initControl() {

        mainContentPageAdpater = new BaishengViewPageAdapter(getFragmentManager(), this);

        medicalHistoryFragment = new MedicalRecordsFragment();
        // The fragment receives whatever extras the caller put on the intent, or null if there
        // were none.
        medicalHistoryFragment.setArguments(getIntent().getExtras());

        mainContentPageAdpater.add("健康档案", medicalHistoryFragment);

        vpContent.setAdapter(mainContentPageAdpater);
        // Returning false leaves every touch to the pager's own handling.
        vpContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // The tab strip is linked first and then hidden, since a single page needs no tabs.
        slidingTabs.setViewPager(vpContent);
        slidingTabs.setVisibility(View.GONE);
        setTitle("健康档案");
    }
}
