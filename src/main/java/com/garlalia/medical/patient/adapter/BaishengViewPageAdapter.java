/*
 * Drives a ViewPager with framework fragments, keeping titles, prebuilt fragments, fragment
 * classes and arguments in four parallel lists filled by add. instantiateItem and destroyItem only
 * queue attach, add and detach on one shared transaction, which finishUpdate commits and runs at
 * once. setPrimaryItem moves the menu and user-visible flags to the current page. Fragments are
 * tagged by container id and position, so one already in the FragmentManager is reattached instead
 * of being built again.
 */
package com.garlalia.medical.patient.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager 的页面适配器：页面是 android.app.Fragment（由 getFragmentManager() 管理），
 * 标题供 SlidingTabLayout 显示。按类添加的页面在第一次显示时才创建。
 */
public class BaishengViewPageAdapter extends PagerAdapter {

    private final FragmentManager fm;
    private final Context context;
    private final List<String> titles = new ArrayList<String>();
    /**
     * Index i of titles, fragments, classes and args describes page i. For a page added by class,
     * fragments holds null until the page is first created.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<Class<? extends Fragment>> classes = new ArrayList<Class<? extends Fragment>>();
    private final List<Bundle> args = new ArrayList<Bundle>();
    /**
     * Opened lazily by the first instantiate or destroy call in an update pass and closed in
     * finishUpdate.
     */
    private FragmentTransaction transaction;
    private Fragment primary;

    public BaishengViewPageAdapter(FragmentManager fm, Context context) {
        this.fm = fm;
        this.context = context;
    }

    public void add(String title, Fragment fragment) {
        add(title, fragment, null, null);
    }

    public void add(String title, Class<? extends Fragment> cls) {
        add(title, null, cls, null);
    }

    public void add(String title, Class<? extends Fragment> cls, Bundle bundle) {
        add(title, null, cls, bundle);
    }

    private void add(String title, Fragment fragment, Class<? extends Fragment> cls, Bundle bundle) {
        titles.add(title);
        fragments.add(fragment);
        classes.add(cls);
        args.add(bundle);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fm.beginTransaction();
        }
        // Position-based tag: page 2 in a container with id 7 becomes android:switcher:7:2, so
        // positions must stay stable for reattachment to find the right fragment.
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            if (fragments.get(position) == null) {
                // Built from the page's class and Bundle, then cached in fragments so later adds
                // reuse the same instance.
                fragments.set(position, Fragment.instantiate(context, classes.get(position).getName(), args.get(position)));
            }
            fragment = fragments.get(position);
            transaction.add(container.getId(), fragment, tag);
        }
        // New or reattached pages start hidden, and only setPrimaryItem turns the flags on.
        if (fragment != primary) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fm.beginTransaction();
        }
        // Detaching keeps the fragment in the manager under its tag, so the next instantiateItem
        // can attach it again.
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
                primary.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs the committed transaction immediately, so the fragments' views exist before the
            // pager checks isViewFromObject.
            fm.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
