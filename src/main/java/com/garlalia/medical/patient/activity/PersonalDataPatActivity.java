/*
 * Shows one friend's profile. It reads the friend's record from UserFriendDao using the "id" extra
 * and fills in the name, area, mobile and avatar at once, then asks findUserInfoByMobile.action
 * for sex and age, which mRequestCallBack fills in later. The group label comes from scanning the
 * current user's userIds JSON for a member whose userId matches. Taps open the group-change, chat
 * or archive screens under request code 1001, and onActivityResult passes their RESULT_OK on. The
 * delete menu item asks for confirmation, posts delUserFriendByUserId.action, and on success
 * reloads the friend list from the net and finishes with RESULT_OK.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bussiness.UserFriendService;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lovebugs.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalDataPatActivity extends BaseActivity{
	@ViewInject(R.id.personal_data_patient)
	private LinearLayout personal_data_patient;
	
	private LinearLayout personal_data_patient_change_group;
	private ImageView child_head;
	private TextView child_name;//姓名
	private TextView child_age;//年龄
	private ImageView child_sex;//性别
	private TextView child_area;//地区
	private TextView child_mobile;//手机号码
	private TextView child_group;//分组
	private TextView user_send;
	private TextView personal_data_patient_title;
	private TextView personal_data_patient_delete_friend;
	private ImageView personal_data_patient_go_friend_list;
	/**
	 * Friend id taken from the "id" extra; it keys the local lookup, the group match, the delete
	 * request and the extras of every screen opened from here.
	 */
	private String id;		//传值得到的ID
	/**
	 * Read from the local friend record; it is the only parameter sent to
	 * findUserInfoByMobile.action.
	 */
	private String mobile;   //手机号码
	private TextView child_danang;
	@ViewInject(R.id.afi_company_content)
	private LinearLayout afi_company_content;//健康档案
	/**
	 * Assigned only in the delete success callback, where it supplies the user id for reloading
	 * friends.
	 */
	private User user;

	@Override
	public int getLayoutId() {
		return R.layout.personal_data_patient;
	}

	@Override
	public int getOptionMenuId() {
		return R.menu.personal_data_doctor_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled; only the delete item triggers an action.
		int itemId = item.getItemId();
		if (itemId == R.id.personal_data_doctor_delete_friend) {
			patdeleteFriend();
		}
		return true;
	}

	@Override
	public void initControl() {
		child_head = (ImageView) findViewById(R.id.child_head);
		this.child_name = (TextView) findViewById(R.id.child_name);
		this.child_age = (TextView) findViewById(R.id.child_age);
		this.child_sex = (ImageView) findViewById(R.id.child_sex);
		this.child_area = (TextView) findViewById(R.id.child_area);
		this.child_mobile= (TextView) findViewById(R.id.child_mobile);
		this.child_group= (TextView) findViewById(R.id.child_group);
		
		this.personal_data_patient_change_group= (LinearLayout) findViewById(R.id.personal_data_patient_change_group);
		this.personal_data_patient_change_group.setOnClickListener(mOnClickListener);
		
		this.personal_data_patient= (LinearLayout) findViewById(R.id.personal_data_patient);
		this.personal_data_patient.setOnClickListener(mOnClickListener);
		
		// initData writes to child_name, child_area, child_mobile, child_head and child_group, so
		// it must run after those lookups; user_send and child_danang are found afterwards and
		// initData does not use them.
		this.initData();
		
		this.user_send= (TextView)findViewById(R.id.user_send);
		this.child_danang= (TextView)findViewById(R.id.child_danang);
		
		// afi_company_content is not looked up here; it is filled only through its @ViewInject
		// annotation.
		afi_company_content.setOnClickListener(mOnClickListener);
		
		// Under the package name com.garlalia.medical.patient the archive entry is hidden, so it
		// appears only under other package names.
		if(getPackageName().equals("com.garlalia.medical.patient")){
			afi_company_content.setVisibility(View.GONE);
		}
		
	}
	//点击事件
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each click builds the same intent with id and userType 0; only the change-group and
			// chat cases use it, while the archive case builds its own.
			Intent intent = new Intent();
			intent.putExtra("id",PersonalDataPatActivity.this.id);
			intent.putExtra("userType", 0);
			switch (v.getId()) {
			case R.id.afi_company_content:
				goHealthArchive();
				break;
			case R.id.personal_data_patient_change_group:
				intent.setClass(PersonalDataPatActivity.this, ChangeGroupActivity.class);
				// All three targets share request code 1001, so onActivityResult treats their
				// results alike.
				PersonalDataPatActivity.this.startActivityForResult(intent,1001);
				break;
			case R.id.personal_data_patient:
				intent.setClass(PersonalDataPatActivity.this, ChatMainActivity.class);
				PersonalDataPatActivity.this.startActivityForResult(intent,1001);
				break;
			}
		}

		/**
		 * 跳转到医疗档案
		 */
		private void goHealthArchive() {
			Intent intent=new Intent(PersonalDataPatActivity.this,ArchiveActivity.class);
			// The archive screen receives the friend id under the key "userId", not "id".
			intent.putExtra("userId", id);
			PersonalDataPatActivity.this.startActivityForResult(intent,1001);
		}
	};

	private NetAccess.NetCallBack<Map> deleteRequestCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map map) {
			// After the server deletes the friend, the current user's friends are fetched again
			// before the screen closes with RESULT_OK.
			UserFriendService ufs = new UserFriendService(PersonalDataPatActivity.this);
			user = getGarlaliaApplication().getCurrentUser();
			ufs.getAllFriendFromNet(user.getUserId(), user);
			
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// On failure the message is shown and the screen stays open.
			showErrorAlertDialog(msg);
		}
	};

	private void patdeleteFriend() {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("确定要删除"+name+"好友吗？")
				.setConfirmText("确定")
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								Map<String, String> map = new HashMap<String, String>();
								map.put("friendId", id);
								NetAccess.post("delUserFriendByUserId.action", map, deleteRequestCallBack);
								// The confirm listener is cleared before dismissing so the dialog
								// stops reacting to confirm after the request is sent.
								sDialog.setConfirmClickListener(null).dismiss();

							}
						}).setCancelText("取消").show();
	}

	//点击返回按钮时间
	public void gofriendlist(){
		finish();
	}

	//初始化数据信息
	public void initData() {
		Bundle mBundle = getIntent().getExtras();
		// An "id" extra is required; getExtras returns null when the intent carries no extras.
		id = mBundle.getString("id"); // 获取点击上个姓名传过来的id用作判断
		MedicalApp mGarlaliaApp =(MedicalApp)getApplication();
		final UserFriendDao mUserFriendDao=new UserFriendDao(this);
		//通过id调用数据库中的值，存入到实体类中
		UserFriend uf=mUserFriendDao.getUserFriendById(id);
		name = uf.getRealName();
		child_name.setText(name); // 姓名
		
		mobile=uf.getMobile();//调用后台方法传值
		Map<String, String>map=new HashMap<String, String>();
		map.put("mobile",mobile);
		// Sex and age arrive asynchronously in mRequestCallBack, after the fields below are
		// already filled.
		NetAccess.postForRawResult("findUserInfoByMobile.action", map, mRequestCallBack,true);
		
		// Province, city and district are joined with single spaces, for example "P C D".
		child_area.setText(uf.getProvince()+" "+ uf.getCity()+" " + uf.getDistrict());// 地区
		child_mobile.setText(uf.getMobile());// 电话
		String head = uf.getHead();
		
		// A placeholder based on the name is set first; when a head URL exists, the asynchronously
		// loaded bitmap replaces it.
		SysUtils.setImageByLastName(name, child_head);
		if(SysUtils.isNotEmpty(head) ){
			BitmapHelper.setAsyncBitmap(this, child_head, head);
		}
		
		// 初始化分组
		try {
			if(mUserFriendDao!=null){
				User user = mGarlaliaApp.getCurrentUser();
				// userIds holds a JSON array of groups, each with groupName and a members array
				// whose entries carry userId.
				String userIds = user.getUserIds();
				JSONArray jarr = null;
				try
				{
					// If userIds cannot be parsed, jarr stays null and the group label keeps its
					// layout text.
					jarr = new JSONArray(userIds);
				}
				catch (JSONException e2)
				{
					e2.printStackTrace();
				}
				if(jarr!=null){
					JSONObject jobj = null;
					for (int j = 0; j < jarr.length(); j++) {
						try
						{
							jobj = jarr.getJSONObject(j);
							JSONArray members = jobj.getJSONArray("members");
							// groupName is overwritten for every group read, so after the loop it
							// holds the last group parsed rather than the friend's group.
							groupName = jobj.getString("groupName");
							for (int i = 0; i < members.length(); i++) {
								JSONObject memberJson = members.getJSONObject(i);
								// If the id appears in several groups, the last match wins; with
								// groups A and B both listing userId "7" and id "7", the label
								// shows "B".
								if(id.equals(memberJson.getString("userId"))){
									child_group.setText(groupName);
								}
							}
						}
						catch (JSONException e1)
						{
							// A group missing members or groupName is skipped and the loop
							// continues with the next one.
							e1.printStackTrace();
						}
						
					}
				}
				
					
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	String groupName = null;
	String name=null;

	private NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>() {
		@Override
		public void onSuccess(String result) {
			try
			{
				// The raw response must be an object holding a "body" object; anything else lands
				// in the catch below.
				JSONObject obj = new JSONObject(result);
				JSONObject  InfoResult = obj.getJSONObject("body");
				
				// A sex of "1" sets the man_sex drawable and "2" sets wuman_sex; any other value
				// leaves the background unchanged.
				if(InfoResult.has("sex")){
					if (InfoResult.getString("sex").equals("1")) {
						child_sex.setBackgroundResource(R.drawable.man_sex);
					}	
					if (InfoResult.getString("sex").equals("2")) {
						child_sex.setBackgroundResource(R.drawable.wuman_sex);
					}
				}
					
				// An empty age clears the field and any other value gets 岁 appended ("35" gives
				// "35岁"); a missing age throws and leaves the text unchanged.
				if (!InfoResult.getString("age").equals("")) {
					child_age.setText(InfoResult.getString("age")+"岁");
				}else {
					child_age.setText("");
				}	
				
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}

		// On failure, sex and age keep whatever the layout shows.
		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};
	@Override  
	 protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// RESULT_OK from any screen opened under 1001 is passed back to this screen's caller;
		// other results set nothing.
		if(1001==requestCode&&RESULT_OK==resultCode){
			this.setResult(RESULT_OK);
		}else{
			Log.e("aaaaaaaaaaa", "bbbbbbbbbb2222b");
		}
		
	}
}
