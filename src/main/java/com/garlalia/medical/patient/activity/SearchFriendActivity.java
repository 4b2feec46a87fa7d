/*
 * Lets the user look up another account by mobile number, typed in or read back from the QR-code
 * or camera-scan screens, and opens that account's profile. As text is typed, the watcher shows or
 * hides a clickable row holding the number. Tapping that row, or the keyboard's search key, runs
 * goPersonalDataDocActivity, which posts the number and shows the shared progress dialog.
 * mRequestCallBack dismisses the dialog, reads the reply and opens either the doctor screen or the
 * user screen. The QR and scan screens both use request code 1001, so onActivityResult unwraps
 * their returned "mobile" and runs the same search.
 */
package com.garlalia.medical.patient.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.sweep.SweepMainActivity;
import com.lidroid.xutils.exception.HttpException;
import com.lovebugs.sweetalert.SweetAlertDialog;
import com.lovebugs.utils.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendActivity extends BaseActivity{
	private TextView texta;
	private TextView textb;
	private EditText search_mobile;
	private LinearLayout search_friend_mobile;
	private RelativeLayout search_friend_maxs;
	private RelativeLayout search_friend_sweep;
	private TextView search_friend_text;
	private TextView search_friend_search_text;
	
	/**
	 * Created once in initControl and reused for every search. It is shown by
	 * goPersonalDataDocActivity and dismissed by either callback branch, the no-network branch or
	 * finish, so initControl must run before any of these.
	 */
	private SweetAlertDialog pDialog = null;

	public int getLayoutId() {
		return R.layout.search_friend;
	}

	public void initControl() {
		pDialog = new SweetAlertDialog(this, 5);
		search_mobile = (EditText) this.findViewById(R.id.search_mobile);
		search_mobile.addTextChangedListener(textWatcher);
		search_mobile.setOnEditorActionListener(mOnEditorActionListener);
		
		search_friend_mobile = (LinearLayout) this.findViewById(R.id.search_friend_mobile);
		search_friend_mobile.setOnClickListener(mOnClickListener);
		
		search_friend_maxs = (RelativeLayout) this.findViewById(R.id.search_friend_maxs);
		search_friend_maxs.setOnClickListener(mOnClickListener);
		
		search_friend_sweep = (RelativeLayout) this.findViewById(R.id.search_friend_sweep);
		search_friend_sweep.setOnClickListener(mOnClickListener);
		
		search_friend_search_text = (TextView) this.findViewById(R.id.search_friend_search_text);
		texta = (TextView) this.findViewById(R.id.texta);
		textb = (TextView) this.findViewById(R.id.textb);
		search_friend_text = (TextView) this.findViewById(R.id.search_friend_text);
	}
	
	/**
	 * Dismisses the shared progress dialog before the activity closes, so a search that is still
	 * running does not leave it on screen.
	 */
	public void finish() {
		pDialog.dismiss();
		super.finish();
	}

	public void goSearchMobileTextView(View v) {
	}

	/**
	 * 键盘搜索键：收起键盘并搜索
	 */
	public OnEditorActionListener mOnEditorActionListener = new OnEditorActionListener() {
		// Returns true only for the IME search action, which tells the editor the key was
		// consumed; any other action returns false and keeps its default handling.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// 判断actionId是否等于EditorInfo.IME_ACTION_SEARCH，如果等于则进行搜索操作
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Uses the focused view's window token to hide the soft keyboard before the search
				// starts.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				goPersonalDataDocActivity();

				handled = true;
			}
			return handled;
		}
	};
	
	private final OnClickListener mOnClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Dispatches by view id; all three clickable views share this one listener, which
			// initControl registers.
			switch (v.getId()) {
			case R.id.search_friend_mobile:
				goPersonalDataDocActivity();
				break;
			case R.id.search_friend_maxs:
				goMaxCardActivity();
				break;
			case R.id.search_friend_sweep:
				goSweepMainActivity();
				break;
			default:
				break;
			}
		}
	};
	
	private final NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>(){
		@Override
        public void onSuccess(String result) {
				// The dialog is dismissed first, so it closes even if parsing below throws and
				// only a stack trace is printed.
				pDialog.dismiss();
			try {
				
				JSONObject results = new JSONObject(result);
				// A returnCode of "9999" shows a "no such user" toast, but processing still
				// continues into the body.
				if(results.get("returnCode").equals("9999")){
					Toast.makeText(SearchFriendActivity.this, "未有该用户！", Toast.LENGTH_SHORT).show();
				}
				JSONObject InfoResult = results.getJSONObject("body");
				MedicalApp mGarlaliaApp = (MedicalApp) getApplication();
				User user = mGarlaliaApp.getCurrentUser();
				
				String userType = null;
				if(InfoResult.get("userType") != null){
					userType = InfoResult.get("userType").toString().trim();
				}

				String mobile = InfoResult.get("mobile").toString().trim();
				if(user.getMobile().trim().equals(mobile)){
					InfoResult.put("title", "我的资料");
				}
				// A userType of "1" opens DoctorInfoActivity and any other value opens
				// UserInfoActivity. Both receive the raw reply string as the "JSON" extra.
				if(userType.equals("1")){//是医生
					
					Intent intent = new Intent(SearchFriendActivity.this, DoctorInfoActivity.class);
					// The "type" extra is added only when the found mobile equals the current
					// user's mobile or userId, which marks the profile as the user's own.
					if(user.getMobile().equals(mobile) || user.getUserId().equals(mobile)){//同一个手机号
						intent.putExtra("type", "myself");
					}
					intent.putExtra("JSON", result);
					startActivityForResult(intent, Activity.RESULT_OK);
				}else{//不是医生
					
					
					Intent intent = new Intent(SearchFriendActivity.this, UserInfoActivity.class);
					if(user.getMobile().equals(mobile) || user.getUserId().equals(mobile)){//同一个手机号
						intent.putExtra("type", "userself");
					}
					intent.putExtra("JSON", result);
					startActivityForResult(intent, Activity.RESULT_OK);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        @Override
        public void onFailure(HttpException error, String msg) {
        	// On a network failure the dialog is closed and the library's message is shown as a
        	// toast.
        	pDialog.dismiss();
        	Toast.makeText(SearchFriendActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    };
    
    private TextWatcher textWatcher = new TextWatcher() {
    	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the field's trimmed text rather than s. For example, "  138" becomes "138",
			// which makes the row visible with "138" in it, while input of only spaces trims to
			// length 0 and hides the row.
			String searchMobile = search_mobile.getText().toString().trim();
			if(searchMobile.length()>0){
				search_friend_mobile.setVisibility(View.VISIBLE);
				search_friend_search_text.setText(searchMobile);
			}
			if(searchMobile.length()==0){
				search_friend_mobile.setVisibility(View.GONE);
			}
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public void goPersonalDataDocActivity() {
		// Sends the field text untrimmed, unlike the watcher, which trims it for display.
		String mobile = search_mobile.getText().toString();
		MedicalApp mGarlaliaApp = (MedicalApp) getApplication();
		mGarlaliaApp.getCurrentUser();
		
		// The dialog is made non-cancelable, so it stays up until a callback dismisses it.
		if (Tool.isNetworkAvailable(this)){
			pDialog.setTitleText("搜索中... ...");
			pDialog.show();
			pDialog.setCancelable(false);
			Map<String, String> map = new HashMap<String, String>();
			map.put("mobile", mobile);
			// The number is sent under the key "mobile", and the reply arrives as a raw string in
			// mRequestCallBack.
			NetAccess.postForRawResult("findUserInfoByMobile.action", map, mRequestCallBack, true);
		}else{
			pDialog.dismiss();
			Toast.makeText(this, "网络不给力！", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void goMaxCardActivity() {
			// Uses request code 1001, the same code as the scanner, so an OK result from either
			// screen is handled by onActivityResult.
			startActivityForResult(new Intent(this, QrCodeActivity.class), 1001);
	}
	
	public void goSweepMainActivity() {
		// Starts the scanner only when DeviceLayer reports the camera permission as granted;
		// otherwise nothing is launched from here.
		if (DeviceLayer.getInstance().hasPermissionAndShow(Manifest.permission.CAMERA)) {
			startActivityForResult(new Intent(this, SweepMainActivity.class), 1001);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(1001 == requestCode && Activity.RESULT_OK == resultCode){
			Bundle bundle = data.getExtras();
			String mobile = bundle.getString("mobile");
			mobile = mobile.replace("baisheng://", "");
			mobile = mobile.replace("{\"mobile\":\"", "");
			mobile = mobile.replace("\"}", "");
			search_mobile.setText(mobile);
			goPersonalDataDocActivity();
		}
	}
	
}
