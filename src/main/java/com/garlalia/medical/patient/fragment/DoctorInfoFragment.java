package com.garlalia.medical.patient.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.dialog.InputTextDialog;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 医生信息Fragment（医生端）：从getDoctorInfoById.action读取执业信息，点击一项修改后用saveDoctorInfo.action保存
public class DoctorInfoFragment extends BaseFragment
{
	private static final String[] KEYS = { "hospital", "dept", "title", "academicDegree", "educationBg", "academicAch", "deptSurvey" };
	private static final String[] LABELS = { "医院", "科室", "职称", "学历", "擅长", "学术成就", "科室简介" };
	
	@ViewInject(R.id.doctor_info_list)
	protected ListView listView;
	
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	
	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_doctor_info;
	}
	
	@Override
	public void initControl()
	{
		final String userId = MedicalApp.getInstance().getCurrentUser().getUserId();
		for (int i = 0; i < KEYS.length; i++)
		{
			Map<String, String> row = new HashMap<String, String>();
			row.put("label", LABELS[i]);
			row.put("value", "");
			rows.add(row);
		}
		adapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2, new String[]
		{ "label", "value" }, new int[]
		{ android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				new InputTextDialog(getActivity(), LABELS[position], rows.get(position).get("value"), new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						rows.get(position).put("value", (String) msg.obj);
						adapter.notifyDataSetChanged();
						Map<String, String> params = new HashMap<String, String>();
						params.put("userId", userId);
						params.put(KEYS[position], (String) msg.obj);
						NetAccess.post("saveDoctorInfo.action", params, new NetAccess.DoNothingRequestCallBack());
					}
				}).show();
			}
		});
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		NetAccess.post("getDoctorInfoById.action", params, new NetAccess.NetCallBack<Map>()
		{
			@Override
			public void onSuccess(Map map)
			{
				for (int i = 0; i < KEYS.length; i++)
				{
					Object value = map.get(KEYS[i]);
					rows.get(i).put("value", value == null ? "" : value.toString());
				}
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(HttpException error, String msg)
			{
			}
		});
	}
}
