/*
 * Shows incoming friend requests, each with a name, a shortened request message, an avatar and an
 * accept button whose state follows the request's status. Accepting hands the request to
 * NewFriendActivity.agreedToAddFriend, so the adapter's context must be that activity. Tapping a
 * pending row posts the person's mobile to findUserInfoByMobile.action. From the reply's userType
 * it then opens the doctor or the user profile screen, passing the raw reply JSON.
 */
package com.garlalia.medical.patient.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.DoctorInfoActivity;
import com.garlalia.medical.patient.activity.NewFriendActivity;
import com.garlalia.medical.patient.activity.UserInfoActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lovebugs.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义适配器
 */
public class NewFriendAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<UserFriend> mList = null;
	private final User user;
	private SweetAlertDialog pDialog = null;

	public NewFriendAdapter(Context ctx, List<UserFriend> list, User user2) {
		this.mList = list;
		this.mContext = ctx;
		this.mInflater = LayoutInflater.from(ctx);
		this.user = user2;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int index) {
		return mList.get(index);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public final class ViewHolder {
		public TextView username;
		public TextView message;
		public ImageView usericon;
		public Button accept_btn;
		public float acceptTextSize;
	}

	/**
	 * Declared below the holder but assigned in the constructor. It is used for resources, bitmap
	 * loading, the accept callback and starting profile screens.
	 */
	public final Context mContext;

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_new_friend_item, null);
			holder.usericon = (ImageView) convertView.findViewById(R.id.usericon);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.message = (TextView) convertView
					.findViewById(R.id.user_message);
			holder.accept_btn = (Button) convertView.findViewById(R.id.accept_btn);
			// The layout's text size is saved in pixels when the row is inflated, so a recycled
			// row can be restored exactly after a status row set it to 12 sp.
			holder.acceptTextSize = holder.accept_btn.getTextSize();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UserFriend uf = mList.get(position);
		holder.username.setText(uf.getRealName());
		// Shows at most the first 13 characters of the request message: a 20-character message is
		// cut to 13, and a 5-character one is shown whole.
		holder.message.setText(uf.getAllow().substring(0,uf.getAllow().length()>13?13:uf.getAllow().length()));
        
		// The button starts as the layout's 接受, so a recycled row bound to a pending request can
		// accept it. Status "1" means already added and "2" means ignored. Both disable the button
		// and make the row unclickable. Any other status, or null, opens the person's profile on tap.
		holder.accept_btn.setEnabled(true);
		holder.accept_btn.setText("接受");
		holder.accept_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.acceptTextSize);
		holder.accept_btn.setBackgroundResource(R.drawable.btn_bg);
		if(uf.getOnlineStatus()!=null){
		if(uf.getOnlineStatus().equals("1")){//如果这个人是加为好友的话 那就不能点击提交
			holder.accept_btn.setEnabled(false);
			holder.accept_btn.setText("已添加");
			holder.accept_btn.setTextSize(12);
			holder.accept_btn.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			convertView.setOnClickListener(null);
		}else if(uf.getOnlineStatus().equals("2")){
			holder.accept_btn.setEnabled(false);
			holder.accept_btn.setText("已忽略");
			holder.accept_btn.setTextSize(12);
			holder.accept_btn.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			convertView.setOnClickListener(null);
		}else{
			convertView.setOnClickListener(new ShowUserInfo(uf));
		}
		}else{
			convertView.setOnClickListener(new ShowUserInfo(uf));
		}

		// The listener captures this row's request, so it is rebound on every getView. Disabled
		// status rows never fire it, and the cast requires the adapter to be hosted by
		// NewFriendActivity.
		holder.accept_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((NewFriendActivity) mContext).agreedToAddFriend(uf.getUserType(), uf.getUserId());
			}
		});
		// Without a head URL the row keeps only the name-initial placeholder; with one, the loaded
		// image replaces it.
		String headhttp = uf.getHead();
		holder.usericon.setTag(uf.getRealName());
		SysUtils.setImageByLastName(uf.getRealName(), holder.usericon);//设置预想图片
		if (!SysUtils.isEmpty(headhttp)) {
			SysUtils.setImageByLastName(uf.getRealName(), holder.usericon);//设置预想图片
			BitmapHelper.setAsyncBitmap(mContext, holder.usericon, headhttp);
		}

		return convertView;
	}
	
	
	
	/**
	 * 显示好友详细资料
	 */
	private class ShowUserInfo implements View.OnClickListener {

		/**
		 * The request this row was bound to; a new listener is created on each bind so it matches
		 * the row's current request.
		 */
		private UserFriend uf;
		
		public ShowUserInfo(UserFriend uf) {
			this.uf = uf;
		}
		
		@Override
		public void onClick(View v) {
			Map<String, String> map = new HashMap<String, String>();
			// The lookup is keyed by the request's mobile number with surrounding spaces trimmed.
			map.put("mobile", uf.getMobile().trim());
			NetAccess.postForRawResult("findUserInfoByMobile.action", map, mRequestCallBack,true);
		}
		private final NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String >() {

			@Override
			public void onSuccess(final String result) {
				if (pDialog != null) {
					pDialog.dismiss();
				}
				try {
					// Expects a body object in the reply. If body, userType or mobile is missing,
					// org.json's get throws JSONException, which is logged, and no screen opens.
					JSONObject jo = new JSONObject(result);
					final JSONObject InfoResult = jo
							.getJSONObject("body");
					String userType = null;
					if (InfoResult.get("userType") != null) {
						userType = InfoResult.get("userType").toString().trim();
					}
					InfoResult.get("mobile").toString().trim();
					// userType "1" opens the doctor profile with type Doctor_friend; any other
					// value opens the user profile with type User_friend. Both screens receive the
					// request and the raw reply.
					if (userType.equals("1")) {// 医生
						final Intent intent = new Intent(mContext, DoctorInfoActivity.class);
						intent.putExtra("type", "Doctor_friend");
						intent.putExtra("UserFriend", uf);
						intent.putExtra("JSON", result);
						// From an activity, the screen is started for a result, so the result
						// comes back to that activity under request code 1005. Any other context
						// starts the screen plainly.
						if (mContext instanceof Activity) {
							((Activity) mContext).startActivityForResult(intent, 1005);
						}
						else{
							mContext.startActivity(intent);
						}
							
					} else {
						// 病人
						final Intent intent = new Intent(mContext, UserInfoActivity.class);
						intent.putExtra("type", "User_friend");
						intent.putExtra("UserFriend", uf);
						intent.putExtra("JSON", result);
						if (mContext instanceof Activity) {
							((Activity) mContext).startActivityForResult(intent, 1005);
						}
						else{
							mContext.startActivity(intent);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Shows the failure message as a short toast; nothing else changes.
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		};
	}

}
