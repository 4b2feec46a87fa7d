/*
 * Lists medical records and shows the other party of each one: the patient when the app runs under
 * the doctor package checked here, otherwise the doctor. filteData narrows the shown list by a
 * name substring, while originList keeps the full list. Tapping a row opens the matching records
 * activity with the record passed as an extra.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.DoctorMedicalRecordsActivity;
import com.garlalia.medical.patient.activity.MedicalRecordsActivity;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;

import java.util.ArrayList;
import java.util.List;

public class MedicalListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The list currently shown. It is the same object as originList until a filter swaps in a new
	 * list.
	 */
	private List<UserRecords> mList;
	private List<UserRecords> originList;
	private Context context;

	public MedicalListAdapter(Context c, List<UserRecords> list) {
		this.mInflater = LayoutInflater.from(c);
		this.context = c;
		this.originList = list;
		this.mList = list;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_zxlx_item2, null);

			holder.usericon = (ImageView) convertView
					.findViewById(R.id.usericon2);
			holder.seximg = (ImageView) convertView
					.findViewById(R.id.zxlx_sex_img2);
			holder.username = (TextView) convertView
					.findViewById(R.id.username2);
			holder.message = (TextView) convertView
					.findViewById(R.id.user_message2);
			holder.newtime = (TextView) convertView.findViewById(R.id.newtime2);
			holder.zxlx_tt = (RelativeLayout) convertView
					.findViewById(R.id.zxlx_tt2);
			holder.separator = (ImageView) convertView
					.findViewById(R.id.separator);

			convertView.setTag(holder);
		}

		UserRecords ur = mList.get(position);
		final ViewHolder holder1 = holder;
		// The record is stored on the holder, so the click listener reads the record this row
		// shows at the moment of the tap.
		holder1.record = ur;
		
		if (context.getPackageName().equals("com.garlalia.medical.doctor")) {
			// 如果是医生版 就是sx里面的病历查看
			// 医生版容器里面都是用户信息
			holder.username.setText(ur.getUserName());
			String headhttp = ur.getHead();
			holder.usericon.setTag(ur.getUserName());
			// An empty patient name skips the initial placeholder.
			if(!ur.getUserName().equals("")){
			SysUtils.setImageByLastName(ur.getUserName(), holder.usericon);//设置预想图片
			}
			if (!SysUtils.isEmpty(headhttp)) {
				BitmapHelper.setAsyncBitmap(context, holder.usericon, headhttp);
			}
		} else {
			// 病人版 里面是医生的信息
			holder.username.setText(ur.getDoctorName());
			String headhttp = ur.getDoctorHead();
			holder.usericon.setTag(ur.getDoctorName());
			SysUtils.setImageByLastName(ur.getDoctorName(), holder.usericon);//设置预想图片
			if (!SysUtils.isEmpty(headhttp)) {
				BitmapHelper.setAsyncBitmap(context, holder.usericon, headhttp);
			}
		}
		// Takes the first ten characters of createDate, so the string must be at least that long
		// or substring throws.
		holder.message.setText(ur.getCreateDate().substring(0, 10)+"创建病历");

		holder.newtime.setText(SysUtils.IsNotBlank(ur.getAge()) ? ur.getAge()
				: "");
		if (!SysUtils.isEmpty(ur.getSex())) {
			holder.separator.setVisibility(View.VISIBLE);
			// Sex "1" and "2" pick the two drawables. Any other non-empty value sets no background
			// and leaves whatever a recycled row had. An empty value clears the background and
			// hides the separator.
			if (ur.getSex().trim().equals("1")) {
				holder.seximg.setBackgroundResource(R.drawable.man_sex);
			} else if (ur.getSex().trim().equals("2")) {
				holder.seximg.setBackgroundResource(R.drawable.wuman_sex);
			}
		} else {

			holder.seximg.setBackgroundResource(0);
			holder.separator.setVisibility(View.INVISIBLE);
		}
		

		// The listener is replaced on every bind. The target activity is chosen by the same
		// package check that decides what the row displays.
		holder1.zxlx_tt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (context.getPackageName().equals("com.garlalia.medical.doctor")) {
					Intent intent = new Intent(context,
							DoctorMedicalRecordsActivity.class);
					UserRecords record = holder1.record;
					intent.putExtra("USER_RECORD", record);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context,
							MedicalRecordsActivity.class);
					UserRecords record = holder1.record;
					intent.putExtra("USER_RECORD", record);
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public TextView username;
		public TextView message;
		public ImageView usericon;
		public ImageView seximg;
		public TextView newtime;
		public RelativeLayout zxlx_tt;
		public ImageView separator;
		public UserRecords record;
	}

	// filte by name;
	public void filteData(String name) {
		
		// Null or blank input restores the full list. Otherwise a new list is filtered from
		// originList, so a second filter starts again from the full list rather than from the
		// previous result.
		if (name == null || name.trim().equals("")) {
			mList = originList;
		} else {
			mList = filteByName(name);
		}
		notifyDataSetChanged();
	}

	/**
	 * fitde medical list by the key word
	 * 
	 * @param name
	 * @return
	 */
	private List<UserRecords> filteByName(String name) {
		List<UserRecords> list = new ArrayList<UserRecords>();
		// Matching is a case-sensitive substring test on the same name the rows display: the
		// patient name under the doctor package, the doctor name otherwise. For example, the key
		// "ab" matches "xaby" but not "XABY".
		if (context.getPackageName().equals("com.garlalia.medical.doctor")) {
			for (UserRecords u : originList) {
				if (u.getUserName().contains(name)) {
					list.add(u);
				}
			}
		} else {
			for (UserRecords u : originList) {
				if (u.getDoctorName().contains(name)) {
					list.add(u);
				}
			}
		}
		return list;
	}
}
