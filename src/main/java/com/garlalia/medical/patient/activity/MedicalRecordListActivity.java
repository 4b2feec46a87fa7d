/*
 * Shows a toolbar screen whose ViewPager holds a single MedicalRecordListFragment, plus an options
 * menu. Choosing the new-record menu item asks the fragment to create a record, and the event is
 * still passed to the base class.
 */
package com.garlalia.medical.patient.activity;

import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.BaishengViewPageAdapter;
import com.garlalia.medical.patient.fragment.MedicalRecordListFragment;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MedicalRecordListActivity extends BaseActivity {
    private BaishengViewPageAdapter mainContentPageAdpater;
    private MedicalRecordListFragment medicalListFragment;
    @ViewInject(R.id.content)
    protected ViewPager vpContent;

    @Override
    public int getLayoutId() {
        return R.layout.toolbar_viewpager_layout;
    }

    @Override
    public int getOptionMenuId() {
        return R.menu.medical_list_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.medical_list_new_medical) {
            // Handled by the fragment, which owns the list; the base class still sees the item
            // afterwards.
            medicalListFragment.newMedicalRecord();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initControl() {
        medicalListFragment = new MedicalRecordListFragment();
        mainContentPageAdpater = new BaishengViewPageAdapter(getFragmentManager(), this);
        // An empty title, since the pager holds only this one page.
        mainContentPageAdpater.add("", medicalListFragment);
        vpContent.setAdapter(mainContentPageAdpater);
    }
}
