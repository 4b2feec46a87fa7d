/*
 * Shows the user's doctors in an expandable list grouped by the first letter of their names, each
 * with a checkbox for the permission field. The constructor sorts each name into a letter with
 * Assort and adds the matching member JSON to a HashList, which keeps keys in order with "#" last.
 * Groups and children are read straight from its parallel key and value lists. Ticking a box
 * updates the doctor's JSON at once and posts the change, rolling the JSON back and redrawing if
 * the request fails.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据访问权限列表：我的医生按姓名拼音首字母分组，勾选表示允许该医生查看我的资料（permission "1"），
 * 勾选变化即通过saveUserDataAccess.action保存
 */
public class PermissionsAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final Assort assort = new Assort();

	/**
	 * names and members are parallel: names.get(i) decides the letter group for members.get(i).
	 */
	public PermissionsAdapter(Context context, List<String> names, List<JSONObject> members) {
		this.context = context;
		for (int i = 0; i < names.size(); i++) {
			assort.getHashList().add(assort.getFirstChar(names.get(i)), members.get(i));
		}
	}

	public Assort getAssort() {
		return assort;
	}

	@Override
	public int getGroupCount() {
		return assort.getHashList().keys.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return assort.getHashList().values.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return assort.getHashList().keys.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return assort.getHashList().values.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.permissions_group, null);
		}
		((TextView) convertView.findViewById(R.id.permissions_group_letter)).setText((String) getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.permissions_child, null);
		}
		final JSONObject doctor = (JSONObject) getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.permissions_child_name)).setText(doctor.optString("realName"));
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.permissions_child_check);
		// The box always reflects the JSON, so after a rollback notifyDataSetChanged redraws it in
		// the old state.
		check.setChecked("1".equals(doctor.optString("permission")));
		// A click listener rather than a checked-change listener, so setChecked while a recycled
		// view is being bound does not post anything.
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePermission(doctor, check.isChecked() ? "1" : "0");
			}
		});
		return convertView;
	}

	// 保存某个医生的访问权限，失败时恢复原来的权限
	private void savePermission(final JSONObject doctor, String permission) {
		// Read before the optimistic update, so a failed request can restore it.
		final String old = doctor.optString("permission");
		Map<String, String> map = new HashMap<String, String>();
		map.put("friendId", doctor.optString("userId"));
		map.put("permission", permission);
		try {
			doctor.put("permission", permission);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NetAccess.post("saveUserDataAccess.action", map, new NetAccess.NetCallBack<Object>() {
			// Nothing to do on success, because the JSON already holds the new value.
			@Override
			public void onSuccess(Object result) {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				try {
					doctor.put("permission", old);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 按拼音首字母归类：汉字取其GB2312编码所在的拼音区间，英文取大写首字母，其余归入"#"
	 */
	public static class Assort {
		private static final int[] GB_BOUNDS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8,
				0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
		/**
		 * 23 letters against 24 bounds, so bound i+1 always exists. Letter i is returned when
		 * GB_BOUNDS[i] <= code < GB_BOUNDS[i+1].
		 */
		private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";
		private final HashList hashList = new HashList();

		public HashList getHashList() {
			return hashList;
		}

		public String getFirstChar(String name) {
			if (name == null || name.trim().length() == 0) {
				return "#";
			}
			// Only the first character after trimming counts, and it is upper-cased so a leading
			// lowercase Latin letter joins its capital's group.
			String first = name.trim().substring(0, 1).toUpperCase();
			if (first.charAt(0) >= 'A' && first.charAt(0) <= 'Z') {
				return first;
			}
			try {
				byte[] b = first.getBytes("GB2312");
				// Only characters that encode to exactly two GB2312 bytes are looked up. Others,
				// and codes outside every range, fall through to "#".
				if (b.length == 2) {
					// The two bytes form a big-endian code. Masking with 0xff stops a byte's sign
					// from spreading, so bytes 0xB0 and 0xA1 give 0xB0A1 rather than a negative
					// number.
					int code = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
					for (int i = 0; i < GB_LETTERS.length(); i++) {
						if (code >= GB_BOUNDS[i] && code < GB_BOUNDS[i + 1]) {
							return GB_LETTERS.substring(i, i + 1);
						}
					}
				}
			} catch (java.io.UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return "#";
		}
	}

	/**
	 * 按字母有序的分组表，"#"排在最后
	 */
	public static class HashList {
		final List<String> keys = new ArrayList<String>();
		final List<List<JSONObject>> values = new ArrayList<List<JSONObject>>();

		public int indexOfKey(String key) {
			return keys.indexOf(key);
		}

		/**
		 * For a key not yet present, the scan stops at the first existing key that is "#" or sorts
		 * at or after the new key. With keys A, C, # adding B inserts at index 1, giving A, B, C,
		 * #. A new "#" walks past every key and goes last.
		 */
		void add(String key, JSONObject value) {
			int index = keys.indexOf(key);
			if (index == -1) {
				index = 0;
				while (index < keys.size() && ("#".equals(key) || (!"#".equals(keys.get(index)) && keys.get(index).compareTo(key) < 0))) {
					index++;
				}
				keys.add(index, key);
				// A values list is inserted at the same index, keeping keys and values aligned.
				values.add(index, new ArrayList<JSONObject>());
			}
			values.get(index).add(value);
		}
	}
}
