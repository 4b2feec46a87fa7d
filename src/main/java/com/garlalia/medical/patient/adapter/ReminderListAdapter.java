/*
 * Shows reminder entries, each a map of string keys, as rows with a date, a name, a note, a head
 * photo and a coloured line image. Rows are inflated once, their views bound into a ViewHolder by
 * xUtils, and then reused through the view tag. Which name is shown depends on the current user's
 * type: "0" shows the doctor's name and any other value shows the user's name. setData swaps the
 * list reference without notifying observers, so the caller refreshes the list itself.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReminderListAdapter extends BaseAdapter{
	
	private Context context;
	private List<Map<String, Object>> data;
	private final LayoutInflater inflater;
	
	public ReminderListAdapter(Context context) {
		this.context = context;
		this.data = new ArrayList<Map<String,Object>>();
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Keeps the caller's list object itself, so later changes to that list appear on the next
	 * getView.
	 */
	public void setData(List<Map<String, Object>> data) {
		this.data = data;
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
		// The row position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated and injected; a recycled row brings its holder back through
		// the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.appointment_reminder_list, null);
			holder = new ViewHolder();
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Map m=data.get(position);
		
		Calendar mycalendar=Calendar.getInstance(Locale.CHINA);//获取当前日期 
		int year=mycalendar.get(Calendar.YEAR);//获取年份 
		// Calendar months start at 0, so one is added to get the usual month number.
		int month=mycalendar.get(Calendar.MONTH)+1;//获取月份
		int day=mycalendar.get(Calendar.DATE);//获取日
		// Fields are not zero-padded, but the "yyyy-MM-dd" parser accepts single digits. Parsing
		// today back from text gives a date with no time of day, so the equality test below can
		// match the effect date exactly.
		String nowtime = year+"-"+month+"-"+day;
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");  

		Date d1;
		try {
			// A missing effectDate or an unparsable value lands in the catch, which leaves the
			// time text and line image as the recycled row last had them.
			d1 = df.parse(m.get("effectDate").toString());
			Date d2 = df.parse(nowtime);  
			// The year is printed only when the effect date falls in a different year from today.
			if(d2.getYear() != d1.getYear()){
				DateFormat df1 = new SimpleDateFormat("yyyy年MM月dd日");
				holder.time.setText(df1.format(d1));
			}else{
				DateFormat df1 = new SimpleDateFormat("MM月dd日");
				holder.time.setText(df1.format(d1));
			}
			
			// Blue marks a reminder dated today; any other day, earlier or later, gets orange.
			if(d1.getTime()!=d2.getTime()){
				holder.appointment_reminder_list_ima.setImageResource(R.drawable.line_orange);
			}else{
				holder.appointment_reminder_list_ima.setImageResource(R.drawable.line_blue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String nameLast = null;
		
		User user=MedicalApp.getInstance().getCurrentUser();
		
		if(user.getUserType().equals("0")){
			holder.name.setText(m.get("doctorName").toString()+":");
			// The trimmed name feeds the fallback head image when no photo URL is given.
			nameLast=m.get("doctorName").toString().trim();
		}else{
			holder.name.setText(m.get("userName").toString()+":");
			nameLast=m.get("userName").toString().trim();
		}
		
		holder.beizhu.setText(m.get("note").toString());
		//头像显示
		String headHttpUrl = m.get("head").toString().trim();
		// The URL is trimmed first, so a value of only spaces also falls back to the name-based
		// image.
		if(headHttpUrl == null || headHttpUrl.equals("")){
			SysUtils.setImageByLastName(nameLast, holder.headPhoto);
		}else{
			BitmapHelper.setAsyncBitmap(context, holder.headPhoto, headHttpUrl);
		}
		
		return convertView;
	}
	
	public final class ViewHolder {
		@ViewInject(R.id.appointment_reminder_list_photo)			public ImageView headPhoto ;
		@ViewInject(R.id.appointment_reminder_list_name)				public TextView name;
		@ViewInject(R.id.appointment_reminder_list_beizhu)			public TextView beizhu;
		@ViewInject(R.id.appointment_reminder_list_time)				public TextView time;
		@ViewInject(R.id.appointment_reminder_list_ima)			public ImageView appointment_reminder_list_ima;
		public int position;
	}


}
