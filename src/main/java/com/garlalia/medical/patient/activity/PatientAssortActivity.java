/*
 * Flattens every group's members from the current user's stored group JSON into a picker list of
 * those with userType "0". It returns the tapped entry's userId to the caller under
 * PATIENT_ASSORT_RESULT.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garlalia.medical.patient.R;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择患者：列出好友分组里userType为"0"的患者，点击后以"PATIENT_ASSORT_RESULT"返回其userId
 */
public class PatientAssortActivity extends BaseActivity {

	@ViewInject(R.id.patient_assort_list)
	private ListView listView;

	/**
	 * Parallel to the names shown by the adapter: tapping position i returns ids.get(i).
	 */
	private final List<String> ids = new ArrayList<String>();

	@Override
	public int getLayoutId() {
		return R.layout.patient_assort;
	}

	@Override
	public void initControl() {
		List<String> names = new ArrayList<String>();
		try {
			JSONArray groups = new JSONArray(getGarlaliaApplication().getCurrentUser().getUserIds());
			for (int i = 0; i < groups.length(); i++) {
				JSONArray members = groups.getJSONObject(i).getJSONArray("members");
				for (int j = 0; j < members.length(); j++) {
					JSONObject member = members.getJSONObject(j);
					// Members without userType "0" are skipped, and a patient who appears in
					// several groups is listed once per group.
					if ("0".equals(member.optString("userType"))) {
						ids.add(member.getString("userId"));
						names.add(member.optString("realName"));
					}
				}
			}
		} catch (JSONException e) {
			// A parse error stops the scan, but entries collected before it are still shown.
			e.printStackTrace();
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("PATIENT_ASSORT_RESULT", ids.get(position)));
				finish();
			}
		});
	}
}
