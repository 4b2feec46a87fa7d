/*
 * Composes and sends a friend request. `initControl` prefills the note from the current user's
 * real name. The toolbar confirm item calls `addFriendSend`, which reads the target id and
 * `userType` from the launch extras, builds the form and posts it to `addFriendByFriendId.action`.
 * The screen closes only when the post succeeds.
 */
package com.garlalia.medical.patient.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;

import java.util.HashMap;
import java.util.Map;

public class NewFriendSendActivity extends BaseActivity{

	private EditText add_friend_message;

    @Override
	public int getLayoutId() {
		return R.layout.add_friend;
    }

	@Override
	public int getOptionMenuId() {
		return R.menu.new_friend_send_menu;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.new_friend_send_ok){
			addFriendSend();
		}
		// Returning true consumes every menu item, not just the send button.
		return true;
	}

    @Override
	public void initControl() {

		toolbar.setNavigationIcon(R.drawable.icon_cancel);

		MedicalApp mGarlaliaApp = (MedicalApp)getApplication();
		User user = mGarlaliaApp.getCurrentUser();
		add_friend_message = (EditText)findViewById(R.id.add_friend_message);
		// String concatenation writes `"null"` into the greeting if the real name is null.
		add_friend_message.setText("我是"+user.getRealName()+"请加我。");

	}

	private void addFriendSend() {
        Bundle bd = getIntent().getExtras();
        String id = bd.getString("id");
        // `getInt` yields 0 when `"userType"` is absent, which is treated as an ordinary friend.
        int type = bd.getInt("userType");
        String groupName = "我的好友";// 好友分组名称，默认为“我的好友”
        // Only type 1 selects the doctor group and permission `"1"`. For example, type 0 or 2
        // gives `"我的好友"` and `"0"`.
        if (type == 1){
            groupName = "我的医生";
        }

		Map<String, String> map = new HashMap<String, String>();
		map.put("groupName",groupName);
		// The note is trimmed, so a message of only spaces is sent as an empty string.
		map.put("note",add_friend_message.getText().toString().trim());
		map.put("friendId",id);
		map.put("permission",type == 1 ? "1" : "0");// 分享权限：0-普通好友，1-医生好友。默认为0。

		NetAccess.post("addFriendByFriendId.action", map, new NetAccess.NetCallBack<Map<String, String>>() {
			@Override
			public void onSuccess(Map<String, String> s) {
				Toast.makeText(NewFriendSendActivity.this.getApplicationContext(),"发送成功",Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure the screen stays open with the note intact, so the user can press
				// send again.
				Toast.makeText(NewFriendSendActivity.this.getApplicationContext(),"发送失败",Toast.LENGTH_SHORT).show();
			}
		});


    }
}
