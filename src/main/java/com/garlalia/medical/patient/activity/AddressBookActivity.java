/*
 * Shows the signed-in user's friends as an expandable list: each group row shows a group name and
 * member count, and each child row shows a friend's name, avatar and doctor badge. The group
 * structure is a JSON string kept on the user record (getUserIds). initData rebuilds groupData and
 * childData from that string, taking each member's type and avatar from the UserFriendDao table. A
 * refetch posts getAllUserFriend.action; on success the callback stores the JSON on the user,
 * replaces the UserFriend rows and calls initData again. The search box swaps the adapter's child
 * lists for name-filtered copies.
 */
package com.garlalia.medical.patient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.garlalia.medical.patient.utils.Until;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录
 */
@SuppressLint("ResourceAsColor")
public class AddressBookActivity extends BaseActivity implements
		AbsListView.OnScrollListener {
	private EditText address_book_search;
	private ViewGroup address_book_search_layout;
	ExpandableListView address_book_list;
	private LinearLayout address_book_no;

	ExpandableAdapter expandAdapter;

	@ViewInject(R.id.friend_group_layout_line)
	private View friend_group_layout_line;

	LinearLayout linear;

	private MyFilter mFilter;

	/**
	 * groupData and childData are index-aligned: childData entry i holds the member maps of the
	 * group map at index i. The adapter holds these same list objects, so initData clears and
	 * refills them in place instead of replacing them.
	 */
	List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
	/**
	 * Receives every member JSON object that initData reads, one append per member on each load.
	 */
	private final ArrayList<JSONObject> friends = new ArrayList<JSONObject>();
	/**
	 * Position of the most recently expanded group; it stays -1 until a group is expanded.
	 */
	private int the_group_expand_position = -1;
	private int count_expand = 0;// 记录可扩展组标签伸展的个数
	/**
	 * Keys are the positions of the groups now expanded; count_expand mirrors its size after each
	 * expand or collapse.
	 */
	private final Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
	private LinearLayout title_bar_fr3 = null;// 标题栏
	private int indicatorGroupHeight;// 组指标高度

	private ImageView address_book_go_myself;

	@Override
	public int getLayoutId() {
		return R.layout.address_book;
	}

	@Override
	public int getOptionMenuId() {
		return R.menu.address_book_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.address_book_add_friend:
			goSearchFriendActivity();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void initControl() {
		address_book_search_layout = (ViewGroup) findViewById(R.id.search_layout);
		address_book_search = (EditText) findViewById(R.id.search);
		Until.initSearch((ViewGroup) findViewById(R.id.search_layout), true);
		address_book_list = (ExpandableListView) findViewById(R.id.address_book_list);
		address_book_no = (LinearLayout) findViewById(R.id.address_book_no);
		address_book_no.setVisibility(View.GONE);

		// The fetch runs only while the global flag is set, and the flag is cleared right after
		// posting. initData below first draws from the stored user record, and the callback
		// redraws once the response arrives.
		if (MedicalApp.getInstance().getGlobalStatus().AdressBookNeedRefresh) {
			MedicalApp mGarlaliaApp = (MedicalApp) getApplication();
			User user = mGarlaliaApp.getCurrentUser();
			Map<String, String> mp = new HashMap<String, String>();
			mp.put("userId", user.getUserId());
			NetAccess.post("getAllUserFriend.action", mp, mRequestCallBack);
			MedicalApp.getInstance().getGlobalStatus().AdressBookNeedRefresh = false;
		}
		initData();
		expandAdapter = new ExpandableAdapter(AddressBookActivity.this,
				groupData, childData);
		// An empty header view is added before setAdapter; it takes flat position 0, ahead of the
		// first group row.
		View v = new View(this);
		address_book_list.addHeaderView(v);
		address_book_list.setAdapter(expandAdapter);
		address_book_list.setGroupIndicator(null);
		address_book_list.setTextFilterEnabled(true);

		initView();

		registerForContextMenu(address_book_list);

		// Each edit re-filters the lists; text that becomes blank restores the full lists.
		address_book_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				expandAdapter.filterData(address_book_search.getText()
						.toString());
			}
		});

	}

	/**
	 * The response is read as a JSON array of groups, each holding a "members" array. The whole
	 * string is stored on the user unchanged, and the members are flattened into UserFriend rows.
	 * A member that fails to parse ends only its own group's loop, and the rows already collected
	 * are kept. An empty array leaves the old UserFriend rows but still stores "[]", so initData
	 * then shows the empty state. A response that is not a JSON array stores nothing and does not
	 * redraw.
	 */
	private final NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>() {

		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			JSONArray friendArry;
			try {
				User user = getGarlaliaApplication().getCurrentUser();
				friendArry = new JSONArray(response);
				user.setUserIds(friendArry.toString());

				// setUser saves the user row before initData, which reads the user back from the
				// database.
				getGarlaliaApplication().setUser(user);

				List<UserFriend> list = new ArrayList<UserFriend>();
				if (friendArry != null && friendArry.length() > 0) {
					for (int i = 0; i < friendArry.length(); i++) {
						try {
							JSONArray members = friendArry.getJSONObject(i)
									.getJSONArray("members");
							for (int j = 0; j < members.length(); j++) {
								UserFriend uf = gson.fromJson(members
										.getJSONObject(j).toString(),
										UserFriend.class);
								list.add(uf);
							}
						} catch (Exception e) {
						}
					}
					UserFriendDao userFriendDao = new UserFriendDao(
							AddressBookActivity.this);
					userFriendDao.delUserFriend();
					userFriendDao.saveUserFriend(list);
				}

				initData();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(AddressBookActivity.this, msg, Toast.LENGTH_SHORT)
					.show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every screen this activity starts uses request code 1001: search, group management and
		// the friend profiles. A RESULT_OK return from any of them refetches the friend list.
		if (requestCode == 1001 && RESULT_OK == resultCode) {
			MedicalApp mGarlaliaApp = (MedicalApp) getApplication();
			User user = mGarlaliaApp.getCurrentUser();
			Map<String, String> mp = new HashMap<String, String>();
			mp.put("userId", user.getUserId());
			NetAccess.post("getAllUserFriend.action", mp, mRequestCallBack);
		} else {
			Log.e("aaaaaaaaaaa", "bbbbbbbbbb2222b");
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Map<String, String> curGroupMap;
		List<Map<String, String>> children;
		Map<String, String> curChildMap;
		JSONObject group, member;
		JSONArray groupArray = null, members;
		MedicalApp mGarlaliaApp = (MedicalApp) getApplication();
		User user = mGarlaliaApp.getCurrentUser();
		UserDao dao = new UserDao(this);
		try {
			user = dao.getUserInfo();
		} catch (DbException e) {
			e.printStackTrace();
		}

		groupData.clear();
		childData.clear();
		try {
			groupArray = new JSONArray(user.getUserIds());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (groupArray == null) {
			return;
		}
		// The group map and the child list are added together, so the two lists stay aligned even
		// when a later step in that group throws. group_number is the length of the JSON members
		// array, and it is set before any member is read.
		for (int i = 0; i < groupArray.length(); i++) {
			try {
				group = groupArray.getJSONObject(i);
				members = group.getJSONArray("members");
				curGroupMap = new HashMap<String, String>();
				groupData.add(curGroupMap);
				children = new ArrayList<Map<String, String>>();
				childData.add(children);
				curGroupMap.put("group_text", group.getString("groupName"));
				curGroupMap.put("group_number", members != null ? String
						.valueOf(members.length()) : "0");
				for (int j = 0; j < members.length(); j++) {
					member = members.getJSONObject(j);
					curChildMap = new HashMap<String, String>();
					// The name comes from the JSON member, while the type and avatar come from the
					// UserFriend row with the same userId. Type "1" opens the doctor profile and
					// type "0" opens the patient profile, as the click handler shows.
					UserFriendDao userFriendDao = new UserFriendDao(this);
					UserFriend uf = userFriendDao.getUserFriendById(member
							.getString("userId"));

					@SuppressWarnings("unused")
					boolean isUserFriendDoctor = false;
					if (uf.getUserType().equals("1"))
						isUserFriendDoctor = true;
					curChildMap.put("realName", member.getString("realName"));
					curChildMap.put("userId", member.getString("userId"));
					curChildMap.put("headHttpUrl", uf.getHead());

					curChildMap.put("userType", uf.getUserType());
					children.add(curChildMap);
					friends.add(member);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The adapter is notified after every group, whether or not the group parsed. On
				// the first call, from initControl, the adapter is still null.
				if (expandAdapter != null) {
					expandAdapter.notifyDataSetChanged();
				}
			}
		}

		// A search in progress is filtered again over the reloaded lists.
		if (expandAdapter != null && address_book_search.getText().length() > 0) {
			expandAdapter.filterData(address_book_search.getText().toString());
		}

		// With zero groups, the search bar and the list are hidden and the placeholder is shown.
		if (groupArray.length() == 0) {
			address_book_search_layout.setVisibility(View.GONE);
			address_book_list.setVisibility(View.GONE);
			address_book_no.setVisibility(View.VISIBLE);

		} else {
			address_book_search_layout.setVisibility(View.VISIBLE);
			address_book_list.setVisibility(View.VISIBLE);
			address_book_no.setVisibility(View.GONE);
		}

	}

	/**
	 * The expand and collapse listeners track open groups in ids by position. Collapsing also
	 * selects the collapsed group, so the list moves back to its header.
	 */
	public void initView() {

		address_book_list
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {

						the_group_expand_position = groupPosition;

						ids.put(groupPosition, groupPosition);
						count_expand = ids.size();
					}
				});

		address_book_list
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

					@Override
					public void onGroupCollapse(int groupPosition) {

						ids.remove(groupPosition);
						address_book_list.setSelectedGroup(groupPosition);
						count_expand = ids.size();
					}
				});

		address_book_list.setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Finds the flat row under the list's top-left corner. Converting that row to a packed
		// position shows whether it is a group row (its child part is INVALID_POSITION). For a
		// group row, its height is stored; for example, a 60px header sets indicatorGroupHeight to
		// 60. getChildAt counts only attached rows, which is why the first visible position is
		// subtracted.
		int npos = view.pointToPosition(0, 0);
		if (npos == AdapterView.INVALID_POSITION) {
			return;
		}

		// item position
		long pos = address_book_list.getExpandableListPosition(npos);
		// item child position
		int nChildPos = ExpandableListView.getPackedPositionChild(pos);
		// item group position
		int nGroupPos = ExpandableListView.getPackedPositionGroup(pos);

		if (nChildPos == AdapterView.INVALID_POSITION) {
			View groupView = address_book_list.getChildAt(npos
					- address_book_list.getFirstVisiblePosition());
			indicatorGroupHeight = groupView.getHeight();
		}

		if (indicatorGroupHeight == 0) {
			return;
		}

		if (the_group_expand_position == -1) {
		}

	}

	private int getHeight() {
		int showHeight = indicatorGroupHeight;
		int nEndPos = address_book_list.pointToPosition(0,
				indicatorGroupHeight);

		if (nEndPos != AdapterView.INVALID_POSITION) {
			long pos = address_book_list.getExpandableListPosition(nEndPos);
			int groupPos = ExpandableListView.getPackedPositionGroup(pos);

			if (groupPos != the_group_expand_position) {
				View viewNext = address_book_list.getChildAt(nEndPos
						- address_book_list.getFirstVisiblePosition());
				showHeight = viewNext.getTop();
			}
		}

		return showHeight;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		// Only long-presses on group rows add items, so child rows get an empty menu.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			menu.setHeaderTitle("请选择");
			menu.add(0, 1, 0, "分组管理");

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item 1 is the group-management entry added above. It opens AddOrDelActivity with code
		// 1001, so an OK result refetches the list.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		// 根据类型来判断当前长按的是哪个列表项
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			switch (item.getItemId()) {

			case 1:
				startActivityForResult(new Intent(AddressBookActivity.this,
						AddOrDelActivity.class), 1001);
				return true;

			}
		}

		return false;
	}

	/**
	 * Takes groups from groupData and children from adapterChildData. adapterChildData is either
	 * childData itself or a filtered copy with one list per group, so group indices match in both
	 * cases.
	 */
	public class ExpandableAdapter extends BaseExpandableListAdapter {
		private final List<Map<String, String>> adapterGroupData;
		private List<List<Map<String, String>>> adapterChildData;
		private int mHideGroupPos = -1;
		AddressBookActivity exlistview;

		/**
		 * 构造函数
		 * 
		 * @param group
		 *            组数据
		 * @param child
		 *            子数据
		 */
		public ExpandableAdapter(AddressBookActivity address_Book,
				List<Map<String, String>> group,
				List<List<Map<String, String>>> child) {
			exlistview = address_Book;
			adapterGroupData = group;
			adapterChildData = child;

		}

		public Object getChild(int groupPosition, int childPosition) {
			return adapterChildData.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return adapterChildData.get(groupPosition).size();
		}

		public class Holder {
			private TextView title;
			private ImageView child_image;
			private ImageView fram_docter;
		}

		/**
		 * Child rows reuse a Holder stored as the view tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				LayoutInflater inflater = (LayoutInflater) AddressBookActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.friend_child_layout,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.child_text);
				holder.child_image = (ImageView) convertView
						.findViewById(R.id.child_image);
				linear = (LinearLayout) convertView
						.findViewById(R.id.childlayout);
				holder.fram_docter = (ImageView) convertView
						.findViewById(R.id.fram_docter);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.title.setText(adapterChildData.get(groupPosition)
					.get(childPosition).get("realName").toString());

			final String id = adapterChildData.get(groupPosition)
					.get(childPosition).get("userId");
			final String headHttpUrl = adapterChildData.get(groupPosition)
					.get(childPosition).get("headHttpUrl");
			final String userType = adapterChildData.get(groupPosition)
					.get(childPosition).get("userType");

			LinearLayout linear = (LinearLayout) convertView
					.findViewById(R.id.childlayout);
			// The click looks up the UserFriend row again at click time and opens the patient or
			// doctor profile by its type. Any other type opens nothing.
			linear.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					switch (v.getId()) {

					case R.id.childlayout:
						UserFriendDao userFriendDao = new UserFriendDao(
								AddressBookActivity.this);
						UserFriend uf = userFriendDao.getUserFriendById(id);
						if (uf.getUserType().equals("0")) {
							Intent intent = new Intent(AddressBookActivity.this,
									PersonalDataPatActivity.class);
							intent.putExtra("id", id);
							startActivityForResult(intent, 1001);
						}
						if (uf.getUserType().equals("1")) {
							Intent intent = new Intent(AddressBookActivity.this,
									PersonalDataDocActivity.class);
							intent.putExtra("id", id);
							startActivityForResult(intent, 1001);
						}
						break;

					}

				}
			});
			try {
				// Type "1" shows the doctor badge and type "0" hides it. A non-empty avatar URL is
				// loaded asynchronously; otherwise SysUtils sets an image from the friend's
				// realName.
				if (userType.equals("0")) {
					holder.fram_docter.setVisibility(View.GONE);

				} else if (userType.equals("1")) {
					holder.fram_docter.setVisibility(View.VISIBLE);
				}

				if (headHttpUrl != null && !headHttpUrl.equals("")) {
					BitmapHelper.setAsyncBitmap(AddressBookActivity.this,
							holder.child_image, headHttpUrl);
				} else {
					SysUtils.setImageByLastName(adapterChildData.get(
							groupPosition).get(childPosition).get("realName")
							.toString(), holder.child_image);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public Object getGroup(int groupPosition) {
			return adapterGroupData.get(groupPosition).get("group_text")
					.toString();
		}

		/**
		 * Counts the current children, so while a filter is active the group header shows the
		 * number of matches rather than group_number.
		 */
		public Object getCount(int groupPosition) {

			return adapterChildData.get(groupPosition).size();
		}

		public int getGroupCount() {
			return adapterGroupData.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * The arrow icon is btn_browser2 when the group is expanded and btn_browser when it is
		 * collapsed.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) AddressBookActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.friend_group_layout,
						null);

			}
			TextView title = (TextView) convertView
					.findViewById(R.id.content_001);
			title.setText(getGroup(groupPosition).toString());
			TextView count = (TextView) convertView
					.findViewById(R.id.content_002);
			count.setText(getCount(groupPosition).toString());
			ImageView image = (ImageView) convertView
					.findViewById(R.id.tubiao);
			if (isExpanded) {
				image.setImageResource(R.drawable.btn_browser2);
			} else {
				image.setImageResource(R.drawable.btn_browser);
			}
			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child taps are handled by each row's own click listener, not through the list's
			// child selection.
			return false;
		}

		public void hideGroup(int groupPos) {
			mHideGroupPos = groupPos;
		}

		/**
		 * A null or all-whitespace query restores childData; any other query builds a filtered
		 * copy. Every group is then expanded so the matches show.
		 */
		public void filterData(String query) {
			if (query == null || query.trim().equals("")) {
				adapterChildData = childData;
			} else {
				adapterChildData = filterFriendsByName(query);
			}
			notifyDataSetChanged();
			for (int i = 0; i < adapterGroupData.size(); i++) {
				address_book_list.expandGroup(i);
			}
		}
	}

	/**
	 * 前往搜索好友界面
	 */
	public void goSearchFriendActivity() {
		Intent intent = new Intent(AddressBookActivity.this,
				SearchFriendActivity.class);
		startActivityForResult(intent, 1001);
	}

	/**
	 * 根据名字查找好友
	 * 
	 * @param name
	 * @return
	 */
	private List<List<Map<String, String>>> filterFriendsByName(
			CharSequence name) {
		List<List<Map<String, String>>> result = new ArrayList<List<Map<String, String>>>();
		for (List<Map<String, String>> members : childData) {
			List<Map<String, String>> childResult = new ArrayList<Map<String, String>>();

			for (Map<String, String> member : members) {
				if (member.get("realName").contains(name)) {
					childResult.add(member);
				}
			}
			result.add(childResult);
		}
		return result;
	}

	private class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

		}
	}

	@Override
	public void finish() {
		setResult(RESULT_CANCELED);
		super.finish();
		DeviceLayer.getInstance().hideKeyboard(this.address_book_search);
	}

	/**
	 * Hides the soft keyboard before the activity pauses.
	 */
	@Override
	public void onPause() {

		DeviceLayer.getInstance().hideKeyboard(this.address_book_search);
		super.onPause();
	}

	private final int result = RESULT_CANCELED;
}
