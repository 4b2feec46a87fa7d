/*
 * Shows the pending friend requests held in the shared `ServerLayer` `newFriends` list and lets
 * the user accept them. `initControl` binds an adapter directly to that list, and `fillData`
 * chooses between the list and an empty-state image. `agreedToAddFriend` sends an acceptance
 * through `ServerLayer`, and `mRequestCallBack` reports the outcome. A detail screen returning
 * under request code 1005 updates the accept status in the shared list. Leaving the activity
 * always reports `RESULT_OK`.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.NewFriendAdapter;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lovebugs.sweetalert.SweetAlertDialog;
import com.lovebugs.utils.Tool;

import java.util.Map;

/**
 * 添加好友
 */
public class NewFriendActivity extends BaseActivity{

	@ViewInject(R.id.list_view)
	private ListView list_view;

	@ViewInject(R.id.new_friend_no_friend_image)
	private ImageView noFriendImage;

	private TextView new_friend_title;

    private String jsonstr;

	private String uptId;// 需要更新的好友id

	private User user;

    private NewFriendAdapter adapter;

	private UserFriendDao userFriendDao;

	private SweetAlertDialog pDialog = null;

	/**
	 * 返回值
	 */
	private int result = RESULT_CANCELED;

	@Override
	public int getLayoutId() {
		return R.layout.new_friend;
    }

	@Override
	public void initControl() {

		userFriendDao = new UserFriendDao(this);
		// The progress dialog is created once and reused by every accept request. `finish` and
		// `onDestroy` dismiss it, so `initControl` must have run before either is called.
		pDialog = new SweetAlertDialog(this, 5);
		user = getGarlaliaApplication().getCurrentUser();
		// The adapter wraps the singleton's list itself rather than a copy, so changes made
		// through `ServerLayer` show up after `notifyDataSetChanged`.
		adapter = new NewFriendAdapter(this,ServerLayer.getInstance().newFriends,user);
		list_view.setAdapter(adapter);

		// The launching intent must carry extras, since `bd` is dereferenced without a check.
		Bundle bd = getIntent().getExtras();
		jsonstr = bd.getString("JSList");
        fillData();
	}

    private void fillData(){
        // Both views are hidden first, so exactly one ends up visible: the image when the list is
        // empty, the list otherwise.
        noFriendImage.setVisibility(View.GONE);
        list_view.setVisibility(View.GONE);

        if (ServerLayer.getInstance().newFriends.size() == 0){
            noFriendImage.setVisibility(View.VISIBLE);
        }else {
            list_view.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only `RESULT_OK` results are handled, and for code 1005 the data intent is expected to
		// hold a serializable `"UserFriend"`.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1005:
				// 好友详情返回后更新接受状态
				UserFriend uf = (UserFriend) data.getSerializableExtra("UserFriend");
				ServerLayer.getInstance().updateNewFriendAcceptStatus(uf.getUserId(),uf.getOnlineStatus());
                adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void finish() {
		// 无论什么出错，销毁此页面就是-1
		result = RESULT_OK;
		pDialog.dismiss();
		setResult(result);
		super.finish();
	}



	@Override
	protected void onDestroy() {
		result = RESULT_OK;
		pDialog.dismiss();
		setResult(result);
		super.onDestroy();
	}

	/**
	 * 同意添加为好友
	 *
	 * @param friendId
	 */
	public void agreedToAddFriend(String friendType, String friendId) {
		if (Tool.isNetworkAvailable(this)) {
			pDialog.setTitleText("添加中... ...");
			pDialog.show();
			pDialog.setCancelable(false);
			// A `friendType` of `"1"` switches to the doctor group with permission `"1"`. Any
			// other value, including null (which `TextUtils.equals` tolerates), keeps the
			// defaults.
			String groupName = "我的好友";// 好友分组名称，默认为“我的好友”
			String permission = "0";// 分享权限：0-普通好友，1-医生好友。默认为0。

			// 医生好友默认分组为“我的医生”
			if (TextUtils.equals(friendType, "1")) {
				groupName = "我的医生";
				permission = "1";
			}

			ServerLayer.getInstance().acceptNewFriendRequest(friendId, groupName, permission,mRequestCallBack);
			// Records which friend the in-flight acceptance is for.
			uptId = friendId;
		} else {
			// When offline, nothing is sent: the dialog is dismissed even if it was never shown,
			// and a tip is displayed instead.
			pDialog.dismiss();
			showTips("网络不给力");
		}
	}

	/**
	 * A single callback is shared by all acceptances. Success swaps the progress dialog for a
	 * confirmation whose button refreshes the list, and failure shows the server's message.
	 */
	private NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			pDialog.dismiss();

			(new SweetAlertDialog(NewFriendActivity.this,2))
					.setTitleText("添加成功")
					.setConfirmText("返回")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							adapter.notifyDataSetChanged();
						}
					}).show();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			pDialog.dismiss();
			showErrorAlertDialog(msg);
		}
	};

}
