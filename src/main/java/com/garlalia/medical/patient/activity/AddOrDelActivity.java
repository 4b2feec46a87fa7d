/*
 * Lets the user create and delete contact groups. Group names and member counts are read once from
 * the current user's stored group JSON into two parallel lists that back the list adapter. Each
 * add or delete is posted to the server, and only on success does the matching Runnable update the
 * lists. The adapter is then refreshed and RESULT_OK is set, so the caller knows to reload.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lovebugs.sweetalert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分组管理：新建分组(addGroup.action)、删除分组(delGroup.action)；有改动时返回 RESULT_OK，通讯录随之刷新
 */
public class AddOrDelActivity extends BaseActivity {

	@ViewInject(R.id.add_or_del_name)
	private EditText add_or_del_name;

	@ViewInject(R.id.add_or_del_list)
	private ListView add_or_del_list;

	/**
	 * Parallel to counts: index i of both lists describes the same group, so every change must
	 * touch both.
	 */
	private final List<String> groups = new ArrayList<String>();
	private final List<Integer> counts = new ArrayList<Integer>();

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.add_or_del_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.add_or_del_item_name)).setText(groups.get(position) + " (" + counts.get(position) + ")");
			// The listener captures this row's position, and a recycled view gets a new listener
			// each time it is bound.
			convertView.findViewById(R.id.add_or_del_item_del).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delGroup(groups.get(position));
				}
			});
			return convertView;
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.add_or_del;
	}

	@Override
	public void initControl() {
		try {
			// getUserIds() is expected to hold a JSON array of objects with a groupName and a
			// members array. Any parse error keeps whatever groups were read before it.
			JSONArray groupArray = new JSONArray(getGarlaliaApplication().getCurrentUser().getUserIds());
			for (int i = 0; i < groupArray.length(); i++) {
				JSONObject group = groupArray.getJSONObject(i);
				groups.add(group.getString("groupName"));
				counts.add(group.getJSONArray("members").length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		add_or_del_list.setAdapter(adapter);
	}

	/**
	 * 新建分组，由布局中“添加”按钮的 android:onClick 调用
	 */
	public void addGroup(View v) {
		final String name = add_or_del_name.getText().toString().trim();
		// Blank or whitespace-only input is rejected before any request is sent.
		if (name.length() == 0) {
			Toast.makeText(this, "请输入分组名", Toast.LENGTH_SHORT).show();
			return;
		}
		post("addGroup.action", name, new Runnable() {
			@Override
			public void run() {
				// Runs only after the server accepts, and a new group starts with zero members.
				groups.add(name);
				counts.add(0);
				add_or_del_name.setText("");
			}
		});
	}

	private void delGroup(final String name) {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("确定要删除分组" + name + "吗？")
				.setConfirmText("确定").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.setConfirmClickListener(null).dismiss();
						post("delGroup.action", name, new Runnable() {
							@Override
							public void run() {
								// The count is removed by index before the name goes, since
								// indexOf could no longer find it afterwards. indexOf returns an
								// int, so the index overload of remove is chosen rather than
								// removing an Integer value.
								counts.remove(groups.indexOf(name));
								groups.remove(name);
							}
						});
					}
				}).setCancelText("取消").show();
	}

	/**
	 * Sends groupName to the given action. On success it runs done, refreshes the list and marks
	 * the result as changed. On failure it only shows the server message and leaves the lists
	 * untouched.
	 */
	private void post(String action, String groupName, final Runnable done) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("groupName", groupName);
		NetAccess.post(action, map, new NetAccess.NetCallBack<Map>() {
			@Override
			public void onSuccess(Map map) {
				done.run();
				adapter.notifyDataSetChanged();
				setResult(RESULT_OK);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(AddOrDelActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
