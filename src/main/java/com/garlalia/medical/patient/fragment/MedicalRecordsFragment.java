/*
 * Shows one user's medical records in two linked views: a row of date chips filled from the
 * server's list of record dates, and an expandable list whose groups are the records created on
 * the selected date. initControl reads the UserRecords argument and calls loadDate; its callback
 * picks the first date of the reversed list and calls loadRecords. The loadRecords callback
 * rebuilds groupData and childData, which the expandable adapter holds by reference. Tapping a
 * chip sets currentSelectDate and calls loadRecords again. Each record's child row shows report,
 * diagnosis and suggestion text, a photo grid that opens a full-screen viewer, and a comment list
 * that a dialog posts new comments to, while onScroll positions a floating group header over the
 * list.
 */
package com.garlalia.medical.patient.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.ViewPagerImageActivity;
import com.garlalia.medical.patient.adapter.CommentAdapter;
import com.garlalia.medical.patient.bean.Comment;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.dialog.InputTextDialog;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.MyGridView;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so onScroll can keep the floating group header in step with the top
 * of the expandable list; both adapters are inner classes that read and write this fragment's
 * fields, such as currentSelectDate, groupData and childData.
 */
public class MedicalRecordsFragment extends BaseFragment implements
		AbsListView.OnScrollListener {

	@Override
	public int getLayoutId() {
		return R.layout.medical_record;
	}
	/**
	 * Not an AdapterView: MedicalDateListAdapter.fill adds one inflated chip per date directly
	 * into this layout.
	 */
	@ViewInject(R.id.medical_horizontalListView)
	protected LinearLayout medicalDateListview;
	@ViewInject(R.id.medical_records_list)
	private ExpandableListView medicalListView;

	/**
	 * Shared with MedicalListAdapter by reference: medicalListCallBack clears and refills these
	 * lists in place and then calls notifyDataSetChanged, so they must not be swapped for new list
	 * objects. groupData.get(i) pairs with childData.get(i).
	 */
	List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();

	private MedicalDateListAdapter medicalDateListAdapter;
	private MedicalListAdapter medicalListAdapter;
	private String userId;
	private String doctorId;
	private UserRecords userRecord;

	/**
	 * the_group_expand_position stays -1 until onScroll tracks a group, and count_expand decides
	 * whether onScroll may show the floating header; view_flotage, group_content and group_time
	 * form that header and must be set before scroll callbacks arrive.
	 */
	private int the_group_expand_position = -1;
	private int count_expand = 0;
	private LinearLayout view_flotage = null;
	private TextView group_content = null;
	private TextView group_time = null;
	/**
	 * Pixel height of the group row last seen at the list's top; onScroll and getHeight use it as
	 * the floating header's height, and 0 makes onScroll return early.
	 */
	private int indicatorGroupHeight;

	/**
	 * Set to the first date by dateListCallBack and to the tapped date by the chip listener;
	 * MedicalDateListAdapter.getView compares each chip's date with it to decide the highlight.
	 */
	protected String currentSelectDate = null;

	@Override
	public void initControl() {
		// Without arguments nothing is set up and no request is sent; with arguments but no
		// USER_RECORD a toast is shown and both adapters stay null.
		Bundle bundle = getArguments();
		if (bundle != null) {
			userRecord = (UserRecords) bundle.getSerializable("USER_RECORD");
			if (userRecord == null) {
				Toast.makeText(getActivity(), "用户信息获取失败", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			userId = SysUtils.subStr(userRecord.getUserId());
			doctorId = SysUtils.subStr(userRecord.getDoctorId());

			medicalDateListAdapter = new MedicalDateListAdapter(getActivity());
			medicalListAdapter = new MedicalListAdapter(getActivity(),
					groupData, childData);
			// An empty header view is added before the adapter is set, so it sits at flat position
			// 0 ahead of every group.
			View v = new View(getActivity());
			medicalListView.addHeaderView(v);
			medicalListView.setAdapter(medicalListAdapter);
			// The default arrow is switched off; getGroupView sets its own expanded or collapsed
			// icon.
			medicalListView.setGroupIndicator(null);
			medicalListView.setTextFilterEnabled(true);

			// Records are requested only once the dates arrive, from dateListCallBack.
			loadDate();
		}
	}

	/**
	 * Uses the date list in reversed order for both the chips and the default choice: for dates A,
	 * B, C received, chips show C, B, A and C is loaded. An empty list clears the chips and loads
	 * nothing, so the previous date's groups stay on screen.
	 */
	private NetAccess.NetCallBack<Map> dateListCallBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			@SuppressWarnings("unchecked")
			ArrayList<HashMap> mlist = (ArrayList<HashMap>) map.get("List");
			Collections.reverse(mlist);
			medicalDateListAdapter.data.clear();
			for (int i = 0; i < mlist.size(); i++) {
				medicalDateListAdapter.data
						.add(mlist.get(i).get("cdate").toString());
			}
			if (mlist.size() > 0) {
				currentSelectDate = mlist.get(0).get("cdate").toString();
				loadRecords(currentSelectDate);
			}
			// fill runs after currentSelectDate is set, so the matching chip is drawn highlighted.
			medicalDateListAdapter.fill(medicalDateListview);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Turns the records for one date into groups: each record becomes one group with exactly one
	 * child map holding its text fields, its raw photo and comment values, and a CommentAdapter
	 * built here, so comment state lives in childData rather than in recycled views.
	 */
	private NetAccess.NetCallBack<Map> medicalListCallBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			// A String under "List" means no records: the previous date's groups are cleared.
			@SuppressWarnings("unchecked")
			ArrayList<HashMap> mlist = map.get("List") instanceof String ? new ArrayList<HashMap>()
					: (ArrayList<HashMap>) map.get("List");
			groupData.clear();
			childData.clear();
			int i = 0;
			// Integer keys 1 to 11; the int counter is boxed to Integer on lookup, so the keys
			// match.
			Map numerals = new HashMap();
			numerals.put(1, "一");
			numerals.put(2, "二");
			numerals.put(3, "三");
			numerals.put(4, "四");
			numerals.put(5, "五");
			numerals.put(6, "六");
			numerals.put(7, "七");
			numerals.put(8, "八");
			numerals.put(9, "九");
			numerals.put(10, "十");
			numerals.put(11, "十一");
			// Groups are numbered from 1 in response order through numerals, so the third record is
			// labelled with "三".
			for (HashMap m : mlist) {
				Map<String, String> curGroupMap = new HashMap<String, String>();
				groupData.add(curGroupMap);
				i++;
				// The label prefix depends on the running app's package name: the patient package
				// gets one prefix, the doctor package another, and any other package leaves
				// "group_text" unset.
				if (getActivity().getPackageName().equals(
						"com.garlalia.medical.patient")) {
					curGroupMap.put("group_text", "档案" + numerals.get(i));
				} else if (getActivity().getPackageName().equals(
						"com.garlalia.medical.doctor")) {
					curGroupMap.put("group_text", "病历" + numerals.get(i));
				}
				// Stored as received; getGroupView slices it by character position.
				curGroupMap.put("group_time", m.get("createDate").toString());

				List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
				Map<String, Object> curChildMap = new HashMap<String, Object>();
				curChildMap.put("seqId", m.get("seqId").toString());
				curChildMap.put("report", m.get("report").toString());
				curChildMap.put("diagnosis", m.get("diagnosis").toString());
				curChildMap.put("suggestion", m.get("suggestion").toString());
				// photo is treated as a list of URL strings only when it is an ArrayList.
				curChildMap.put("photo", m.get("photo"));
				curChildMap.put("comment", m.get("comment"));
				CommentAdapter commentAdapter = new CommentAdapter(
						getActivity());
				// A String under "comment" means no comments, so the adapter gets an empty string
				// through an overload that declares ParseException and JSONException; any other
				// value is cast to a list of comment maps.
				if (m.get("comment") instanceof String) {
					try {
						commentAdapter.setComments("");
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> commentList = (List<Map<String, Object>>) m
							.get("comment");
					commentAdapter.setComments(commentList);
				}
				curChildMap.put("commentAdapter", commentAdapter);
				children.add(curChildMap);
				childData.add(children);
			}
			// Runs after both lists are refilled so the list reads the new sizes; a lone record is
			// expanded, while loadRecords has already collapsed every group, so nothing else
			// starts open.
			medicalListAdapter.notifyDataSetChanged();
			if (groupData.size() == 1) {
				medicalListView.expandGroup(0);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Keeps the group and child lists it is given without copying, so the fragment's in-place
	 * updates appear after notifyDataSetChanged; child rows are recycled through Holder, while
	 * group rows are refilled from their map on each bind.
	 */
	public class MedicalListAdapter extends BaseExpandableListAdapter {

		Activity exlistview;
		private final List<Map<String, String>> adapterGroupData;
		private List<List<Map<String, Object>>> adapterChildData;
		private LayoutInflater inflater;

		// 隐藏的group
		private int mHideGroupPos = -1;

		public MedicalListAdapter(Activity context,
				List<Map<String, String>> group,
				List<List<Map<String, Object>>> child) {
			exlistview = context;
			adapterGroupData = group;
			adapterChildData = child;
			inflater = LayoutInflater.from(context);
		}

		/** 获取指定位置的子数据 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return adapterChildData.get(groupPosition).get(childPosition);
		}

		/** 获取子数据id */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/** 获取子数据个数 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return adapterChildData.get(groupPosition).size();
		}

		/** 获取子数据对应的View */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// The map built in medicalListCallBack for this record.
			final Map<String, Object> data = ((Map<String, Object>) getChild(
					groupPosition, childPosition));
			Holder holder;
			// New rows are inflated and injected once; recycled rows reuse the Holder from the
			// tag, so every field set below must be reset for each record.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.medical_records_child,
						null);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// A section is shown only for non-empty text; empty text hides the section and leaves
			// the previous record's text in the hidden view.
			if (!data.get("report").toString().isEmpty()) {
				holder.bq.setText(data.get("report").toString());
				holder.dian1.setVisibility(View.VISIBLE);
			} else {
				holder.dian1.setVisibility(View.GONE);
			}
			if (!data.get("diagnosis").toString().isEmpty()) {
				holder.zd.setText(data.get("diagnosis").toString());
				holder.dian2.setVisibility(View.VISIBLE);
			} else {
				holder.dian2.setVisibility(View.GONE);
			}
			if (!data.get("suggestion").toString().isEmpty()) {
				holder.jy.setText(data.get("suggestion").toString());
				holder.dian3.setVisibility(View.VISIBLE);
			} else {
				holder.dian3.setVisibility(View.GONE);
			}

			// A fresh GridViewAdapter is attached on every bind, so a recycled row does not keep
			// the previous record's photos; a non-list photo value leaves the grid empty.
			MyGridView photo = (MyGridView) convertView
					.findViewById(R.id.medical_record_child_noScrollgridview);
			final GridViewAdapter gridViewAdapter = new GridViewAdapter(
					getActivity());
			photo.setAdapter(gridViewAdapter);
			if (data.get("photo") instanceof ArrayList) {
				gridViewAdapter.photo = (ArrayList<String>) data.get("photo");
				// Three columns; a tap copies the URLs into an array and opens
				// ViewPagerImageActivity at the tapped index, so tapping the second of four photos
				// sends INDEX 1 with all four URLs.
				photo.setNumColumns(3);
				photo.setGravity(Gravity.CENTER);
				photo.setHorizontalSpacing(1);
				photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String[] images = new String[gridViewAdapter.photo
								.size()];
						for (int i = 0; i < gridViewAdapter.photo.size(); i++) {
							images[i] = gridViewAdapter.photo.get(i);
						}
						Intent intent = new Intent(getActivity(),
								ViewPagerImageActivity.class);
						intent.putExtra("INDEX", position);
						intent.putExtra("IMAGES_URLS", images);
						startActivity(intent);
					}
				});
			}
			// seqId names the record a new comment is saved under; the listener below is replaced
			// on each bind, so it matches the record currently shown.
			final String seqId = SysUtils.subStr(data.get("seqId"));

			final Holder holder1 = holder;
			holder.fbpl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// UpdateHandler expects the entered text as a String in msg.obj.
					new InputTextDialog(getActivity(),
							getString(R.string.comments), "",
							new UpdateHandler(seqId, holder1)).show();
				}
			});
			// The comment list is drawn from the record's own CommentAdapter into this row's
			// container.
			CommentAdapter adapter = (CommentAdapter) data.get("commentAdapter");
			adapter.fillList(holder.comment);
			// UpdateHandler keeps the record this holder shows when the dialog opens.
			holder.data = data;
			return convertView;
		}

		/**
		 * Saves one comment and appends it locally on success. seqId, the holder and the holder's
		 * record map are captured when the button is tapped, so a reply that arrives after the row
		 * was recycled still reaches that record's CommentAdapter.
		 */
		private class UpdateHandler extends Handler {

			private String seqId;
			private Holder holder;
			private final Map<String, Object> data;

			public UpdateHandler(String seqId, Holder holder) {
				this.seqId = seqId;
				this.holder = holder;
				this.data = holder.data;
			}

			@Override
			public void handleMessage(final Message msg) {
				final String content = (String) msg.obj;
				// The content is a JSON object with a single chat field; JSONObject.quote adds the
				// quotes and escapes, so the text a"b becomes {"chat":"a\"b"}.
				Map<String, String> params = new HashMap<String, String>();
				params.put("seqId", seqId);
				// the comment text is escaped as a JSON string value
				params.put("content",
						String.format("{\"chat\":%s}", JSONObject.quote(content)));
				NetAccess.post("saveCommentRecord.action", params,
						new NetAccess.NetCallBack<Map>() {

							@Override
							public void onSuccess(Map result) {
								// The local comment is built from what was sent, the device's
								// current time formatted by SysUtils and the logged-in user's id;
								// the response body is not read.
								Comment comment = new Comment();
								comment.setChat(content);
								comment.setCreateDate(SysUtils
										.convertDateTimeToString(new Date()));
								comment.setUserId(MedicalApp.getInstance()
										.getCurrentUser().getUserId());
								CommentAdapter adapter = (CommentAdapter) data
										.get("commentAdapter");
								// Appends to the captured record's adapter and draws into
								// holder.comment even if that container now shows another record;
								// the check below then redraws the list.
								adapter.addCommentToList(holder.comment,
										comment);
								// The holder now shows another record: rebind it to that one.
								if (holder.data != data) {
									notifyDataSetChanged();
								}
							}

							// A failed save adds no comment and shows nothing.
							@Override
							public void onFailure(HttpException error,
									String msg) {
							}
						});
			}
		}

		/**
		 * ViewUtils.inject fills the views from the ViewInject ids; data is the record last bound
		 * to this row, which UpdateHandler compares to detect recycling.
		 */
		public class Holder {
			@ViewInject(R.id.medical_record_child_dian1)
			public LinearLayout dian1;
			@ViewInject(R.id.medical_record_child_dian2)
			public LinearLayout dian2;
			@ViewInject(R.id.medical_record_child_dian3)
			public LinearLayout dian3;
			@ViewInject(R.id.medical_record_child_bq)
			public TextView bq;
			@ViewInject(R.id.medical_record_child_zd)
			public TextView zd;
			@ViewInject(R.id.medical_record_child_jy)
			public TextView jy;
			@ViewInject(R.id.medical_record_child_fbpl)
			public TextView fbpl;
			@ViewInject(R.id.medical_record_child_comment_list)
			public LinearLayout comment;

			public Map<String, Object> data;
		}

		/** 获取指定组位置处的组数据 */
		@Override
		public Object getGroup(int groupPosition) {
			return adapterGroupData.get(groupPosition);
		}

		/** 获取组View */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {

				v = inflater.inflate(R.layout.medical_record_groups, null);
			} else {
				v = convertView;
			}
			// group_time is sliced by position: when its first four characters equal the current
			// year, characters 5 to 15 are shown, otherwise 0 to 9; for a yyyy-MM-dd HH:mm:ss
			// value that is MM-dd HH:mm this year and yyyy-MM-dd before. A current-year value
			// under 16 characters throws StringIndexOutOfBoundsException.
			Map<String, String> data = (Map<String, String>) getGroup(groupPosition);
			((TextView) v.findViewById(R.id.medical_records_bl))
					.setText(data.get("group_text").toString());

			Calendar c = Calendar.getInstance(Locale.CHINA);
			int year = c.get(Calendar.YEAR);
			if (data.get("group_time").substring(0, 4)
					.equals(Integer.toString(year))) {
				((TextView) v.findViewById(R.id.medical_records_time))
						.setText(data.get("group_time")
								.substring(5, 16));
			} else {
				((TextView) v.findViewById(R.id.medical_records_time))
						.setText(data.get("group_time")
								.substring(0, 10));
			}

			ImageView image = (ImageView) v
					.findViewById(R.id.medical_records_tubiao);
			if (isExpanded) {
				image.setImageResource(R.drawable.expended_arrow);
			} else {
				image.setImageResource(R.drawable.collapse_arrow);
			}

			return v;
		}

		/** 获取指定的组ID */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/** 组和子元素是否持有稳定的ID,也就是底层数据的改变会不会影响到它们 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/** 获取显示指定组的对象数 */
		public Object getCount(int groupPosition) {
			return adapterChildData.get(groupPosition).size();
		}

		/**
		 * 获取组个数
		 */
		@Override
		public int getGroupCount() {
			return adapterGroupData.size();
		}

		/** 子元素是否可选中 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		public void hideGroup(int groupPos) {

			mHideGroupPos = groupPos;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Finds the row at the list's top edge, records a group row's height, and when count_expand is
	 * positive shows the floating header with that group's label and time if the group is
	 * expanded; it then shifts the header up by its overlap with the next group's row.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Flat position 0 is the empty header view, and the floating header is hidden there.
		if (firstVisibleItem == 0) {

			view_flotage.setVisibility(View.GONE);

		}

		// The flat position under the list's top-left corner is converted to a packed group and
		// child position.
		int npos = view.pointToPosition(0, 0);
		if (npos != AbsListView.INVALID_POSITION) {
			// 获取可扩展的列表位置
			long pos = medicalListView.getExpandableListPosition(npos);
			int childPos = ExpandableListView.getPackedPositionChild(pos);
			int groupPos = ExpandableListView.getPackedPositionGroup(pos);

			// Only a group row updates the height, so while a child row is at the top the last
			// measured height is reused.
			if (childPos == AbsListView.INVALID_POSITION) {
				// 获取可点击元素的group项
				View groupView = medicalListView.getChildAt(npos
						- medicalListView.getFirstVisiblePosition());
				indicatorGroupHeight = groupView.getHeight();
			}

			// Until a nonzero height is known, the header's text, visibility and margin are left
			// alone.
			if (indicatorGroupHeight == 0) {

				return;
			}

			if (count_expand > 0) {

				the_group_expand_position = groupPos;

				// The time is shown as stored, not sliced as in getGroupView.
				group_content.setText(groupData.get(
						the_group_expand_position).get("group_text"));
				group_time.setText(groupData.get(
						the_group_expand_position).get("group_time").toString());

				if (the_group_expand_position == groupPos
						&& medicalListView.isGroupExpanded(groupPos)) {
					view_flotage.setVisibility(View.VISIBLE);
				} else {
					view_flotage.setVisibility(View.GONE);
				}
			}

			if (count_expand == 0) {

				view_flotage.setVisibility(View.GONE);
			}
		}

		// topMargin is minus the part of the header covered by the next group: with a 60 px header
		// and the next group's row at top 45, the margin is -15 and the header slides up; with no
		// other group under its bottom edge getHeight returns 60 and the margin is 0.
		if (the_group_expand_position != -1) {

			int showHeight = getHeight();
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view_flotage
					.getLayoutParams();
			layoutParams.topMargin = -(indicatorGroupHeight - showHeight);
			view_flotage.setLayoutParams(layoutParams);
		}

	}

	/**
	 * Looks at the row under the header's bottom edge, y = indicatorGroupHeight; if it belongs to
	 * another group than the tracked one its top is returned, otherwise the full header height.
	 */
	private int getHeight() {

		int showHeight = indicatorGroupHeight;
		int nEndPos = medicalListView.pointToPosition(0, indicatorGroupHeight);
		if (nEndPos != AbsListView.INVALID_POSITION) {
			// 获取可扩展的列表位置
			long pos = medicalListView.getExpandableListPosition(nEndPos);

			int groupPos = ExpandableListView.getPackedPositionGroup(pos);
			if (groupPos != the_group_expand_position) {

				View viewNext = medicalListView.getChildAt(nEndPos
						- medicalListView.getFirstVisiblePosition());
				showHeight = viewNext.getTop();

			}
		}
		return showHeight;
	}

	/**
	 * The ids sent here were run through SysUtils.subStr in initControl.
	 */
	private void loadDate() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", userId);
		map.put("doctorId", doctorId);
		NetAccess.post("loadUserRecordsDate.action", map, dateListCallBack);
	}

	/**
	 * Every group is collapsed first, because the new date's groups reuse the same positions and
	 * would otherwise open as the old ones were; the request always asks for page 1 of this
	 * recordsId on the given date.
	 */
	private void loadRecords(String date) {
		for (int i = 0; i < medicalListAdapter.getGroupCount(); i++) {
			medicalListView.collapseGroup(i);
		}
		Map map = new HashMap();
		map.put("pageNo", 1);
		map.put("recordsId", userRecord.getRecordsId());
		map.put("createDate", date);

		NetAccess.post("getUserRecordsById.action", map, medicalListCallBack);
	}

	/**
	 * Works as a view factory, not attached to an AdapterView: fill clears the chip row and calls
	 * getView with no convertView for each date, so every chip is freshly inflated. selectedLine
	 * points at the highlighted chip so a tap can unhighlight it without rebuilding the row.
	 */
	public class MedicalDateListAdapter extends BaseAdapter {
		public List<String> data = new ArrayList<String>();
		private LayoutInflater mInflater;

		public class ViewHolder {
			public TextView day;
			public TextView month;
		}

		private LinearLayout selectedLine = null;

		public MedicalDateListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void fill(ViewGroup view) {
			view.removeAllViews();
			for (int i = 0; i < getCount(); i++) {
				view.addView(getView(i, null, view));
			}
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder = new ViewHolder();
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.rl_viewitem, null);

			final String date = data.get(position);
			holder.day = ((TextView) convertView
					.findViewById(R.id.rl_viewitem_day));
			holder.month = ((TextView) convertView
					.findViewById(R.id.rl_viewitem_month));
			// Day and month come from fixed positions, characters 8–9 and 5–6, which for a
			// yyyy-MM-dd value are dd and MM.
			holder.day.setText(date.substring(8, 10));
			holder.month.setText(date.substring(5, 7));
			final LinearLayout line = (LinearLayout) convertView
					.findViewById(R.id.rl_viewitem_line);
			// fill draws every chip, so after a refill selectedLine points at the new view whose
			// date matches.
			if (TextUtils.equals(date, currentSelectDate)) {
				selectedLine = line;
				line.setBackgroundResource(R.drawable.solid_circle);
				holder.day.setTextColor(getResources().getColor(R.color.white));
				holder.month
						.setTextColor(getResources().getColor(R.color.white));
			} else {
				line.setBackgroundResource(R.drawable.hollow_circle);
				holder.day.setTextColor(getResources().getColor(R.color.namecolor));
				holder.month.setTextColor(getResources().getColor(R.color.namecolor));
			}

			// A tap resets the previous chip's circle and colors, highlights this one, stores its
			// date and loads its records; tapping the selected chip again reloads the same date.
			line.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (selectedLine != null) {
						selectedLine
								.setBackgroundResource(R.drawable.hollow_circle);
						((TextView) selectedLine
								.findViewById(R.id.rl_viewitem_day))
								.setTextColor(getResources().getColor(
										R.color.namecolor));
						((TextView) selectedLine
								.findViewById(R.id.rl_viewitem_month))
								.setTextColor(getResources().getColor(
										R.color.namecolor));
					}
					selectedLine = (LinearLayout) v;
					selectedLine.setBackgroundResource(R.drawable.solid_circle);
					holder.day.setTextColor(getResources().getColor(
							R.color.white));
					holder.month.setTextColor(getResources().getColor(
							R.color.white));
					currentSelectDate = date;
					loadRecords(date);
				}
			});

			return convertView;
		}
	}

	/**
	 * Reloading the dates moves the selection to the first date of the reversed list and loads its
	 * records.
	 */
	public void refresh() {
		loadDate();
	}

	/**
	 * photo holds image URL strings; getChildView sets it to the record's own list, which is
	 * shared rather than copied.
	 */
	public class GridViewAdapter extends BaseAdapter {
		private Context context;
		public ArrayList<String> photo = new ArrayList<String>();

		/* 构造函数 */
		public GridViewAdapter(Context context) {
			this.context = context;
		}

		/* 图片个数 */
		@Override
		public int getCount() {
			return photo.size();
		}

		/* 未使用，返回null */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/* 未使用，返回0 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageview;

			if (convertView == null) {
				imageview = new ImageView(context);
				// Fixed 200 by 200 pixel cells.
				imageview.setLayoutParams(new AbsListView.LayoutParams(200, 200));
				imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageview.setPadding(1, 1, 1, 1);
			} else {
				imageview = (ImageView) convertView;
			}

			/* 先显示占位图，再异步加载图片 */
			imageview.setImageResource(R.drawable.defaul);

			// A recycled ImageView would otherwise keep its previous position's image; for a null
			// or empty URL the placeholder stays.
			final String url = photo.get(position);
			if (url != null && !url.equals("")) {
				BitmapHelper.setAsyncBitmap(getActivity(), imageview, url);
			}
			return imageview;
		}
	}

}
