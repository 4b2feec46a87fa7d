/*
 * A settings screen that clears cached files, opens feedback, about and app-store pages, shares an
 * invitation text, toggles sending voice and signs out. One click listener dispatches every row by
 * view id. The voice checkbox is loaded from the application's SENDING_VOICE rule in initControl
 * and written back on each click by put_void. Which store page and which share text are used
 * depends on the current user's type being "1".
 */
package com.garlalia.medical.patient.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.Rule;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.net.Dict;
import com.lidroid.xutils.exception.DbException;

import java.io.File;

public class SettingActivity extends BaseActivity{
	private LinearLayout put_trash;
	private LinearLayout put_mail;
	private LinearLayout put_like;
	private LinearLayout put_bell;
	private CheckBox put_void;
	private LinearLayout put_up_about_us;
	private TextView sign_out;
	private TextView put_like_text;
	private TextView put_mail_text;
	private TextView put_trash_text;
	private TextView put_bell_text;
	private TextView about_us_text;
	private TextView put_void_text;

	public int getLayoutId() {
		return R.layout.setting;
	}

	public void initControl() {
		put_like_text = (TextView) this.findViewById(R.id.put_like_text);
		put_mail_text = (TextView) this.findViewById(R.id.put_mail_text);
		put_trash_text = (TextView) this.findViewById(R.id.put_trash_text);
		put_bell_text = (TextView) this.findViewById(R.id.put_bell_text);
		sign_out = (TextView) this.findViewById(R.id.sign_out);

		put_trash = (LinearLayout) this.findViewById(R.id.put_trash);
		put_mail = (LinearLayout) this.findViewById(R.id.put_mail);
		put_like = (LinearLayout) this.findViewById(R.id.put_like);
		put_bell = (LinearLayout) this.findViewById(R.id.put_bell);
		put_void = (CheckBox) this.findViewById(R.id.put_void);
		put_void_text = (TextView) this.findViewById(R.id.put_void_text);
		
		about_us_text = (TextView) this.findViewById(R.id.about_us_text);
		put_up_about_us = (LinearLayout) this.findViewById(R.id.put_up_about_us);
		
		put_trash.setOnClickListener(mOnClickListener);
		put_mail.setOnClickListener(mOnClickListener);
		sign_out.setOnClickListener(mOnClickListener);
		put_like.setOnClickListener(mOnClickListener);
		put_bell.setOnClickListener(mOnClickListener);
		put_up_about_us.setOnClickListener(mOnClickListener);
		put_void.setOnClickListener(mOnClickListener);
		// The rule is stored as a string, and parseBoolean gives false for null or anything other
		// than "true" (case ignored), so a missing rule shows as unchecked.
		put_void.setChecked(Boolean.parseBoolean(getGarlaliaApplication().getRule(Dict.RULE.SENDING_VOICE)));
	}
	
	private final OnClickListener mOnClickListener = new OnClickListener(){
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.put_void:
				put_void();
				break;
			case R.id.put_like:
				put_like();
				break;
			case R.id.put_mail:
				put_mail();
				break;
			case R.id.put_trash:
				put_trash();
				break;
			case R.id.put_bell:
				// Builds a plain-text share through the system chooser titled with this activity's
				// title. The text depends on whether the current user's type is "1".
				Intent intent=new Intent(Intent.ACTION_SEND);  
		        intent.setType("text/plain");  
		        intent.putExtra(Intent.EXTRA_SUBJECT, "连医生好友分享");  
	            MedicalApp mGarlaliaApp = (MedicalApp) getApplication();
	            User user = mGarlaliaApp.getCurrentUser();
	            if(user.getUserType().equals("1")){
	        		intent.putExtra(Intent.EXTRA_TEXT, "好东西，要分享！向同行推荐连医生医生端，更方便的管理自己的病历，更快捷的与自己的病人交流，远离电话短信骚扰。www.medapp.example/update/doctor.php");
	        	}else{
	        		intent.putExtra(Intent.EXTRA_TEXT, "好东西，要分享！向大家推荐连医生，更方便的与自己的医生交流。www.medapp.example/update/patient.php");  
	        	}
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		        startActivity(Intent.createChooser(intent, getTitle()));
				break;
			case R.id.put_up_about_us:
				put_up_about_us();
				break;
			case R.id.sign_out:
				try {
					// Sign-out clears the in-memory user, then deletes the stored user record. A
					// DbException is only logged, so the startup screen opens in either case.
					getGarlaliaApplication().setUser(null);
					UserDao userDao = new UserDao(SettingActivity.this);
					userDao.deleteUserInfo();
				} catch (DbException e) {
					e.printStackTrace();
				}
				startActivity(new Intent(SettingActivity.this,StartupActivity.class));
				break;
			default:
				break;
			}
		}
	};

	protected void put_up_about_us() {
		startActivityForResult(new Intent(SettingActivity.this, AboutUsActivity.class), 1001);
	}
	
	/**
	 * Runs from the click listener after CheckBox has already toggled itself, so isChecked returns
	 * the new state that gets saved.
	 */
	protected void put_void() {
		Rule rule = new Rule();
		rule.setRuleName(Dict.RULE.SENDING_VOICE);
		rule.setValue(Boolean.toString(put_void.isChecked()));
		getGarlaliaApplication().setRule(rule);
	}

	/**
	 * Opens the store details page for the doctor package when the user type is "1" and for the
	 * patient package otherwise. If no app can handle the market URI, startActivity throws
	 * ActivityNotFoundException, which is turned into a toast.
	 */
	private void put_like() {
		try { 
            MedicalApp mGarlaliaApp = (MedicalApp) getApplication();
            User user = mGarlaliaApp.getCurrentUser();
            if(user.getUserType().equals("1")){
            	Uri uri = Uri.parse("market://details?id=" + "com.garlalia.medical.doctor"); 
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
                startActivity(intent); 
        	}else{
        		Uri uri = Uri.parse("market://details?id=" + "com.garlalia.medical.patient"); 
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
                startActivity(intent);  
        	}
        } catch(ActivityNotFoundException e){ 
            Toast.makeText(this, "目前没有任何应用市场！", Toast.LENGTH_SHORT).show(); 
        } 
	}

	private void put_mail() {
		startActivityForResult(new Intent(SettingActivity.this, FeedbackActivity.class), 1001);
	}

	private void put_trash() {
		//清除缓存的垃圾文件
		cleanCustomCache(Dict.FILE_PATH.USER_TMP);
		cleanCustomCache(Dict.FILE_PATH.USER_FACE);
		Toast.makeText(SettingActivity.this, "删除成功！", Toast.LENGTH_LONG).show();
		//最后重建文件夹
		isFolderExists(Dict.FILE_PATH.USER_TMP);
		isFolderExists(Dict.FILE_PATH.USER_FACE);
		isFolderExists(Dict.FILE_PATH.USER_CHAT);
	}
	
	/**
	 * 清除本应用内部缓存
	 */
	public static void cleanCustomCache(String file) {
		// Empties the given directory and, whatever the argument, always also empties USER_FACE.
		deleteFilesByDirectory(new File(file));
		deleteFilesByDirectory(new File(Dict.FILE_PATH.USER_FACE));
	}

	/**
	 * 按目录删除文件夹文件方法
	 */
	private static void deleteFilesByDirectory(File directory) {
		// Deletes only the directory's direct entries. File.delete fails on a non-empty
		// subdirectory and its result is ignored, so nested content can remain.
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	// 尝试删除文件夹，如果不存在则重新创建文件夹
	private boolean isFolderExists(String strFolder) {
		// Deletes the path if it exists, which succeeds only for a file or an empty directory, and
		// then creates it with mkdirs if it is now missing. For example, an emptied USER_TMP is
		// removed and recreated, returning true; a directory that still has content stays in place
		// and also returns true.
		boolean flag = true;
		try {
			File file = new File(strFolder);
			if (file.exists()) {
				file.delete();
			}
			if (!file.exists()) {
				if (file.mkdirs()) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
}
