/*
 * Lists the current user's contacts whose userType is "1", each with its data-access permission,
 * and adds an alphabetical side index. initControl first fetches the permissions from
 * getUserDataAccess.action into permap. init runs only when that request ends, on success or
 * failure, so permap is complete, or empty, before merging. init parses the userIds groups, copies
 * each matching permission into the member JSON, and passes the aligned name and member lists to
 * PermissionsAdapter. It then expands every group and wires AssortView to jump to a group and show
 * the touched letter in a popup.
 */
package com.garlalia.medical.patient.activity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.PermissionsAdapter;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.widget.AssortView;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPermissionActivity extends BaseActivity{
	private PermissionsAdapter adapter;
	private AssortView assortView;
	private ExpandableListView eListView;
	private LinearLayout privacy_permission_all;
	private LinearLayout privacy_permission_no;
	private LinearLayout privacy_permission_text_all;
	private List<String> names;
	private List<JSONObject> member;
	private CheckBox stealth_permissions_list_btn;
	/**
	 * Reassigned for each group in init, so after the loop it refers to the last group's members.
	 */
	JSONArray members;
	
	/**
	 * Maps a friend id string to a permission string, for example "12" to the permission value
	 * returned for friend 12.
	 */
	private final Map permap = new HashMap();
	@Override
	public int getLayoutId() {
		return R.layout.privacy_permission;
	}
	
	@Override
	public void initControl() {
		privacy_permission_all = (LinearLayout) findViewById(R.id.privacy_permission_all);
		privacy_permission_no = (LinearLayout) findViewById(R.id.privacy_permission_no);
		// The empty-state view starts hidden and is shown only when the userIds array is empty.
		privacy_permission_no.setVisibility(View.GONE);
		
		eListView = (ExpandableListView)findViewById(R.id.privacy_permission_elist);
		
		eListView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.privacy_permission_head, null));
		
		
		this.privacy_permission_text_all = (LinearLayout) findViewById(R.id.privacy_permission_text_all);
		assortView = (AssortView) findViewById(R.id.privacy_permission_assort);
		// Clearing willNotDraw makes Android call the index view's onDraw.
		assortView.setWillNotDraw(false);
		
		Map<String, String> map = new HashMap<String, String>();
		NetAccess.post("getUserDataAccess.action", map, new NetAccess.NetCallBack<Map>() {

			@Override
			public void onSuccess(Map map) {
				ArrayList<HashMap> lists = (ArrayList<HashMap>) map.get("List");
				for (HashMap m : lists) {
					// friendId arrives as a Double; it is converted to int and then to a string so
					// it matches userId strings, for example 12.0 becomes "12".
					permap.put(Integer.toString(((Double) m.get("friendId")).intValue()), m.get("permission").toString());
				}
				init();
				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure init still runs with an empty permap, so the list appears without
				// merged permissions.
				init();
			}
		});
		
	}

	public void init() {
		MedicalApp mGarlaliaApp =(MedicalApp)getApplication();
	    
		String userIds = null;
		try
		{
			User user = mGarlaliaApp.getCurrentUser();
			userIds = user.getUserIds();
			// If userIds cannot be parsed, the outer catch is reached and no adapter or index is
			// set up.
			JSONArray jarr = new JSONArray(userIds);
			names = new ArrayList<String>();
			member = new ArrayList<JSONObject>();
			if(jarr!=null){
				JSONObject jobj = null;
				for (int j = 0; j < jarr.length(); j++) {
					try
					{
						jobj = jarr.getJSONObject(j);
						// getString throws when groupName is missing, so such a group is skipped
						// by the inner catch.
						jobj.getString("groupName");
						members = jobj.getJSONArray("members");
						for (int i = 0; i < members.length(); i++) {
							JSONObject memberJson = members.getJSONObject(i);
							if(memberJson.getString("userType").equals("1")){
								if(permap.get(memberJson.getString("userId"))!=null){
									// The permission is written into the member object itself,
									// where the adapter can read it.
									memberJson.put("permission", permap.get(memberJson.getString("userId")));
								}
								// names and member are appended together, so their indexes stay
								// aligned.
								names.add(memberJson.getString("realName"));
								member.add(memberJson);
							}
						}
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
					}
					
				}
			// When there are no groups, the list and its header text are hidden and the
			// empty-state view is shown; the adapter below is still set with empty lists.
			if(jarr.length()==0){
					this.privacy_permission_text_all.setVisibility(View.GONE);
					privacy_permission_all.setVisibility(View.GONE);
					privacy_permission_no.setVisibility(View.VISIBLE);
				}
		}
			adapter = new PermissionsAdapter(PrivacyPermissionActivity.this,names, member);
			assortView.setAssort(adapter.getAssort());
			eListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			int length = adapter.getGroupCount();
			// Every group is expanded so all contacts are visible at once.
			for (int i = 0; i < length; i++) {
				eListView.expandGroup(i);
			}
			assortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {

				PopupWindow popupWindow;
				View layoutView = LayoutInflater.from(PrivacyPermissionActivity.this).inflate(R.layout.alert_dialog_menu_layout,null);
				TextView text = (TextView) layoutView.findViewById(R.id.content);

				@Override
				public void onTouchAssortListener(String str) {
					// Looks up the touched letter in the adapter's assort list; -1 means no group
					// starts with it, so the selection is left alone.
					int index = adapter.getAssort().getHashList().indexOfKey(str);
					if (index != -1) {
						eListView.setSelectedGroup(index);
					}
					if (popupWindow != null) {
						text.setText(str);
					} else {
						// A 150x150 popup is created and shown centered on the first touch; later
						// moves only change its text.
						popupWindow = new PopupWindow(layoutView, 150, 150,
								false);
				// 在中间显示
					popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					}
					text.setText(str);

		}

				@Override
				public void onTouchAssortUP() {
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
					// On release the popup is dismissed and set to null so the next touch creates
					// a fresh one.
					popupWindow = null;
				}
			});
		} catch (JSONException e1) {
			
			e1.printStackTrace();
		}
		
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	/**返回按钮*/
	public void go_stralth(View view){
		finish();
	}
}
