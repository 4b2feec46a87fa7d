/*
 * Logs in automatically with the stored user while the splash layout is shown. initControl starts
 * login only when a current user exists, and login runs a version check that is handed
 * loginHandler. The handler validates the stored mobile and password, then calls ServerLayer login
 * with loginCallBack. That callback handles two replies: a key reply triggers a second, encrypted
 * request through the same callback, and a user reply is stored. finish always reports the result
 * field.
 */
package com.garlalia.medical.patient.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.CheckUpdateAndInstall;
import com.garlalia.medical.patient.utils.EDHandle;
import com.garlalia.medical.patient.utils.SysUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lovebugs.utils.Tool;

import java.util.Map;

import org.json.JSONObject;

public class SkipLoginActivity extends BaseActivity {
	/**
	 * Starts as RESULT_CANCELED and becomes RESULT_OK only when the returned account type matches
	 * this app; finish passes it to setResult.
	 */
	private int result = RESULT_CANCELED;
	
	/**
	 * The stored user is read in initControl. The handler checks its credentials, and its password
	 * is later copied onto the user built from the server reply.
	 */
	User user;
	String registrationId;
	public int getLayoutId() {
		return R.layout.splash;
	}

	public void initControl() {
		registrationId = JPushInterface.getRegistrationID(SkipLoginActivity.this);
		
		user = getGarlaliaApplication().getCurrentUser();
		if (getGarlaliaApplication().getCurrentUser() != null) {
			login();//自动登录
		}
	}

	protected void login() {
		if (Tool.isNetworkAvailable(this)) {
			CheckUpdateAndInstall.checkVersion(this,false,loginHandler);
		}else{
			Toast.makeText(this, "目前没有网络，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
	}
	
	private final Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			boolean validata = true;//账号信息是否校验通过
			String error = null;
			CharSequence mobile = user.getMobile();
			CharSequence pwd = user.getPwd();
			// The mobile must be exactly 11 characters. Later checks overwrite error, so an empty
			// mobile reports the empty-number message rather than the length message.
			if(mobile.length()<11){
				error = "输入的手机号不足11位";
				validata = false;
			}
			if(mobile.length()>11){
				error = "输入的手机号大于11位";
				validata = false;
			}
			if (TextUtils.isEmpty(mobile)) {
				error = "请输入手机号";
				validata = false;
			} else if (TextUtils.isEmpty(pwd)) {
				error = "请输入密码";
				validata = false;
			}
			if (!validata) {
				Toast.makeText(SkipLoginActivity.this, error, Toast.LENGTH_SHORT).show();
			}else{
				if (Tool.isNetworkAvailable(SkipLoginActivity.this)) {
			        ServerLayer.getInstance().login(mobile.toString(), pwd.toString(), loginCallBack);
				}else{
					showTips("网络不给力");
				}
			}
		};
	};
	
	private final NetAccess.NetCallBack<Map> loginCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map map) {
			// A reply with "key" stores it in the shared NetAccess.skey. It then posts openId,
			// channel and jpushId, encrypted into "content", passing this same callback, so the
			// second reply comes back into onSuccess.
			if (map.get("key") != null) {
				NetAccess.skey = map.get("key").toString().trim();
				String openId = map.get("openId").toString().trim();
				RequestParams params = new RequestParams();
				JSONObject jos = new JSONObject();
				try {
					jos.put("openId", openId);
	        		// The channel is "A2" when running as the patient package and "A1" otherwise.
	        		jos.put("channel", (getPackageName().equals("com.garlalia.medical.patient"))?"A2":"A1");
					jos.put("jpushId", registrationId);
					params.addQueryStringParameter("content", EDHandle.encryption(jos));
					NetAccess.post("LogonByOpenId.action", params, this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// A reply with "userId" is turned into JSON and mapped onto User by Gson. The
				// status, title and academic degree are added when doctorInfo is present.
				if (map.get("userId") != null) {
					Gson gson = new Gson();
					JSONObject jsons = new JSONObject(map);
					User user = gson.fromJson(jsons.toString(), User.class);
					if (map.get("doctorInfo") != null) {
						Map<String, String> doc =(Map<String, String>) map.get("doctorInfo");
						user.setDocStatus(String.valueOf(map.get("status")));
						user.setTitle(String.valueOf(doc.get("title")));
						user.setAcademicDegree(String.valueOf(doc.get("academicDegree")));
					}
					user.setPwd(SkipLoginActivity.this.user.getPwd());
					UserDao userDao = new UserDao(SkipLoginActivity.this);
					try {
						// The stored user record is deleted before the type check runs, so it is
						// removed even when the account is rejected below.
						userDao.deleteUserInfo();
					} catch (DbException e) {
						e.printStackTrace();
					}
					// A type "1" account outside the doctor package, or a type "0" account outside
					// the patient package, is rejected with a toast. finish runs in every branch.
					if(SysUtils.IsNotBlank(user.getUserType()) && user.getUserType().equals("1") && !getPackageName().equals("com.garlalia.medical.doctor")){
						Toast.makeText(SkipLoginActivity.this, "该用户是医生帐号，请到医生端登录！", Toast.LENGTH_SHORT).show();
					}else if(SysUtils.IsNotBlank(user.getUserType()) && user.getUserType().equals("0") && !getPackageName().equals("com.garlalia.medical.patient")){
						Toast.makeText(SkipLoginActivity.this, "该用户是普通帐号，请到用户端登录！", Toast.LENGTH_SHORT).show();
					}else{
						getGarlaliaApplication().setUser(user);
						result = RESULT_OK;
					}
					finish();
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// A failure shows the message and closes the activity with the result still
			// RESULT_CANCELED.
			Toast.makeText(SkipLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	public void finish() {
		setResult(result);
		super.finish();
	}

}
