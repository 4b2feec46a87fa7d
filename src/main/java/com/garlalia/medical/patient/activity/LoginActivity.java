/*
 * Runs the sign-in screen: a login dialog that flips to a forgot-password side, a registration
 * dialog, and links that open the agreement pages in BrowserActivity. Login starts in login(),
 * which checks for a version update with loginHandler as its handler; the handler validates the
 * fields and hands them to ServerLayer, and loginCallBack finishes the exchange in one or two
 * server round trips. Registration and password reset post straight through NetAccess and report
 * back through their own callbacks. A successful login stores the user on the application, sets
 * result to RESULT_OK and finishes, so the caller sees the outcome through finish().
 */
package com.garlalia.medical.patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.CheckUpdateAndInstall;
import com.garlalia.medical.patient.utils.EDHandle;
import com.garlalia.medical.patient.utils.FlipDialog;
import com.garlalia.medical.patient.utils.SysUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lovebugs.sweetalert.SweetAlertDialog;
import com.lovebugs.utils.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	@ViewInject(R.id.go_register_btn)
	private Button go_register_btn;
	@ViewInject(R.id.login_btn)
	private Button login_btn;
	/**
	 * Stays RESULT_CANCELED unless loginCallBack accepts a user; finish() passes it to setResult.
	 */
	private int result = RESULT_CANCELED;
	@ViewInject(R.id.logon_page_bg)
	private RelativeLayout logonBg;
	@ViewInject(R.id.user_agreement)
	private TextView user_agreement;
	@ViewInject(R.id.privacy_policy)
	private TextView privacy_policy;
	Dialog reNameDialog;
	private SweetAlertDialog pDialog = null;
	/**
	 * Read once in initControl and sent as jpushId in the second login request.
	 */
	String jpushRegistrationId;

	@Override
	public int getLayoutId() {
		return R.layout.logon_page;
	}

	@Override
	public void initControl() {
		login_btn.setBackgroundResource(R.anim.rounded_text2);

		// Taken before the auto-login at the end of this method, because that path can reach
		// loginCallBack, which reads it.
		jpushRegistrationId = JPushInterface.getRegistrationID(this);

		pDialog = new SweetAlertDialog(this, 5);
		login_btn.setOnClickListener(mOnClickListener);
		go_register_btn.setOnClickListener(mOnClickListener);
		logon_md = (TextView) findViewById(R.id.logon_md);
		agree_and = (TextView) findViewById(R.id.agree_and);
		user_agreement.setOnClickListener(mOnClickListener);
		privacy_policy.setOnClickListener(mOnClickListener);
		logon_md.setOnClickListener(mOnClickListener);
		doctor_agree = (TextView) findViewById(R.id.doctor_agree);
		user_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		privacy_policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// 登录页面弹出层
		loginDialog = new FlipDialog(this, R.layout.dialog_login, R.layout.forget_psw);

		// The login and forgot-password views both live in loginDialog; flip() and flipBack()
		// switch between its two layouts, so every field below is looked up on the same dialog.
		Button btnForgetPassword = (Button) loginDialog.findViewById(R.id.dialog_login_forget_password);
		btnForgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginDialog.flip();

			}
		});

		TextView btnBack = (TextView) loginDialog.findViewById(R.id.forget_psw_password);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginDialog.flipBack();
			}
		});

		login_mobileET = (EditText) loginDialog.findViewById(R.id.login_mobile);
		login_pwdET = (EditText) loginDialog.findViewById(R.id.login_pwd);

		Button login_login_btn = (Button) loginDialog.findViewById(R.id.login_login_btn);
		login_login_btn.setOnClickListener(mOnClickListener);

		/** 注册 */
		registerDialog = SysUtils.getDialog(this, R.layout.register_dialog);
		name = (EditText) registerDialog.findViewById(R.id.name);
		reg_mobile = (EditText) registerDialog.findViewById(R.id.reg_mobile);
		reg_code = (EditText) registerDialog.findViewById(R.id.reg_code);
		register_get_identify_code = (TextView) registerDialog.findViewById(R.id.register_get_identify_code);
		reg_pwd = (EditText) registerDialog.findViewById(R.id.reg_pwd);
		register_btn = (TextView) registerDialog.findViewById(R.id.register_btn);
		register_get_identify_code.setOnClickListener(mOnClickListener);
		register_btn.setOnClickListener(mOnClickListener);

		forget_psw_mobile = (EditText) loginDialog.findViewById(R.id.forget_psw_mobile);
		forget_psw_code = (EditText) loginDialog.findViewById(R.id.forget_psw_code);
		forget_psw_identify_code = (TextView) loginDialog.findViewById(R.id.forget_psw_identify_code);
		forget_psw_identify_code.setOnClickListener(mOnClickListener);

		forget_psw_pwd = (EditText) loginDialog.findViewById(R.id.forget_psw_pwd);
		forget_psw_btn = (Button) loginDialog.findViewById(R.id.forget_psw_btn);

		forget_psw_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 判断网路
				if (Tool.isNetworkAvailable(LoginActivity.this)) {
					// The checks are separate ifs, so the last failing one wins. For example, an
					// empty mobile sets the "under 11 digits" message, then the "enter mobile"
					// message, and a 3-character password then replaces both with the password
					// message.
					boolean validata = true;
					String error = null;
					Map<String, String> map = new HashMap<String, String>();
					if (forget_psw_mobile.getText().toString().trim().length() < 11) {
						error = "输入的手机号不足11位";
						validata = false;
					}
					if (forget_psw_mobile.getText().toString().trim().length() > 11) {
						error = "输入的手机号大于11位";
						validata = false;
					}
					if (TextUtils.isEmpty(forget_psw_mobile.getText().toString().trim())) {
						error = "请输入手机号";
						validata = false;
					}
					// The verification code is sent as typed and is not checked here.
					if (forget_psw_pwd.getText().toString().trim().length() <= 5) {
						error = "请输入至少6位数的密码";
						validata = false;
					}
					if (!validata) {
						Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
					} else {
						map.put("mobile", forget_psw_mobile.getText().toString().trim());
						map.put("vCode", forget_psw_code.getText().toString().trim());
						map.put("password", forget_psw_pwd.getText().toString().trim());

						NetAccess.post("getBackPassword.action", map, forgetCallBack);

					}
				}

			}
		});

		// If a user is already stored, the saved mobile and password are filled in and login()
		// runs at once, so the screen can sign in without a tap.
		User user = getGarlaliaApplication().getCurrentUser();
		if (getGarlaliaApplication().getCurrentUser() != null) {
			login_mobileET.setText(user.getMobile());
			login_pwdET.setText(user.getPwd());
			login();
		}

	}

	@Override
	public void finish() {
		// The dialog is dismissed before the activity goes away, and setResult comes before
		// super.finish so the caller receives result.
		pDialog.dismiss();
		setResult(result);
		super.finish();
	}

	/**
	 * Packs the resource title and the URL as the "title" and "url" extras that BrowserActivity is
	 * started with.
	 */
	private Intent getBrowserIntent(int res_id, String url) {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, BrowserActivity.class);
		Bundle data = new Bundle();
		data.putString("title", getResources().getString(res_id));
		data.putString("url", url);
		intent.putExtras(data);
		return intent;
	}

	/**
	 * Entry point for every login path. Without a network only a toast is shown; otherwise
	 * validation and the request happen later, when CheckUpdateAndInstall.checkVersion messages
	 * loginHandler.
	 */
	protected void login() {
		// 判断网路
		if (Tool.isNetworkAvailable(this)) {
			// 检查版本升级信息
			CheckUpdateAndInstall.checkVersion(this, false, loginHandler);
		} else {
			Toast.makeText(LoginActivity.this, "目前没有网络，请稍后重试！", Toast.LENGTH_SHORT).show();
		}

	}

	/***
	 * 第二步 登录用户名 密码验证
	 */
	private final Handler loginHandler = new Handler() {
		// The message contents are ignored; any message runs validation on the current field
		// values. With an empty mobile the "enter mobile" message replaces the length message and
		// the password is not checked. With an 11-digit mobile and an empty password the "enter
		// password" message is shown.
		public void handleMessage(Message msg) {

			boolean validata = true;
			String error = null;
			CharSequence _mobile = login_mobileET.getText();
			CharSequence _pwd = login_pwdET.getText();
			if (_mobile.length() < 11) {
				error = "输入的手机号不足11位";
				validata = false;
			}
			if (_mobile.length() > 11) {
				error = "输入的手机号大于11位";
				validata = false;
			}
			if (TextUtils.isEmpty(_mobile)) {
				error = "请输入手机号";
				validata = false;
			} else {
				if (TextUtils.isEmpty(_pwd)) {
					error = "请输入密码";
					validata = false;
				}
			}
			if (!validata) {
				Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
			} else {
				// 判断网路
				if (Tool.isNetworkAvailable(LoginActivity.this)) {
					// The progress dialog is made non-cancelable and stays up until loginCallBack
					// dismisses it on success or failure.
					pDialog.setTitleText("登录中... ...");
					pDialog.show();
					pDialog.setCancelable(false);
					ServerLayer.getInstance().login(_mobile.toString(), _pwd.toString(), loginCallBack);
				} else {
					showTips("网络不给力");
				}
			}
		}
	};

	/**
	 * 登录结果回调
	 */
	private final NetAccess.NetCallBack<Map> loginCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map map) {
			// Handles two response shapes. A response with "key" is the first step: the key goes
			// into the shared NetAccess.skey and openId drives a second request. A response with
			// "userId" is the final user record. A response with neither only dismisses the
			// dialog.
			pDialog.dismiss();

			if (map.get("key") != null) {
				NetAccess.skey = map.get("key").toString().trim();// 第一步
				String openId = map.get("openId").toString().trim();

				RequestParams params = new RequestParams();
				JSONObject jos = new JSONObject();
				try {
					jos.put("openId", openId);
					// The channel is "A2" when running under the patient package name and "A1"
					// under any other package.
					jos.put("channel", getPackageName().equals("com.garlalia.medical.patient") ? "A2" : "A1");
					jos.put("jpushId",jpushRegistrationId);
					params.addQueryStringParameter("content", EDHandle.encryption(jos));
					// Passes this same callback, so the LogonByOpenId response comes back into
					// onSuccess and is expected to take the userId branch.
					NetAccess.post("LogonByOpenId.action", params, this);// 第二步
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (map.get("userId") != null) {
				Gson gson = new Gson();
				// The whole response map is turned back into JSON so Gson can fill User from
				// matching field names.
				User u = gson.fromJson(new JSONObject(map).toString(), User.class);

				// 如果是医生,分解出医生的信息
				if (map.get("doctorInfo") != null) {
					// 角色类型 0 普通用户 1 医生
					@SuppressWarnings("unchecked")
					Map<String, String> doc = (Map<String, String>) map.get("doctorInfo");
					// The doctor status is read from the top-level response, while title and
					// degree come from the nested doctorInfo map.
					u.setDocStatus(String.valueOf(map.get("status")));
					u.setTitle(String.valueOf(doc.get("title")));
					u.setAcademicDegree(String.valueOf(doc.get("academicDegree")));
				}
				// The stored password comes from the login field, not the server, so any path that
				// calls login must fill login_pwdET first.
				u.setPwd(login_pwdET.getText().toString().trim());
				UserDao userDao = new UserDao(LoginActivity.this);
				try {
					// Stored user info is cleared before the account type is checked, so it is
					// gone even when the account is then rejected.
					userDao.deleteUserInfo();
				} catch (DbException e1) {
					e1.printStackTrace();
				}

				// A userType of "1" is accepted only in the doctor package and "0" only in the
				// patient package; a mismatch leaves the activity open with a toast. A blank or
				// other userType is accepted in either package.
				if (SysUtils.IsNotBlank(u.getUserType()) && u.getUserType().equals("1")) {
					if (!getPackageName().equals("com.garlalia.medical.doctor")) {
						Toast.makeText(LoginActivity.this, "该用户是医生帐号，请到医生端登录！", Toast.LENGTH_SHORT).show();
					} else {
						getGarlaliaApplication().setUser(u);
						result = RESULT_OK;
						LoginActivity.this.finish();
					}
				} else if (SysUtils.IsNotBlank(u.getUserType()) && u.getUserType().equals("0")) {
					if (!getPackageName().equals("com.garlalia.medical.patient")) {
						Toast.makeText(LoginActivity.this, "该用户是普通帐号，请到用户端登录！", Toast.LENGTH_SHORT).show();
					} else {
						getGarlaliaApplication().setUser(u);
						result = RESULT_OK;
						LoginActivity.this.finish();
					}
				} else {
					getGarlaliaApplication().setUser(u);
					result = RESULT_OK;
					LoginActivity.this.finish();
				}

			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			pDialog.dismiss();
			Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1001 with RESULT_OK is handled; the returned mobile and password
		// extras fill the login fields and start a login.
		if (1001 == requestCode && RESULT_OK == resultCode) {
			String mobile = data.getExtras().getString("mobile");
			String password = data.getExtras().getString("password");
			login_mobileET.setText(mobile);
			login_pwdET.setText(password);
			login();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and the app is sent to the background instead of finishing, so no
		// result is delivered to the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DeviceLayer.getInstance().putToBackground(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** 注册 **/
	public void register() {
		boolean validata = true;
		CharSequence _name = name.getText();
		CharSequence _mobile = reg_mobile.getText();
		CharSequence _code = reg_code.getText();
		CharSequence _pwd = reg_pwd.getText();

		String error = "";

		// Unlike the login checks, this is an else-if chain, so only the first failing rule is
		// reported. The mobile is only checked for being non-empty, and the code is not checked.
		if (name.getText().toString().trim().equals("")) {
			error = "请填写真实姓名";
			validata = false;
		} else if (name.getText().toString().trim().length() > 24) {
			error = "真实姓名要小于24个字";
			validata = false;

		} else if (reg_mobile.getText().toString().trim().equals("")) {
			error = "请填写手机号码";
			validata = false;
		}
		else if (reg_pwd.getText().toString().trim().equals("")) {
			error = "请输入密码";
			validata = false;

		} else if (reg_pwd.getText().toString().trim().length() < 6) {
			error = "密码至少6位！";
			validata = false;
		}

		if (!validata) {
			Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
		} else {
			if (Tool.isNetworkAvailable(LoginActivity.this)) {
				RequestParams params = new RequestParams();
				JSONObject jos = new JSONObject();
				try {
					jos.put("realName", _name.toString());
					jos.put("password", _pwd.toString());
					jos.put("identifyingCode", _code.toString().trim());
					jos.put("mobile", _mobile.toString());
					// The account type sent to the server follows the package: "1" under the
					// doctor package, "0" otherwise.
					if (this.getPackageName().equals("com.garlalia.medical.doctor"))
						jos.put("userType", "1");
					else
						jos.put("userType", "0");

					// NetAccess.skey is shared static state that loginCallBack also overwrites
					// with the server key; here a fixed value is set before the payload is
					// encrypted and posted.
					NetAccess.skey = "PLACEHOLDER_SKEY";
					params.addQueryStringParameter("content", EDHandle.encryption(jos));
					NetAccess.post("userRegister.action", params, mRequestCallBack);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 注册返回
	 */
	private final NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {

			Gson gson = new Gson();
			// The registered user is stored on the application before the follow-up login, which
			// loginCallBack later replaces once it accepts the user.
			User u = gson.fromJson(new JSONObject(map).toString(), User.class);

			getGarlaliaApplication().setUser(u);
			Toast.makeText(LoginActivity.this, "注册成功！", Toast.LENGTH_LONG).show();

			// 注册成功跳转登录
			String phone = reg_mobile.getText().toString();
			String passwd = reg_pwd.getText().toString();
			// This login skips the version check, the field validation and the progress dialog of
			// the normal path; loginCallBack still dismisses pDialog, which has no effect when it
			// is not showing.
			if (!phone.isEmpty() && !passwd.isEmpty()) {
				login_pwdET.setText(passwd);// loginCallBack stores the password from login_pwd
				ServerLayer.getInstance().login(phone, passwd, loginCallBack);
			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();

		}
	};

	/**
	 * 忘记密码
	 */
	private final NetAccess.NetCallBack<Map> forgetCallBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			// On success the dialog returns to the login side, where the user can log in with the
			// new password.
			loginDialog.flipBack();
			Toast.makeText(LoginActivity.this, R.string.password_modify_success, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(HttpException error, String msg) {

			Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();

		}
	};

	/**
	 * One listener is shared by the buttons on the page, the login dialog and the register dialog
	 * and dispatches on view id; ids with no case fall through to default and do nothing.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				// 登录页 立即登录
				case R.id.login_login_btn:
					login();
					break;

				// 忘记密码获取验证码
				case R.id.forget_psw_identify_code:
					getForgetPswIdentifyCode();
					break;

				// 登录页 立即注册
				case R.id.go_register_btn:
					registerDialog.show();
					break;

				// 首页登录
				case R.id.login_btn:
					loginDialog.show();
					break;

				// 使用协议
				case R.id.user_agreement:
					useAgreement();
					break;
				// 隐私政策
				case R.id.privacy_policy:
					privacypolicy();
					break;

				case R.id.register_get_identify_code:
					getIdentifyCode();
					break;
				case R.id.register_btn:
					register();
					break;
				default:
					break;
			}
		}

		/**
		 * 获取验证码
		 */
		protected void getIdentifyCode() {
			// 获取验证码
			ServerLayer.getInstance().getIdentifyCode(reg_mobile.getText().toString(), register_get_identify_code);
		}

		// The TextView is handed to ServerLayer along with the mobile, as the registration code
		// button is in getIdentifyCode.
		protected void getForgetPswIdentifyCode() {
			// 获取验证码
			ServerLayer.getInstance().getIdentifyCode(forget_psw_mobile.getText().toString(), forget_psw_identify_code);
		}

		/**
		 * 打开使用协议
		 */
		private void useAgreement() {
			// The agreement page is served from Dict.SERVER_ADDRESS, while the privacy page below
			// uses Dict.LICENSE_HOST.
			startActivity(
					getBrowserIntent(R.string.service_agreement,
							"http://" + Dict.SERVER_ADDRESS + "/mumbaby/solid/service_agreement.html"));
		}

		/**
		 * 打开隐私政策
		 */
		public void privacypolicy() {
			startActivity(
					getBrowserIntent(R.string.privacy_policy,
							"http://" + Dict.LICENSE_HOST + LICENSE_PATH + "privacy_policy.html"));
		}

	};

	/**
	 * Used only to build the privacy policy URL; it carries the slashes on both ends, so
	 * LICENSE_HOST is joined with no separator.
	 */
	private static final String LICENSE_PATH = "/licenses/";

	/**
	 * Filled by the user, by the stored-user auto-login, by onActivityResult and by the
	 * registration callback before login runs.
	 */
	EditText login_mobileET;
	EditText login_pwdET;
	private FlipDialog loginDialog;

	private TextView register_btn;
	private EditText name;
	private EditText reg_mobile;
	private EditText reg_code;
	private EditText reg_pwd;
	private TextView register_get_identify_code;
	/** 注册   **/
	private Dialog registerDialog;

	private EditText forget_psw_mobile;
	private EditText forget_psw_code;
	private TextView forget_psw_identify_code;
	private EditText forget_psw_pwd;
	private Button forget_psw_btn;

	private TextView logon_md;
	private TextView agree_and;
	private TextView doctor_agree;

}
