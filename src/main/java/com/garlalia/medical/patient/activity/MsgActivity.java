/*
 * Shows a MessageFragment inside a ViewPager from the nulls layout, using the shared page adapter.
 */
package com.garlalia.medical.patient.activity;

import android.support.v4.view.ViewPager;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.BaishengViewPageAdapter;
import com.garlalia.medical.patient.fragment.MessageFragment;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MsgActivity extends BaseActivity {

    private BaishengViewPageAdapter mainContentPageAdpater;

    @ViewInject(R.id.nulls_view)
    protected ViewPager vpContent;

    @Override
    public int getLayoutId() {
        return R.layout.nulls;
    }

    @Override
    public void initControl() {

        mainContentPageAdpater = new BaishengViewPageAdapter(getFragmentManager(), this);
        // MessageFragment is registered by its class rather than by an instance, unlike the other
        // screens, which pass a fragment object.
        mainContentPageAdpater.add("", MessageFragment.class);
        vpContent.setAdapter(mainContentPageAdpater);
    }
}
