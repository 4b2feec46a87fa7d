/*
 * Shows personal information in a pager whose pages depend on the app's package name. The
 * personal-info page is always added. When the package name matches the doctor package (ignoring
 * case), a doctor-info page is also added and the tab strip is bound to the pager; otherwise the
 * tab strip is hidden and the title names the page. finish always reports RESULT_OK to the caller.
 */
package com.garlalia.medical.patient.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.baisheng.ui.SlidingTabLayout;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.BaishengViewPageAdapter;
import com.garlalia.medical.patient.fragment.DoctorInfoFragment;
import com.garlalia.medical.patient.fragment.PersonInfoFragment;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 个人信息
 */
public class PersonInfoActivity extends BaseActivity {

    @ViewInject(R.id.activity_person_info_viewpager)
    protected ViewPager content;
    @ViewInject(R.id.activity_person_info_tab)
    protected SlidingTabLayout tab;


    @Override
    public int getLayoutId() {
        return R.layout.activity_person_info;
    }

    @Override
    public void initControl() {
        // 适配器
        BaishengViewPageAdapter adapter = new BaishengViewPageAdapter(
                getFragmentManager(), this);
        // The adapter is attached before any page is added, so each add is followed by
        // notifyDataSetChanged to make the pager pick up the new page count.
        content.setAdapter(adapter);
        // 个人信息
        adapter.add(getString(R.string.person_info),
                PersonInfoFragment.class);
        adapter.notifyDataSetChanged();
        // 实现标签页的滑动效果
        if (getPackageName().equalsIgnoreCase("com.garlalia.medical.doctor")) {
            // 医生
            adapter.add(getString(R.string.doctor_info),
                    DoctorInfoFragment.class);
            adapter.notifyDataSetChanged();
            // The tab strip is bound only after both pages exist, so it shows both titles.
            tab.setViewPager(content);
            setTitle("");
        } else {
            // 患者
            tab.setVisibility(View.GONE);
            setTitle(R.string.person_info);
        }
    }

    @Override
    public void finish() {
        // Setting the result inside finish means back presses and programmatic closes both report
        // RESULT_OK.
        setResult(RESULT_OK);
        super.finish();
    }
}
