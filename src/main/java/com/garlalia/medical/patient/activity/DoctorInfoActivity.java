/*
 * Shows a doctor's profile, passed in as JSON, and lets the patient act on it according to the
 * extras the screen was started with. initControl reads the "type" extra and the body's isFriend
 * value to choose the bottom bar: agree/refuse for a pending request, add-friend or send-message
 * buttons, or none for the user's own profile. The id read from the body feeds the delete, ignore,
 * chat and add actions, and isFriend decides whether the delete menu item appears. Each network
 * callback sets a result and finishes the activity on success, or shows an error dialog on
 * failure.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.bussiness.UserFriendService;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.CircularImage;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lovebugs.sweetalert.SweetAlertDialog;
import com.lovebugs.utils.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 医生信息处理界面
 */
public class DoctorInfoActivity extends BaseActivity {

	// 我的医生模块 加为好友
	@ViewInject(R.id.user_doctor_addfriendbtn)
	private LinearLayout user_doctor_addfriendbtn;

	// 底部发短信按钮
	@ViewInject(R.id.user_doctor_sendmsgbtn)
	private LinearLayout user_doctor_sendmsgbtn;

	/**
	 * Accept and decline buttons of the pending-request bar, looked up by id in initControl rather
	 * than injected.
	 */
	private Button doctor_info_agree;
	private Button doctor_info_refuse;
	private SweetAlertDialog pDialog = null;
	/**
	 * Current user, filled only when a deletion succeeds, so the friend list can be reloaded for
	 * that user.
	 */
	private User user;

	@ViewInject(R.id.user_doctor_agreeorrefuse)
	private LinearLayout user_doctor_agreeorrefuse;

	@ViewInject(R.id.user_info_doctor_detail_info)
	private ScrollView user_info_doctor_detail_info;
	/**
	 * Friend record from the UserFriend extra; the agree handler reads its user id, and both
	 * request callbacks set its online status and return it in the result intent.
	 */
	private UserFriend uf;

	// 医生id
	private String id;
	// 连医生号
	@ViewInject(R.id.already_friends_info_id)
	private TextView already_friends_info_id;
	// 教育经历
	@ViewInject(R.id.already_friends_info_education)
	private TextView already_friends_info_education;
	// 所在医院
	@ViewInject(R.id.already_friends_info_company)
	private TextView already_friends_info_company;
	// 科别
	@ViewInject(R.id.already_friends_info_company_content)
	private TextView already_friends_info_company_content;
	// 职称
	@ViewInject(R.id.already_friends_info_company_title)
	private TextView already_friends_info_company_title;
	// 擅长
	@ViewInject(R.id.already_friends_info_be_good_at_content)
	private TextView already_friends_info_be_good_at_content;
	// 学术成果
	@ViewInject(R.id.already_friends_info_introduction_content)
	private TextView already_friends_info_introduction_content;
	// 科研情况
	@ViewInject(R.id.already_friends_info_information_content)
	private TextView already_friends_info_information_content;
	// 显示name的ImageView
	@ViewInject(R.id.already_friends_info_face)
	private CircularImage already_friends_info_face;

	// 姓名
	@ViewInject(R.id.already_friends_info_name)
	private TextView already_friends_info_name;
	// 性别
	@ViewInject(R.id.already_friends_info_sex)
	private ImageView already_friends_info_sex;
	// 年龄
	@ViewInject(R.id.already_friends_info_age)
	private TextView already_friends_info_age;

	@ViewInject(R.id.afi_information_content)
	private LinearLayout afi_information_content;

	@ViewInject(R.id.afi_company_content)
	private LinearLayout afi_company_content;

	@ViewInject(R.id.afi_good_at_content)
	private LinearLayout afi_good_at_content;

	@ViewInject(R.id.already_friends_info_information)
	private TextView already_friends_info_information;

	// 擅长title
	@ViewInject(R.id.already_friends_info_be_good_at)
	private TextView already_friends_info_be_good_at;

	@ViewInject(R.id.already_friends_info_introduction)
	private TextView already_friends_info_introduction;
	@ViewInject(R.id.afi_introduction_content)
	private LinearLayout afi_introduction_content;
	@ViewInject(R.id.afi_introduction_line)
	private TableRow afi_introduction_line;
	// 擅长
	@ViewInject(R.id.afi_good_at_line)
	private TableRow afi_good_at_line;
	@ViewInject(R.id.doctor_send)
	private TextView doctor_send;
	@ViewInject(R.id.doctor_add)
	private TextView doctor_add;

	/**
	 * Set only in initControl, when the body reports isFriend as "true" outside the own-profile
	 * case; onPrepareOptionsMenu reads it.
	 */
	private boolean isFriend = false;

	@Override
	public int getLayoutId() {
		return R.layout.activity_doctor_info;
	}

	@Override
	public int getOptionMenuId() {
		return R.menu.activity_doctor_info_menu;
	}

	 @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		 // The delete-friend item shows only for an existing friend; the Doctor_friend and myself
		 // types leave isFriend false, so it stays hidden there.
		 menu.findItem(R.id.activity_doctor_info_delete_friend).setVisible(isFriend);
		 return super.onPrepareOptionsMenu(menu);
	}
	 
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not, so super.onOptionsItemSelected is never
		// reached from here.
		switch (item.getItemId()) {
		case R.id.activity_doctor_info_delete_friend:
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("确定要删除好友吗？")
			.setConfirmText("确定").setConfirmClickListener(
					new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							// The request starts only after the user confirms, and sends this
							// profile's id as friendId.
							Map<String, String> map = new HashMap<String, String>();
							map.put("friendId", id);
							NetAccess.post("delUserFriendByUserId.action", map, deletedoctorBack);
							sDialog.setConfirmClickListener(null).dismiss();
						}
					}).setCancelText("取消").show();
			break;

		default:
			break;
		}
		return true;
	}
	 private final NetAccess.NetCallBack<Map> deletedoctorBack = new NetAccess.NetCallBack<Map>() {
			@Override
			public void onSuccess(Map map) {
				UserFriendService ufs = new UserFriendService(
						DoctorInfoActivity.this);
				// Starts a reload of the current user's friend list from the network, then closes
				// the screen with RESULT_OK.
				user = getGarlaliaApplication().getCurrentUser();
				ufs.getAllFriendFromNet(user.getUserId(), user);
				
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				showErrorAlertDialog(msg);
			}
		};

	@Override
	public void initControl() {
		Bundle extra = getIntent().getExtras();
		// getExtras must not be null: these reads sit outside the try block below, so a missing
		// Bundle fails here. ShowSendMsg defaults to true when absent.
		uf = (UserFriend) extra.getSerializable("UserFriend");
		boolean showSendMsg = extra.getBoolean("ShowSendMsg", true);
		user_doctor_addfriendbtn = (LinearLayout) findViewById(R.id.user_doctor_addfriendbtn);
		doctor_info_refuse = (Button) findViewById(R.id.doctor_info_refuse);
		doctor_info_agree = (Button) findViewById(R.id.doctor_info_agree);
		doctor_info_refuse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declines with id, which is only set once the JSON below parses; the agree
				// handler instead uses the UserFriend extra's user id.
				if (Tool.isNetworkAvailable(DoctorInfoActivity.this)) {
					ServerLayer.getInstance().ignoreNewFriendRequest(
							id, noRequestCallBack);
				} else {
					if (pDialog != null) {
						pDialog.dismiss();
					}
					showTips("网络不给力");
				}
			}
		});
		doctor_info_agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Tool.isNetworkAvailable(DoctorInfoActivity.this)) {
					// Accepts with the requester's id from uf, so this path needs the UserFriend
					// extra; the other arguments are fixed values.
					ServerLayer.getInstance().acceptNewFriendRequest(
							uf.getUserId(), "我的医生", "1",
							mRequestCallBack);
				} else {
					if (pDialog != null) {
						pDialog.dismiss();
					}
					showTips("网络不给力");
				}
			}
		});
		// Any parse or lookup failure in this block is only logged: views set before the failing
		// step keep their values, and later ones stay as the layout defines them.
		try {
			String jsonstr = extra.getString("JSON");
			JSONObject result = new JSONObject(jsonstr);
			Bundle bundle = this.getIntent().getExtras();
			String type = bundle.getString("type");
			JSONObject InfoResult = result.getJSONObject("body");
			// 连医生id
			id = InfoResult.get("userId").toString().trim();
			already_friends_info_id.setText("连医生号  "+id);
			// Doctor_friend marks a pending request, so only the agree/refuse bar is shown.
			if (TextUtils.equals(type, "Doctor_friend")) {
				user_doctor_addfriendbtn.setVisibility(View.GONE);
				user_doctor_sendmsgbtn.setVisibility(View.GONE);
				user_doctor_agreeorrefuse.setVisibility(View.VISIBLE);

			} else if (TextUtils.equals(type, "myself")) {
				// One's own profile has no bottom bar, so the scroll view's bottom margin drops to
				// 0; the cast needs the scroll view's layout params to be RelativeLayout ones.
				user_doctor_addfriendbtn.setVisibility(View.GONE);
				user_doctor_sendmsgbtn.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams)user_info_doctor_detail_info.getLayoutParams()).bottomMargin = 0;
			}else if (InfoResult.has("isFriend")) {
				// Buttons are chosen only when title is not 我的资料. isFriend is compared with the
				// strings "true" and "false"; any other value leaves both buttons as the layout
				// sets them.
				if (!(InfoResult.has("title") && InfoResult.get("title").equals("我的资料"))) {
					if (InfoResult.get("isFriend").equals("true")) {
						// ShowSendMsg=false keeps the chat button hidden even for a friend, while
						// the delete menu item still appears.
						user_doctor_sendmsgbtn.setVisibility(showSendMsg?View.VISIBLE:View.GONE);
						isFriend = true;
					} else if (InfoResult.get("isFriend").equals("false")) {
						user_doctor_addfriendbtn.setVisibility(View.VISIBLE);
					}
				}

			}
			// 年龄
			if (InfoResult.has("age")) {
				// An empty age is shown empty; otherwise 岁 is appended, so "42" becomes "42岁".
				if (InfoResult.getString("age").equals("")) {
					already_friends_info_age.setText(InfoResult.getString("age"));
				} else {
					already_friends_info_age.setText(InfoResult.getString("age")+ "岁");
				}

			}
			if (InfoResult.has("sex")) {
				// Sex "1" and "2" pick the two icons; any other value leaves the icon's background
				// unchanged.
				if (InfoResult.getString("sex").equals("1")) {
					already_friends_info_sex.setBackgroundResource(R.drawable.man_sex);
				}
				if (InfoResult.getString("sex").equals("2")) {
					already_friends_info_sex.setBackgroundResource(R.drawable.wuman_sex);
				}
			}
			if (InfoResult.has("realName")) {
				already_friends_info_name.setText(InfoResult.getString(
						"realName").trim());
				// The face view gets an image derived from the trimmed name and keeps that name as
				// its tag.
				SysUtils.setImageByLastName(InfoResult.getString("realName").trim(), already_friends_info_face);
				already_friends_info_face.setTag(InfoResult.getString("realName").trim());
			}
			if (InfoResult.has("head")) {
				// Only a non-blank head value starts an asynchronous load into the same face view,
				// after the name-based image was set.
				if (SysUtils.IsNotBlank(InfoResult.getString("head"))) {
					BitmapHelper.setAsyncBitmap(this,
							already_friends_info_face, InfoResult.getString(
									"head").trim());
				} 
			}
			// getJSONObject throws, rather than returning null, when doctorInfo is missing, which
			// sends control to the catch; each getString below also throws on a missing key, so
			// the fields after it stay unset.
			JSONObject docinfo = InfoResult.getJSONObject("doctorInfo");

			if (docinfo != null) {
				already_friends_info_education.setText(docinfo
						.getString("academicDegree"));
				already_friends_info_company.setText(docinfo
						.getString("hospital"));
				already_friends_info_company_content.setText(docinfo
						.getString("dept"));
				already_friends_info_company_title.setText(docinfo
						.getString("title"));
				already_friends_info_be_good_at_content.setText(docinfo
						.getString("educationBg"));
				already_friends_info_introduction_content.setText(docinfo
						.getString("academicAch"));
				already_friends_info_information_content.setText(docinfo
						.getString("deptSurvey"));

			}
	
		} catch (Exception e) {
			e.printStackTrace();

		}
		

	}

	

	/**
	 * Click handler for a layout view; it closes the screen without setting a result.
	 */
	public void finish(View view) {
		super.finish();
	}
	/**
	 * Both buttons open their target with the profile's id and userType 1 under request code 1001;
	 * clicks from any other view do nothing.
	 */
	public void docviewClick(View view) {
		Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.putExtra("userType", 1);
		switch (view.getId()) {
		case R.id.user_doctor_sendmsgbtn:
			 // 发送短信按钮
			intent.setClass(this, ChatMainActivity.class);
			startActivityForResult(intent, 1001);
			break;
		case R.id.user_doctor_addfriendbtn:
			 // 添加按钮
			intent.setClass(this, NewFriendSendActivity.class);
			startActivityForResult(intent, 1001);
			break;

		default:
			break;
		}
	}

	private NetAccess.NetCallBack<Map> noRequestCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map map) {
			// Ignoring a request marks the friend record with status "2" and returns it to the
			// caller with RESULT_OK.
			uf.setOnlineStatus("2");
			Intent intent = new Intent();
			intent.putExtra("UserFriend", uf);
			setResult(RESULT_OK, intent);
			Toast.makeText(DoctorInfoActivity.this, "已忽略", Toast.LENGTH_LONG)
					.show();
			finish();
		}

		@Override
		public void onFailure(HttpException e, String errorMsg) {
			showErrorAlertDialog(errorMsg);
		}
	};

	private NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			// Accepting marks the record with status "1"; the rest matches the ignore callback.
			uf.setOnlineStatus("1");
			Intent intent = new Intent();
			intent.putExtra("UserFriend", uf);
			setResult(RESULT_OK, intent);
			Toast.makeText(DoctorInfoActivity.this, "添加成功！", Toast.LENGTH_LONG)
					.show();
			finish();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			showErrorAlertDialog(msg);
		}
	};
}
