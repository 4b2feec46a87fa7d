/*
 * Builds a reminder for one patient. The date text starts as today, and the date picker overwrites
 * both the shared Calendar and the text. The save click posts the patient id, the current user id,
 * the shown date and the trimmed note to bespokeQueue.action, finishing with RESULT_OK on success.
 */
package com.garlalia.medical.patient.activity;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 添加提醒：给"id"指定的患者设一个日期和备注，通过bespokeQueue.action保存，成功后返回RESULT_OK
 */
public class AddRemindActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.add_remind_date)
	private TextView date;
	@ViewInject(R.id.add_remind_note)
	private EditText note;
	@ViewInject(R.id.add_remind_save)
	private View save;

	/**
	 * Holds the selected day. The picker opens on it and writes back into it, so reopening shows
	 * the last choice.
	 */
	private final Calendar calendar = Calendar.getInstance();

	@Override
	public int getLayoutId() {
		return R.layout.add_remind;
	}

	@Override
	public void initControl() {
		date.setText(SysUtils.convertDateToString(calendar.getTime()));
		date.setOnClickListener(this);
		save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The date view and the save button share this listener, and any view other than the date
		// view is treated as save.
		if (v.getId() == R.id.add_remind_date) {
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					calendar.set(year, monthOfYear, dayOfMonth);
					date.setText(SysUtils.convertDateToString(calendar.getTime()));
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", getIntent().getStringExtra("id"));
		map.put("doctorId", getGarlaliaApplication().getCurrentUser().getUserId());
		// The date is sent exactly as displayed, in whatever format SysUtils.convertDateToString
		// produces.
		map.put("effectDate", date.getText().toString());
		map.put("note", note.getText().toString().trim());
		NetAccess.post("bespokeQueue.action", map, new NetAccess.NetCallBack<Object>() {
			@Override
			public void onSuccess(Object result) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(AddRemindActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
