/*
 * A single shared entry point for the app's account and friend requests, sent through NetAccess
 * and reached through getInstance. It keeps shared state: a list of pending friend requests, a
 * websocket connection, and the state of the verification-code countdown. Login builds an
 * encrypted JSON payload. relogin asks the server for the session state and calls login again only
 * when the server reports no session. Accepting a friend request posts the acceptance, then
 * refetches the whole friend list into the local database through refreshUserFriendsData and marks
 * the matching pending request as accepted.
 */
package com.garlalia.medical.patient.bussiness;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.net.NetAccess.DoNothingRequestCallBack;
import com.garlalia.medical.patient.net.NetAccess.NetCallBack;
import com.garlalia.medical.patient.utils.EDHandle;
import com.de.tavendo.autobahn.WebSocketConnection;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务集散地
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ServerLayer {
    private static ServerLayer instance = null;

    /**
     * Lazily creates the one instance. The method is synchronized so two threads calling it at the
     * same time cannot create two instances.
     */
    public static synchronized ServerLayer getInstance() {
        if (instance == null) {
            instance = new ServerLayer();
        }
        return instance;
    }

    /**
     * Pending friend requests. updateNewFriendAcceptStatus edits the entries in place.
     */
    public List<UserFriend> newFriends = new ArrayList<UserFriend>();
    /**
     * Created once together with the singleton, so every caller shares the same connection object.
     */
    public WebSocketConnection wsC = new WebSocketConnection();

    /**
     * Uses the application context, so toasts and resource lookups here hold no reference to an
     * Activity.
     */
    private Context getContext() {
        return MedicalApp.getInstance();
    }

    /**
     * 验证码倒计时，单位秒
     */
    private static final int COUNT_DOWN_NUMBER = 60;
    /**
     * Seconds left in the current countdown. countDownHandler and countDownRunnable are replaced
     * on every getIdentifyCode call.
     */
    private int countDown;
    private Handler countDownHandler;
    private Runnable countDownRunnable;

    /**
     * 获取验证码
     *
     * @param phone 手机号
     * @param view  显示倒计时的控件
     */
    public void getIdentifyCode(final String phone, final TextView view) {
        // Accepts exactly 11 digits starting with 13, 14, 15 or 18. For example, "13812345678"
        // passes, while "17012345678" or a 10-digit number shows a toast and returns without
        // disabling the view.
        if (!phone.matches("^(13|15|18|14)\\d{9}$")) {
            Toast.makeText(getContext(), R.string.please_input_correct_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disables the view before the request is sent, so the same button cannot fire a second
        // request while one is in flight.
        view.setEnabled(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", phone);
        // skey is a static field on NetAccess, so this value also applies to any request sent
        // after this one until it is changed.
        NetAccess.skey = "SKEY_PLACEHOLDER";
        // The server's reply is ignored, so the countdown starts even if sending the code fails.
        NetAccess.post("getVerificationCode.action", params, new NetAccess.DoNothingRequestCallBack());

        // 开始倒计时
        countDown = COUNT_DOWN_NUMBER;
        // A Handler created with no arguments binds to the calling thread's Looper. This method
        // must therefore run on a thread with a Looper, normally the UI thread, which is also the
        // thread the view updates need.
        countDownHandler = new Handler();
        countDownRunnable = new Runnable() {
            public void run() {
                // Trace: countDown starts at 60. The first tick, one second later, makes it 59 and
                // shows "59" plus the suffix. The 60th tick brings it to 0 and takes the else
                // branch, so the button comes back after about 60 seconds.
                countDown--;
                if (countDown > 0) {
                    view.setText(countDown + getContext().getResources().getString(R.string.register_get_identify_code_later));
                    view.setEnabled(false);
                    view.setBackground(getContext().getResources().getDrawable(R.drawable.gray_button_background));
                    countDownHandler.postDelayed(this, 1000L);
                } else {
                    view.setText(getContext().getResources().getString(R.string.register_get_identify_code));
                    view.setEnabled(true);
                    view.setBackground(getContext().getResources().getDrawable(R.drawable.orange));
                    // Leaves the counter at its full value after the countdown ends. The next call
                    // to getIdentifyCode resets it anyway.
                    countDown = COUNT_DOWN_NUMBER;
                }
            }
        };
        countDownHandler.postDelayed(countDownRunnable, 1000L);
    }

    /**
     * 根据用户名和密码进行登录，通知服务器
     *
     * @param mobile
     * @param password
     * @param handler
     */
    public <T> void login(final String mobile, final String password, final NetCallBack<T> handler) {

        RequestParams params = new RequestParams();
        JSONObject jos = new JSONObject();
        try {
            jos.put("mobile", mobile);
            jos.put("password", password);
            // The channel is "A2" when the running package name equals the given string, and "A1"
            // otherwise.
            String channel = getContext().getPackageName().equals("com.garlalia.medical.patient") ? "A2" : "A1";//判断渠道
            jos.put("channel", channel);
            jos.put("jpushId", JPushInterface.getRegistrationID(getContext()));
            // login always sets this key before posting. relogin saves the previous key and
            // restores it afterwards.
            NetAccess.skey = "SKEY_PLACEHOLDER";
            // The JSON fields are not sent separately. The whole object is encrypted by
            // EDHandle.encryption and sent as the single "content" query parameter.
            params.addQueryStringParameter("content", EDHandle.encryption(jos));

            // With a null handler the response is discarded, as in relogin.
            NetAccess.post("userLogon.action", params, handler == null ? new DoNothingRequestCallBack() : handler);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 重新登录，通知服务器
     */
    public void relogin() {
        // Reads the raw "status" field. Only the value "no" triggers a new login; any other
        // status, a JSON error or a network failure does nothing.
        NetCallBack<String> handler = new NetCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String status = jObject.getString("status");//no未连接
                    if (TextUtils.equals(status, "no")) {
                        User user = MedicalApp.getInstance().getCurrentUser();
                        String key = NetAccess.skey;
                        // Requires a current user, because its stored mobile and password are
                        // reused. Without one, this line throws a NullPointerException inside the
                        // callback.
                        login(user.getMobile(), user.getPwd(), null);
                        NetAccess.skey = key;// login() resets skey for userLogon; the user's key stays the same
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        };
        // Posts with no parameters and handles the raw response text.
        NetAccess.postForRawResult("querySessionStatus.action", (RequestParams) null, handler, false);
    }

    /**
     * 统一的忽略后台收到的加好友请求方法
     *
     * @param friendId 请求添加好友id
     * @param callback 回调
     * @param <T>      数据model类型
     */
    public <T> void ignoreNewFriendRequest(String friendId, final NetCallBack<T> callback) {
        // Uses the same endpoint as accepting a request; the extra "action" value "1" is what
        // distinguishes an ignore. The callback must not be null, because both outcomes are
        // forwarded to it.
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", MedicalApp.getInstance().getCurrentUser().getUserId());
        map.put("friendId", friendId);
        map.put("action", "1");
        NetAccess.post("agreedToAddFriend.action", map, new NetAccess.NetCallBack<T>() {
            @Override
            public void onSuccess(T t) {
                callback.onSuccess(t);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                callback.onFailure(error, msg);
            }
        });

    }

    /**
     * 统一的接收后台接收到加好友请求的方法
     *
     * @param friendId  请求添加好友id
     * @param groupName 好友分组
     * @param call
     */
    public <T> void acceptNewFriendRequest(final String friendId, String groupName, String call, final NetAccess.NetCallBack<T> handler) {
        Map<String, String> map = new HashMap<String, String>();
        // A null group name falls back to the default group name.
        if (null == groupName) {
            groupName = "我的好友";
        }
        String permission = "0";
        // permission is "1" whenever call is non-null, whatever its content, and "0" only when it
        // is null.
        if (null != call) {
            permission = "1";
        }
        map.put("userId", MedicalApp.getInstance().getCurrentUser().getUserId());
        map.put("friendId", friendId);
        map.put("groupName", groupName);
        map.put("permission", permission);

        NetAccess.post("agreedToAddFriend.action", map, new NetAccess.NetCallBack<T>() {
            @Override
            public void onSuccess(T t) {
                // On success the friend list is refetched asynchronously. handler.onSuccess
                // therefore runs before the local database has been refreshed.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", MedicalApp.getInstance().getCurrentUser().getUserId());
                NetAccess.postForRawResult("getAllUserFriend.action", params, refreshUserFriendsData, false); //获取联系人列表
                // Marks the pending request with status "1" in newFriends so lists built from it
                // show the request as accepted.
                updateNewFriendAcceptStatus(friendId, "1");
                handler.onSuccess(t);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                handler.onFailure(error, msg);
            }
        });

        // Set as soon as the request is queued, whatever the server later answers.
        MedicalApp.getInstance().getGlobalStatus().AdressBookNeedRefresh = true;
    }

    //重新获取用户好友完毕后执行的后续操作
    private NetCallBack<String> refreshUserFriendsData = new NetCallBack<String>() {
        @Override
        public void onSuccess(String result) {

            Gson gson = new Gson();
            try {
                JSONArray friendArry = new JSONArray(result);
                User user = MedicalApp.getInstance().getCurrentUser();
                user.setUserIds(friendArry.toString());
                UserDao userDao = new UserDao(getContext());
                userDao.updateUserInfo(user);
                UserFriendDao userFriendDao = new UserFriendDao(getContext());

                List<UserFriend> list = new ArrayList<UserFriend>();
                if (friendArry != null && friendArry.length() > 0) {
                    for (int i = 0; i < friendArry.length(); i++) {
                        UserFriend uf;
                        try {
                            JSONObject group = friendArry.getJSONObject(i);
                            JSONArray members = group.getJSONArray("members"); //保存用户列表
                            for (int j = 0; j < members.length(); j++) {
                                uf = gson.fromJson(members.getJSONObject(j)
                                        .toString(), UserFriend.class);
                                list.add(uf);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Runs only when the response array is non-empty. An empty response leaves the
                    // previously saved friends in place, while a non-empty one replaces them all.
                    userFriendDao.delUserFriend();//清空保存的所有好友列表
                    userFriendDao.saveUserFriend(list);
                }
            } catch (JSONException e) {
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
        }
    };

    /**
     * 更新后台收到时加好友请求的状态
     *
     * @param id     对方的id
     * @param status ----1已接受
     */
    public void updateNewFriendAcceptStatus(String id, String status) {
        // Only the first entry whose user id matches is updated. If no entry matches, nothing
        // changes.
        for (UserFriend uf : newFriends) {
            if (TextUtils.equals(uf.getUserId(), id)) {
                uf.setOnlineStatus(status);
                break;
            }
        }
    }
}
