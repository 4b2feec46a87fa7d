package com.garlalia.medical.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;

/**
 * 类名称：BaseFragment
 * 与BaseActivity相同的约定：子类给出布局id，注入控件后执行initControl。
 */
public abstract class BaseFragment extends Fragment {

	public abstract int getLayoutId();

	public abstract void initControl();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		ViewUtils.inject(this, view);
		initControl();
		return view;
	}

	/** 数字角标：显示 count，为 "0" 时隐藏 */
	protected static void badge(TextView view, String count) {
		view.setText(count);
		view.setVisibility("0".equals(count) ? View.GONE : View.VISIBLE);
	}

	/** 布局中这些入口的点击都交给 listener */
	protected static void setOnClickListener(View view, View.OnClickListener listener, int... ids) {
		for (int id : ids) {
			view.findViewById(id).setOnClickListener(listener);
		}
	}
}
