/*
 * Shows the user's quick replies and lets the user add new ones. loadData posts
 * getQuickReplyByUserId.action; its callback turns the "List" entries into maps of "conten" and
 * "quickId" and appends them to data, the list the adapter shows. The menu's new item opens
 * InputTextDialog, whose Handler posts saveQuickReply.action with the text entered. On success,
 * addCallBack clears data and reloads, so each save shows the full list fetched again rather than
 * duplicates.
 */
package com.garlalia.medical.patient.activity;

import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.ListView;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.QuickReplyAdapter;
import com.garlalia.medical.patient.dialog.InputTextDialog;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickReplyActivity extends BaseActivity {
	public final static String QUICKREPLY_KEY ="QUICKREPLY";
	
	private QuickReplyAdapter mAdapter;
	@ViewInject(R.id.quick_reply_list_view)
	private ListView listView;

	@Override
	public int getLayoutId() {
		return R.layout.quick_reply;
	}
	
	@Override
	public int getOptionMenuId() {
		return R.menu.quick_reply_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == R.id.quick_reply_new){
			quick_reply_new();
		}
		return true;
	}
	
	@Override
	public void initControl() {
		mAdapter = new QuickReplyAdapter(this);
		listView.setAdapter(mAdapter);
		this.loadData();
	}
	
	/**
	 * Shared with the adapter and only ever appended to, so it must be cleared before each reload
	 * or entries would repeat.
	 */
	ArrayList<Map<String,Object>> data = new ArrayList<Map<String, Object>>();
	
	private final NetAccess.NetCallBack<Map<String,Object>> mRequestCallBack = new NetAccess.NetCallBack<Map<String, Object>>() {

		@Override
		public void onSuccess(Map<String, Object> map) {
			// The adapter gets data even when the response is empty, before the early return.
			mAdapter.setData(data);
			
			if(map==null||map.size()==0){
				return;
			}
			try
			{
				// The "List" value is converted back to text and parsed as a JSON array of objects
				// with conten and quickId.
				JSONArray jsonArray = new JSONArray(map.get("List").toString());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					Map<String,Object> mp = new HashMap<String,Object>();
					mp.put("conten", obj.getString("conten"));
					mp.put("quickId", obj.getString("quickId"));
					
					data.add(mp);
				}
				// The adapter is refreshed once, after all items are added.
				mAdapter.notifyDataSetChanged();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};
	public void loadData(){
		try{
		Map<String, String> paramsMap = new HashMap<String, String>();
		NetAccess.post("getQuickReplyByUserId.action", paramsMap, mRequestCallBack);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private final NetAccess.NetCallBack<Map<String, Object>> addCallBack = new NetAccess.NetCallBack<Map<String, Object>>() {
		@Override
		public void onSuccess(Map<String, Object> mapResult) {
			// Clears old entries so the reload below fills data from scratch.
			data.clear();
			
			loadData();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			
		}
	};

	public void quick_reply_new(){
		new InputTextDialog(this, "", "", 1, 0, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Map<String,String> map = new HashMap<String,String>();
				map.put("conten", msg.obj.toString());
				NetAccess.post("saveQuickReply.action", map , addCallBack);
			}
		}).show();
	}
}
