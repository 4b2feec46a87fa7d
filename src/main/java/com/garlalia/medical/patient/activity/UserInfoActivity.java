/*
 * Fills a profile screen from the raw JSON response passed in the JSON extra, reading every field
 * from its body object, and picks the action buttons from the type extra. Clicks are routed by
 * view id through userInfoClick. Add friend and send message open other screens for this user id.
 * Accept and ignore go through ServerLayer, and on success StatusCallBack writes the new status
 * into the UserFriend passed in and returns it to the caller before finishing.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.CircularImage;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 普通用户(非医生)资料：数据来自 extra "JSON"(findUserInfoByMobile.action 的原始应答)。
 * type "userself" 为自己；"User_friend" 为待处理的好友申请，只显示接受/忽略，结果以 "UserFriend" 返回；
 * 其余按 isFriend 显示发消息或加为好友
 */
public class UserInfoActivity extends BaseActivity {

	@ViewInject(R.id.user_info_face)
	private CircularImage user_info_face;
	@ViewInject(R.id.user_info_name)
	private TextView user_info_name;
	@ViewInject(R.id.user_info_sex)
	private ImageView user_info_sex;
	@ViewInject(R.id.user_info_age)
	private TextView user_info_age;
	@ViewInject(R.id.user_info_mobile)
	private TextView user_info_mobile;
	@ViewInject(R.id.user_info_area)
	private TextView user_info_area;
	@ViewInject(R.id.user_info_addfriendbtn)
	private View user_info_addfriendbtn;
	@ViewInject(R.id.user_info_sendmsgbtn)
	private View user_info_sendmsgbtn;
	@ViewInject(R.id.user_info_agreeorrefuse)
	private View user_info_agreeorrefuse;

	/**
	 * The UserFriend from the extras. StatusCallBack updates this same object and returns it.
	 */
	private UserFriend uf;
	// 用户id
	private String id;

	@Override
	public int getLayoutId() {
		return R.layout.activity_user_info;
	}

	@Override
	public void initControl() {
		Bundle extra = getIntent().getExtras();
		uf = (UserFriend) extra.getSerializable("UserFriend");
		String type = extra.getString("type");
		try {
			// userId is read with getString, so a body without it throws and skips every field
			// after it.
			JSONObject body = new JSONObject(extra.getString("JSON")).getJSONObject("body");
			id = body.getString("userId");
			String name = body.optString("realName").trim();
			user_info_name.setText(name);
			// A placeholder based on the name is set first, then replaced asynchronously when head
			// is non-empty.
			SysUtils.setImageByLastName(name, user_info_face);
			if (SysUtils.isNotEmpty(body.optString("head"))) {
				BitmapHelper.setAsyncBitmap(this, user_info_face, body.getString("head"));
			}
			// sex "1" and "2" pick the two sex icons, and any other value leaves the default
			// background.
			if ("1".equals(body.optString("sex"))) {
				user_info_sex.setBackgroundResource(R.drawable.man_sex);
			} else if ("2".equals(body.optString("sex"))) {
				user_info_sex.setBackgroundResource(R.drawable.wuman_sex);
			}
			if (SysUtils.isNotEmpty(body.optString("age"))) {
				user_info_age.setText(body.getString("age") + "岁");
			}
			user_info_mobile.setText(body.optString("mobile"));
			// Empty fields at the ends are trimmed away, but an empty city still leaves two spaces
			// between province and district.
			user_info_area.setText((body.optString("province") + " " + body.optString("city") + " " + body.optString("district")).trim());
			// Only one button set appears. A pending request shows accept and ignore, the user's
			// own profile shows none, and any other type shows send message when isFriend is the
			// text "true" and add friend otherwise.
			if (TextUtils.equals(type, "User_friend")) {
				user_info_agreeorrefuse.setVisibility(View.VISIBLE);
			} else if (!TextUtils.equals(type, "userself")) {
				boolean isFriend = "true".equals(body.optString("isFriend"));
				(isFriend ? user_info_sendmsgbtn : user_info_addfriendbtn).setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 由布局中各按钮的 android:onClick 调用
	 */
	public void userInfoClick(View view) {
		switch (view.getId()) {
		case R.id.user_info_addfriendbtn:
			startActivityForResult(new Intent(this, NewFriendSendActivity.class).putExtra("id", id).putExtra("userType", 0), 1001);
			break;
		case R.id.user_info_sendmsgbtn:
			startActivityForResult(new Intent(this, ChatMainActivity.class).putExtra("id", id).putExtra("userType", 0), 1001);
			break;
		case R.id.user_info_agree:
			// Accepting places the new friend in the fixed group name passed here.
			ServerLayer.getInstance().acceptNewFriendRequest(id, "我的好友", null, new StatusCallBack("1", "添加成功！"));
			break;
		case R.id.user_info_refuse:
			ServerLayer.getInstance().ignoreNewFriendRequest(id, new StatusCallBack("2", "已忽略"));
			break;
		default:
			break;
		}
	}

	/**
	 * 申请处理成功后把状态(1已添加 2已忽略)写入 UserFriend 返回给好友申请列表
	 */
	private class StatusCallBack implements NetAccess.NetCallBack<Map> {
		/**
		 * Status written into UserFriend: "1" after accepting, "2" after ignoring.
		 */
		private final String status;
		private final String tip;

		StatusCallBack(String status, String tip) {
			this.status = status;
			this.tip = tip;
		}

		@Override
		public void onSuccess(Map map) {
			// Stored in onlineStatus and returned under the UserFriend extra with RESULT_OK.
			uf.setOnlineStatus(status);
			setResult(RESULT_OK, new Intent().putExtra("UserFriend", uf));
			Toast.makeText(UserInfoActivity.this, tip, Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// On failure the screen stays open, so the user can try again.
			showErrorAlertDialog(msg);
		}
	}
}
