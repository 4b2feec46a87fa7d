/*
 * A single app-wide helper for device features: vibration with a sound, the soft keyboard,
 * status-bar notifications, leaving to the home screen, the camera, the gallery and audio
 * recording. camera, picture and recordActivity store one callback and start DeviceLayerActivity
 * with an action string. Results come back through onActivityResult, which picks the result type
 * from the request code. Each such call overwrites the stored callback, so only the latest request
 * is answered. Permission checks probe the hardware for the camera and the microphone and ask
 * PackageManager for any other key, while a lazily built thread pool runs background work such as
 * beep.
 */
package com.garlalia.medical.patient.base;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.base.activity.DeviceLayerActivity;
import com.garlalia.medical.patient.base.activity.DeviceLayerAudioDialog;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.utils.SysUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 类名称：DeviceLayer
 */
public class DeviceLayer {
	
	
	public static final String IMAGE_PATH_ARRAY_KEY= "images";
	public static final String PICTURE_NUM_KEY= "image_num";
	/**
	 * The extra under which the camera path string or the gallery path array comes back to
	 * onActivityResult.
	 */
	public static final String RESULT_KEY = "device_layout_result";
	/**
	 * Request codes that onActivityResult matches to choose how the returned Intent is read.
	 */
	public static final int CAMERA_REQUEST_CODE = 1;
	public static final int PICTURE_REQUEST_CODE = 2;
	public static final int RECORD_REQUEST_CODE = 3;
	public static final String CAMERA = "camera";
	public static final String PICTURE = "picture";
	public static final String RECORD = "record";
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	
	/**
	 * Built lazily under the class lock in getInstance.
	 */
	private static DeviceLayer instance = null;
	private ThreadPoolExecutor threadPool = null;
	
	/**
	 * The raw type lets one field hold callbacks for String, String[] or
	 * DeviceLayerMediaRecordResult results.
	 */
	private DeviceLayerCallback callback;
	
	public static synchronized DeviceLayer getInstance() {
		if(instance == null){
			instance = new DeviceLayer();
		}
		return instance;
	}
	
	public synchronized ThreadPoolExecutor getThreadPool(){
		if(this.threadPool == null){
			int cores = Runtime.getRuntime().availableProcessors();
			//---size of the thread pool---core pool size, maximum pool size, keep alive time, time unit
			threadPool = new ThreadPoolExecutor(cores, cores, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
		}
		return this.threadPool;
	}
	
	/**
	 * 振动并播放提示音
	 */
	public void beep(){
		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing rule or
		// any other value turns the beep off.
		String sendVoice = MedicalApp.getInstance().getRule(Dict.RULE.SENDING_VOICE);
		if(Boolean.parseBoolean(sendVoice)){
			// The vibration and the ringtone run on a pool thread rather than the caller's thread.
			getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					Vibrator vibrator = (Vibrator) MedicalApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			        if (vibrator.hasVibrator()) {
			        	vibrator.vibrate(100L);
			        }
			        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			        Ringtone r = RingtoneManager.getRingtone(MedicalApp.getInstance(), ringtone);
			        if (r != null) {
			            r.play();
			        }
				}
			});
		}
	}
	
	
	/**
	 * 显示键盘
	 * @param requestFocusView 用于获取焦点的view
	 */
	public void showKeyboard(View requestFocusView){
		requestFocusView.requestFocus();
		InputMethodManager imm = (InputMethodManager)MedicalApp.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example through
		// hideKeyboard.
		imm.showSoftInput(requestFocusView, InputMethodManager.SHOW_FORCED);
	}
	
	public void hideKeyboard(View view){
		InputMethodManager imm = (InputMethodManager) MedicalApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard no matter how it was opened.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 *  发送通知
	 * @param packageName 通知的tag
	 * @param rawContactID 用来标示不同的通知
	 * @param title 通知栏标题
	 * @param content 通知内容
	 */
	@SuppressWarnings("deprecation")
	public void showNotification(String packageName, String rawContactID, String title, String content, Class<? extends Activity> clazz){
		CharSequence tickerText = title + "："+content;
		//图标
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		//Notification的属性定义了Notification在状态栏上显示的图标、提示信息、以及显示时机等属性。
		Notification notification = new Notification(icon, tickerText, when);
		
		// Auto-cancel removes the notification when it is tapped, and the LED glows blue with a
		// 5000 ms on period.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000;
		
		Context context = MedicalApp.getInstance();
		CharSequence contentTitle = title; //通知栏标题
		CharSequence contentText = content; //通知栏内容
		//该Intent用于启动一个Activity，该Activity将会在点击通知栏时显示。
		Intent notificationIntent = new Intent(context, clazz); 
		// Request code 0 and flags 0 mean every notification that opens the same activity class
		// shares one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		//用户可以通过NotificationManager来实现通知
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(SysUtils.IsNotBlank(packageName)){
			// The tag and the id together identify the notification, so a later call with the same
			// pair replaces the shown one. If subStr returns something that is not a number,
			// parseInt throws NumberFormatException.
			nm.notify(packageName, Integer.parseInt(SysUtils.subStr(rawContactID)), notification);
		}else{
			nm.notify(Integer.parseInt(SysUtils.subStr(rawContactID)), notification);
		}
		// The beep still depends on the SENDING_VOICE rule.
		getInstance().beep();
	}
	
	/**
	 * 退到后台
	 * @param context
	 */
	public void putToBackground(Context context) {
		// Finds the default home activity and launches it explicitly as a new task, which puts
		// this app in the background without finishing it.
		ResolveInfo homeInfo = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);  
		ActivityInfo ai = homeInfo.activityInfo;  
		  
		Intent component = new Intent(Intent.ACTION_MAIN);  
		component.addCategory(Intent.CATEGORY_LAUNCHER);  
		component.setComponent(new ComponentName(ai.packageName, ai.name));  
		component.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		context.startActivity(component);  
	}
	
    /**
     * 回到桌面
     * @param ctx
     */
	public void quit(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Opens the home screen through a plain HOME intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}
	
	/**
	 * 打开照相机
	 * @param callback
	 */
	public void camera(DeviceLayerCallback<String> callback){
		if(hasPermissionAndShow(Manifest.permission.CAMERA)){
			// The callback is stored only when the permission check passes; otherwise it is told
			// the failure at once with a message.
			this.callback = callback;
			MedicalApp.getInstance().startActivity(getIntent(DeviceLayer.CAMERA));
		}else{
			callback.onFail(MedicalApp.getInstance().getString(R.string.no_permission));
		}
	}
	
	/**
	 * 判断有没有权限，并显示提醒
	 * @param key
	 * @return
	 */
	public boolean hasPermissionAndShow(String key){
		boolean hasPermission = hasPermission(key);
		if(!hasPermission){
			String tip = "";
			// Only the camera and microphone keys have a tip, so other keys return their result
			// without a toast.
			switch (key) {
			case Manifest.permission.CAMERA:
				tip = "没有使用摄像头的权限，请在系统设置里打开。";
				break;
			case Manifest.permission.RECORD_AUDIO:
				tip = "没有录音的权限，请在系统设置里打开。";
				break;
			default:
				break;
			}
			if(!TextUtils.isEmpty(tip)){
				Toast.makeText(MedicalApp.getInstance(), tip, Toast.LENGTH_LONG).show();
			}
		}
		return hasPermission;
	}
	
	/**
	 * 判断有没有权限
	 * @param key
	 * @return
	 */
	public boolean hasPermission(String key){
		switch (key) {
		// 判断摄像头权限
		case Manifest.permission.CAMERA:
			try {
				// Opening and releasing the camera is the probe. A RuntimeException is thrown
				// whether access is refused or the camera is in use, so a busy camera also reports
				// no permission.
				Camera c = Camera.open();
				c.release();
				return true;
			} catch (RuntimeException e) {
				return false;
			}
		// 判断录音权限
		case Manifest.permission.RECORD_AUDIO:
			// The microphone is probed by recording briefly to a randomly named .aac file under
			// USER_CHAT. The probe counts as granted only when prepare and start succeed and the
			// file exists.
			MediaRecorder mr = new MediaRecorder();
			mr.reset();
			mr.setAudioSource(MediaRecorder.AudioSource.MIC);
			mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			String filename = Dict.FILE_PATH.USER_CHAT+SysUtils.getRandomString()+".aac";
			mr.setOutputFile(filename);
			boolean hasRecordFile = false;
			try {
				mr.prepare();
				mr.start();
				File f = new File(filename);
				hasRecordFile = f.exists();
			} catch (IllegalStateException e) {
				return false;
			} catch (IOException e) {
				return false;
			} finally {
				// stop and release run on every path, so the microphone is not held after the
				// probe. stop throws when start failed or no data was captured yet.
				try {
					mr.stop();
				} catch (RuntimeException e) {
				}
				mr.release();
			}
			return hasRecordFile;
		}
		// Any other key is checked against this app's package through PackageManager.
		PackageManager pm = MedicalApp.getInstance().getPackageManager();
		return PackageManager.PERMISSION_GRANTED == pm.checkPermission(key, MedicalApp.getInstance().getPackageName());
	}
	
	/**
	 * 调取图库
	 * @param callback
	 */
	public void picture(int num, DeviceLayerCallback<String[]> callback){
		// Unlike camera, no permission check is made; num reaches the gallery activity as the
		// PICTURE_NUM_KEY extra.
		this.callback = callback;
		Intent intent = getIntent(DeviceLayer.PICTURE);
		intent.putExtra(PICTURE_NUM_KEY, num);
		MedicalApp.getInstance().startActivity(intent);
	}

	/**
	 * 录音
	 * @param callback
	 */
	public DeviceLayerSoundMeter record(DeviceLayerAudioRecordEvent callback){
		// Each call returns a new sound meter wired to the given event, and the stored callback is
		// left unchanged.
		return new DeviceLayerSoundMeter(callback);
	}

	/**
	 * 录音
	 * @param callback
	 */
	public void recordActivity(DeviceLayerCallback<DeviceLayerMediaRecordResult> callback){
		this.callback = callback;
		MedicalApp.getInstance().startActivity(this.getIntent(DeviceLayer.RECORD));
	}
	
	public void recordDialog(Activity context, DeviceLayerCallback<DeviceLayerMediaRecordResult> callback){
		if(hasPermissionAndShow(Manifest.permission.RECORD_AUDIO)){
			DeviceLayerAudioDialog dialog = new DeviceLayerAudioDialog(context, callback);
			dialog.show(context.getFragmentManager(), "DeviceLayerAudioDialog");
		}else{
			// Here the failure carries a null message, while camera passes a text.
			callback.onFail(null);
		}
	}
	
	private Intent getIntent(String action){
		Intent intent = new Intent(MedicalApp.getInstance(), DeviceLayerActivity.class);
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(action);
		return intent;
	}
	
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// With no stored callback the result is dropped. The callback is not cleared after
		// delivery, so a later result reaches the same one.
		if(callback != null) {
			// Any result other than RESULT_OK reaches onFail(null) whatever the request code,
			// while an OK result with an unknown code reaches nothing.
			if(resultCode == Activity.RESULT_OK){
				if(requestCode == CAMERA_REQUEST_CODE){
					callback.onSuccess(data.getStringExtra(RESULT_KEY));
				}else if(requestCode == PICTURE_REQUEST_CODE){
					callback.onSuccess(data.getStringArrayExtra(RESULT_KEY));
				}else if(requestCode == RECORD_REQUEST_CODE){
					DeviceLayerMediaRecordResult result = new DeviceLayerMediaRecordResult();
					result.name = data.getStringExtra("audio_name");
					result.path = data.getStringExtra("audio_path");
					// The recording time defaults to 100 when the extra is missing.
					result.time = data.getLongExtra("audio_time", 100);
					callback.onSuccess(result);
				}
			}else{
				callback.onFail(null);
			}
		}
	}
	
}
