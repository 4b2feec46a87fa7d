/*
 * Refreshes the friend list from the server. The response is a JSON array of groups, each holding
 * a members array. Each member is parsed into a UserFriend, the raw group array is saved on the
 * given user and published to the app, and the local friend table is cleared and refilled. All of
 * this runs in the network callback, so nothing changes until the response arrives, and a failed
 * request leaves both stores as they were.
 */
package com.garlalia.medical.patient.bussiness;

import android.content.Context;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 好友业务
 */
public class UserFriendService {
    private final Context context;

    public UserFriendService(Context context) {
        // Keeps the application context, so the pending callback does not hold an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * 从服务器重新获取全部好友：分组保存到用户（userIds），好友保存到本地好友表
     */
    public void getAllFriendFromNet(String userId, final User user) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", userId);
        NetAccess.post("getAllUserFriend.action", map, new NetAccess.NetCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray groups = new JSONArray(result);
                    Gson gson = new Gson();
                    List<UserFriend> list = new ArrayList<UserFriend>();
                    for (int i = 0; i < groups.length(); i++) {
                        // A group without a members array throws JSONException, which ends the
                        // whole refresh before anything is saved.
                        JSONArray members = groups.getJSONObject(i).getJSONArray("members");
                        for (int j = 0; j < members.length(); j++) {
                            list.add(gson.fromJson(members.getJSONObject(j).toString(), UserFriend.class));
                        }
                    }
                    // The user and the friend table are updated only after every group has parsed.
                    user.setUserIds(groups.toString());
                    MedicalApp.getInstance().setUser(user);
                    UserFriendDao userFriendDao = new UserFriendDao(context);
                    userFriendDao.delUserFriend();
                    userFriendDao.saveUserFriend(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }
}
