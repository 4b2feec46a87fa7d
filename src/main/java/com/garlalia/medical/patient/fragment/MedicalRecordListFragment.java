package com.garlalia.medical.patient.fragment;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.NewHealthRecordsActivity;
import com.garlalia.medical.patient.adapter.MedicalListAdapter;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 就诊档案列表：按医生姓名搜索，点击打开病历
 */
public class MedicalRecordListFragment extends BaseFragment {

	@ViewInject(R.id.medical_record_list_search)
	private EditText search;
	@ViewInject(R.id.medical_record_list_view)
	private ListView listView;
	@ViewInject(R.id.medical_record_list_empty)
	private TextView empty;

	private final List<UserRecords> records = new ArrayList<UserRecords>();
	private MedicalListAdapter adapter;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_medical_record_list;
	}

	@Override
	public void initControl() {
		adapter = new MedicalListAdapter(getActivity(), records);
		listView.setAdapter(adapter);
		listView.setEmptyView(empty);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.filteData(s.toString());
			}
		});
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", MedicalApp.getInstance().getCurrentUser().getUserId());
		NetAccess.post(Dict.TRS_CODE.FIND_USER_RECORDS, map, recordsCallBack);
	}

	// 病历列表：body为{"List":[...]}，没有病历时"List"是字符串
	private final NetAccess.NetCallBack<String> recordsCallBack = new NetAccess.NetCallBack<String>() {
		@Override
		public void onSuccess(String body) {
			records.clear();
			try {
				Object list = new JSONObject(body).opt("List");
				if (list instanceof JSONArray) {
					records.addAll(Arrays.asList(new Gson().fromJson(list.toString(), UserRecords[].class)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.filteData(search.getText().toString());
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	};

	public void hideKeyboard() {
		DeviceLayer.getInstance().hideKeyboard(search);
	}

	public void newMedicalRecord() {
		startActivity(new Intent(getActivity(), NewHealthRecordsActivity.class));
	}
}
