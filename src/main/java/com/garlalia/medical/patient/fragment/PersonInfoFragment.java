/*
 * Shows the signed-in user's profile and lets each row be edited in place: portrait, name,
 * nickname, sex, birthday, area, plus a link to the QR code screen. The screen is filled from the
 * user held by MedicalApp, and onClick sends each tapped row to a dialog, picker or activity. Each
 * edit writes the new value into that shared User, saves it back with setUser and posts only the
 * changed field with userId to uptUserInfo.action. Portrait and area come back through
 * onActivityResult, keyed by the request codes this fragment starts them with.
 */
package com.garlalia.medical.patient.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.QrCodeActivity;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.base.DeviceLayerCallback;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.dialog.InputTextDialog;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.CircularImage;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lovebugs.picker.placepicker.PlaceDlgPicker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// 基本信息Fragment
public class PersonInfoFragment extends BaseFragment implements View.OnClickListener
{
	// 头像
	@ViewInject(R.id.person_info_head_portrait)
	protected CircularImage portrait;
	
	// 头像切换按钮
	@ViewInject(R.id.person_info_head_potrait_line)
	protected ViewGroup portraitLine;
	
	// 姓名
	@ViewInject(R.id.person_info_name)
	protected TextView name;
	
	// 姓名切换按钮
	@ViewInject(R.id.person_info_name_line)
	protected ViewGroup nameLine;
	
	// 昵称
	@ViewInject(R.id.person_info_nickname)
	protected TextView nickname;
	
	// 昵称切换按钮
	@ViewInject(R.id.person_info_nickname_line)
	protected ViewGroup nicknameLine;
	
	// 性别
	@ViewInject(R.id.person_info_sex)
	protected TextView sex;
	
	// 性别切换按钮
	@ViewInject(R.id.person_info_sex_line)
	protected ViewGroup sexLine;
	
	// 出生日期
	@ViewInject(R.id.person_info_birthday)
	protected TextView birthday;
	
	// 出生日期切换按钮
	@ViewInject(R.id.person_info_birthday_line)
	protected ViewGroup birthdayLine;
	
	// 所在地址
	@ViewInject(R.id.person_info_area)
	protected TextView area;
	
	// 所在地址切换按钮
	@ViewInject(R.id.person_info_area_line)
	protected ViewGroup areaLine;
	
	// 手机号码
	@ViewInject(R.id.person_info_mobile)
	protected TextView mobile;
	
	// 手机号码切换按钮
	@ViewInject(R.id.person_info_mobile_line)
	protected ViewGroup mobileLine;
	
	// 二维码切换按钮
	@ViewInject(R.id.person_info_qr_code_line)
	protected ViewGroup qrCodeLine;
	
	// 主线程Handler
	private Handler mainHandler = new Handler();
	
	// 裁剪照片请求码
	private final static int PHOTO_ZOOM_REQUEST_CODE = 200;
	
	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_person_info;
	}
	
	@Override
	public void initControl()
	{
		// Fills the views before any listener is attached, so every row already shows the stored
		// values.
		setInfo();  // 设置基本信息
		setEvent(); // 设置事件处理函数
	}
	
	// 设置事件处理函数
	private void setEvent()
	{
		// All rows share this fragment as their listener; onClick tells them apart by view id.
		portraitLine.setOnClickListener(this);
		nameLine.setOnClickListener(this);
		nicknameLine.setOnClickListener(this);
		sexLine.setOnClickListener(this);
		birthdayLine.setOnClickListener(this);
		areaLine.setOnClickListener(this);
		mobile.setOnClickListener(this);
		qrCodeLine.setOnClickListener(this);
	}
	
	// 设置基本信息
	private void setInfo()
	{
		// With no current user every view keeps its layout default, and no value is written to the
		// screen.
		User user = MedicalApp.getInstance().getCurrentUser();
		if (user != null)
		{
			// 设置头像
			if (SysUtils.isNotEmpty(user.getHead()))
			{
				portrait.setTag(user.getRealName());
				// A stored head value is loaded asynchronously into the circular view; without
				// one, the picture is set from the real name instead.
				BitmapHelper.setAsyncBitmap(getActivity(), portrait, user.getHead());
			}
			else
			{
				SysUtils.setImageByLastName(user.getRealName(), portrait);
			}
			
			// 设置基本信息
			name.setText(user.getRealName());
			nickname.setText(user.getNickName());
			// Sex "1" shows as male and any other non-empty value as female, matching the "1"/"2"
			// codes written by modifySex.
			sex.setText(SysUtils.isEmpty(user.getSex()) ? getString(R.string.no_set) : ("1".equals(user.getSex()) ? "男" : "女"));
			birthday.setText(SysUtils.isEmpty(user.getBirthday()) ? getString(R.string.no_set) : user.getBirthday());
			// Joins province, city and district with single spaces in the same form as the area
			// picker's ADDRESS string, which modifyArea splits on spaces.
			StringBuffer sb = new StringBuffer();
			sb.append(user.getProvince() + " ");
			sb.append(user.getCity() + " ");
			sb.append(user.getDistrict());
			area.setText(SysUtils.IsNotBlank(sb) ? sb.toString() : getString(R.string.no_set));
			mobile.setText(user.getMobile());
		}
	}
	
	// 点击事件
	@Override
	public void onClick(View v)
	{
		// The fragment manager is fetched on every click and passed to the portrait and sex
		// handlers.
		FragmentManager fm = ((FragmentActivity) getActivity()).getSupportFragmentManager();
		
		switch (v.getId())
		{
		case R.id.person_info_head_potrait_line: // 头像
			modifyPortrait(fm);
			break;
		
		case R.id.person_info_name_line: // 姓名
			// The handler's second and third arguments are the request parameter name and the User
			// field name; here both are realName.
			new InputTextDialog(getActivity(), getString(R.string.name), name.getText().toString(), 1, 24, new UpdateHandler(name, "realName", "realName")).show();
			break;
		
		case R.id.person_info_nickname_line: // 昵称
			new InputTextDialog(getActivity(), getString(R.string.nickname), nickname.getText().toString(), 24, new UpdateHandler(nickname, "nickName", "nickName")).show();
			break;
		
		case R.id.person_info_sex_line: // 性别
			modifySex(fm);
			break;
		
		case R.id.person_info_qr_code_line: // 二维码
			startActivity(new Intent(getActivity(), QrCodeActivity.class));
			break;
		
		case R.id.person_info_birthday_line: // 出生日期
			modifyBirthday();
			break;
		
		case R.id.person_info_area_line: // 区域
			Intent intent = new Intent(getActivity(), PlaceDlgPicker.class);
			intent.putExtra("TYPE", 1);
			// Request code 1003 is the value onActivityResult checks to send the picked place to
			// modifyArea.
			startActivityForResult(intent, 1003);
			break;
		}
	}
	
	@SuppressWarnings("unused")
	// 修改姓名
	private void modifyName()
	{
		// Updates the name with setter calls rather than reflection and saves the user locally
		// before posting realName.
		new InputTextDialog(getActivity(), getString(R.string.name), name.getText().toString(), new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				User user = MedicalApp.getInstance().getCurrentUser();
				user.setRealName((String) msg.obj);
				name.setText(user.getRealName());
				MedicalApp.getInstance().setUser(user);
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("realName", user.getRealName());
				params.put("userId", user.getUserId());
				
				NetAccess.post("uptUserInfo.action", params, new NetAccess.DoNothingRequestCallBack());
			}
		}).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so the crop and place screens may return without a data
		// Intent.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case PHOTO_ZOOM_REQUEST_CODE:
				modifyPortrait(data);
				break;
			
			case 1003:
				modifyArea(data);
				break;
			}
		}
	}
	
	// 修改头像
	private void modifyPortrait(Intent data)
	{
		Bundle extras = data.getExtras();
		if (extras != null)
		{
			// The crop request sets return-data, so the cropped bitmap comes back as the "data"
			// extra rather than being read from a file.
			Bitmap image = extras.getParcelable("data");
			if (image != null)
			{
				try
				{
					// 将BitMap保存至临时文件中
					String filePath = Dict.FILE_PATH.USER_TMP + "camera.jpg";
					File myCaptureFile = new File(filePath);
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
					// JPEG at quality 80; the stream is flushed and closed before the upload reads
					// the file.
					image.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
					
					Map<String, String> params = new HashMap<String, String>();
					final User user = MedicalApp.getInstance().getCurrentUser();
					params.put("userId", user.getUserId());
					
					NetAccess.uploadImage("uptUserInfo.action", filePath, params, new NetAccess.NetCallBack<Map>()
					{
						@Override
						public void onSuccess(final Map map)
						{
							// The callback may run off the UI thread, so view updates are posted
							// to mainHandler, which belongs to the thread that created the
							// fragment.
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// The server reply's "head" entry replaces the user's head,
									// and the portrait is redrawn with the same rule setInfo uses.
									user.setHead((String) map.get("head"));
									if (SysUtils.isNotEmpty(user.getHead()))
									{
										portrait.setTag(user.getRealName());
										BitmapHelper.setAsyncBitmap(getActivity(), portrait, user.getHead());
									}
									else
									{
										SysUtils.setImageByLastName(user.getRealName(), portrait);
									}
								}
							});
						}
						
						@Override
						public void onFailure(HttpException error, String msg)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(getActivity(), getString(R.string.portrait_upload_failed), Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					// A failed file write shows the same upload-failed toast as a failed request,
					// and nothing is sent.
					Toast.makeText(getActivity(), getString(R.string.portrait_upload_failed), Toast.LENGTH_SHORT).show();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.portrait_upload_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	// 修改所在区域
	private void modifyArea(Intent data)
	{
		Bundle bd = data.getExtras();
		// ADDRESS is read as exactly three space-separated parts; a repeated part marks which
		// level was picked.
		String address = bd.getString("ADDRESS");
		area.setText(address);
		
		String addressSplit[] = address.split(" ");
		User user = MedicalApp.getInstance().getCurrentUser();
		// For example "A B A" means a top-level pick: province A with city and district cleared;
		// "A B B" keeps city B with no district; "A B C" keeps all three.
		if (addressSplit[0].equals(addressSplit[2]))
		{
			// 选择省份或直辖市，如北京
			user.setProvince(addressSplit[0]);
			user.setCity("");
			user.setDistrict("");
		}
		else if (addressSplit[1].equals(addressSplit[2]))
		{
			// 选择地级市或直辖市辖区，如广州市
			user.setProvince(addressSplit[0]);
			user.setCity(addressSplit[1]);
			user.setDistrict("");
		}
		else
		{
			// 如：天河区
			user.setProvince(addressSplit[0]);
			user.setCity(addressSplit[1]);
			user.setDistrict(addressSplit[2]);
		}
		MedicalApp.getInstance().setUser(user);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("province", user.getProvince());
		params.put("city", user.getCity());
		params.put("district", user.getDistrict());
		params.put("userId", user.getUserId());
		// This callback rebuilds the area text from the saved user once the server accepts,
		// replacing the raw picker string shown above.
		NetAccess.post("uptUserInfo.action", params, new getAddressNothingRequestCallBack());
	}
	
	// 修改头像
	private void modifyPortrait(FragmentManager fm)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Choosing either item starts the capture and then dismisses the dialog at once; the crop
		// screen opens later from the device callback.
		builder.setSingleChoiceItems(new CharSequence[]
		{ getString(R.string.camera), getString(R.string.local_picture) }, 3, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0: // 拍照
					DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>()
					{
						@Override
						public void onSuccess(String result)
						{
							startPhotoZoom(Uri.fromFile(new File(result)));
						}
					});
					break;
				
				case 1: // 本地上传
					DeviceLayer.getInstance().picture(1, new DeviceLayerCallback<String[]>()
					{
						@Override
						public void onSuccess(String[] result)
						{
							// An empty selection is ignored, and only the first path is cropped.
							if (result.length > 0)
							{
								startPhotoZoom(Uri.fromFile(new File(result[0])));
							}
						}
					});
					break;
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	// 打开裁剪照片
	private void startPhotoZoom(Uri uri)
	{
		// Asks a crop activity for a square 1:1 image scaled to 100x100, written as JPEG to the
		// shared temp file and also returned inline.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("output", Uri.fromFile(new File(Dict.FILE_PATH.USER_TMP + "camera.jpg")));
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("return-data", true);
		// The result arrives in onActivityResult under PHOTO_ZOOM_REQUEST_CODE and goes to
		// modifyPortrait(Intent).
		startActivityForResult(intent, PHOTO_ZOOM_REQUEST_CODE);
	}
	
	// 修改性别
	private void modifySex(FragmentManager fm)
	{
		final User user = MedicalApp.getInstance().getCurrentUser();
		// Stored sex "2" preselects the second item; any other value, including empty, preselects
		// the first.
		int selected = TextUtils.equals(user.getSex(), "2") ? 1 : 0;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setSingleChoiceItems(new CharSequence[]
		{ "男", "女" }, selected, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
					sex.setText("男");
					user.setSex("1");
					break;
				
				case 1:
					sex.setText("女");
					user.setSex("2");
					break;
				}
				
				// Selecting an item saves and posts right away, with no confirm button.
				MedicalApp.getInstance().setUser(user);
				
				Map<String, String> data = new HashMap<String, String>();
				data.put("sex", user.getSex());
				data.put("userId", user.getUserId());
				NetAccess.post("uptUserInfo.action", data, new NetAccess.DoNothingRequestCallBack());
				
				dialog.dismiss();
			}
		}).show();
	}
	
	// 修改出生日期
	private void modifyBirthday()
	{
		String dayStr = birthday.getText().toString();
		// Text of ten or more characters is parsed as a yyyy-MM-dd style date, for example
		// "1990-05-17" giving 1990, 5 and 17; any shorter text falls back to today.
		boolean validateDate = dayStr.length() > 9;
		final Calendar calendar = Calendar.getInstance(Locale.CHINA);
		
		// month为1-12，与已保存日期的格式一致
		int year = validateDate ? Integer.parseInt(dayStr.substring(0, 4)) : calendar.get(Calendar.YEAR);
		// Month is kept 1–12 here and the picker gets month - 1, because DatePicker months count
		// from 0.
		int month = validateDate ? Integer.parseInt(dayStr.substring(5, 7)) : calendar.get(Calendar.MONTH) + 1;
		int day = validateDate ? Integer.parseInt(dayStr.substring(8, 10)) : calendar.get(Calendar.DATE);
		// Moves the calendar back 120 years so it can serve as the picker's earliest date;
		// setMinDate reads it before any date is confirmed.
		calendar.add(Calendar.YEAR, -120);
		
		// The date-set listener is left empty; the chosen date is read from the picker in the OK
		// button handler instead.
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
			}
		}, year, month - 1, day);
		
		final DatePicker picker = datePickerDialog.getDatePicker();
		datePickerDialog.setButton(AlertDialog.BUTTON1, getString(R.string.superman_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Reuses the shared calendar, so the picked date keeps the current time of day,
				// and formats it with SysUtils for both display and upload.
				calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				birthday.setText(SysUtils.convertDateToString(calendar.getTime()));
				
				User user = MedicalApp.getInstance().getCurrentUser();
				user.setBirthday(birthday.getText().toString());
				MedicalApp.getInstance().setUser(user);
				
				Map<String, String> data = new HashMap<String, String>();
				data.put("userId", user.getUserId());
				data.put("birthday", user.getBirthday());
				NetAccess.post("uptUserInfo.action", data, new NetAccess.DoNothingRequestCallBack());
			}
		});
		
		// Limits the choice to between 120 years ago and now.
		picker.setMaxDate(System.currentTimeMillis());
		picker.setMinDate(calendar.getTimeInMillis());
		datePickerDialog.show();
	}
	
	// 修改个人信息的Handler
	private class UpdateHandler extends Handler
	{
		private String paramName;
		private TextView text;
		private Field field;
		
		public UpdateHandler(TextView text, String paramName, String fieldName)
		{
			this.paramName = paramName;
			this.text = text;
			try
			{
				// The field is resolved once by reflection; if User has no such field, it stays
				// null and only the request is sent, with the view and saved user unchanged.
				this.field = User.class.getDeclaredField(fieldName);
				this.field.setAccessible(true);
			}
			catch (NoSuchFieldException e)
			{
				this.field = null;
			}
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			String content = (String) msg.obj;
			
			User user = MedicalApp.getInstance().getCurrentUser();
			if (field != null)
			{
				try
				{
					// A failed reflective write skips the view update and the local save, yet the
					// value is still posted.
					field.set(user, content);
					text.setText(content);
					MedicalApp.getInstance().setUser(user);
				}
				catch (IllegalAccessException | IllegalArgumentException e)
				{
				}
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put(paramName, content);
			params.put("userId", user.getUserId());
			NetAccess.post("uptUserInfo.action", params, new NetAccess.DoNothingRequestCallBack());
		}
	}
	
	/**
	 * Generic callback for the area update; it ignores the reply body and only redraws the area
	 * row from the saved user.
	 */
	public class getAddressNothingRequestCallBack<T> implements NetAccess.NetCallBack<T>
	{
		@Override
		public void onSuccess(T map)
		{
			User user = MedicalApp.getInstance().getCurrentUser();
			StringBuffer sb = new StringBuffer();
			sb.append(user.getProvince() + " ");
			sb.append(user.getCity() + " ");
			sb.append(user.getDistrict());
			// Uses the same format and not-set fallback as setInfo, so the row looks the same
			// after an edit as after a reload.
			area.setText(SysUtils.IsNotBlank(sb) ? sb.toString() : getString(R.string.no_set));
		}
		@Override
		public void onFailure(HttpException error, String msg)
		{
		}
	}
}
