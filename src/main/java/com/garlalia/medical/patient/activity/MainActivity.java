/*
 * Runs the main two-tab screen and keeps the live WebSocket link to the server open while the
 * activity is alive. initControl sends the user back to StartupActivity when no session key is
 * set. Otherwise it builds a two-page ViewPager with tab icons, starts a screen-state observer and
 * a half-hourly polling timer, and opens the WebSocket five seconds later. Each incoming message
 * is decrypted, parsed as JSON and handled by its "tag": chat messages are stored and may trigger
 * file downloads and notifications, while friend requests and record counts update the fragments.
 * Screen on/off handlers, a reconnect timer and onDestroy all act on the one WebSocketConnection
 * taken from ServerLayer.
 */
package com.garlalia.medical.patient.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.BaishengViewPageAdapter;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.ImageUrl2Mini;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserChat;
import com.garlalia.medical.patient.bussiness.BaseService;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.bussiness.UserFriendService;
import com.garlalia.medical.patient.dao.UserChatDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.fragment.MainFragment;
import com.garlalia.medical.patient.fragment.MessageFragment;
import com.garlalia.medical.patient.fragment.PersonCenterFragment;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.EDHandle;
import com.garlalia.medical.patient.utils.FileUtils;
import com.garlalia.medical.patient.utils.ScreenObserver;
import com.garlalia.medical.patient.utils.SysUtils;
import com.de.tavendo.autobahn.WebSocketConnection;
import com.de.tavendo.autobahn.WebSocketConnectionHandler;
import com.de.tavendo.autobahn.WebSocketException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Start x offset of the tab indicator animation, used as the "from" value when page 1 is
     * selected.
     */
    private int zero = 0;// 动画图片偏移量
    /**
     * Index of the page shown last; onPageSelected compares it with the new page to pick which
     * icons change and which way the animation runs.
     */
    private int currIndex = 0;// 当前页卡编号
    /**
     * Half the display width, set in initControl; for example, a 1080 px wide display gives 540.
     */
    private int one;// 单个水平动画位移
    /**
     * Read in onTextMessage to decide whether a chat needs a notification; while it is null, every
     * stored chat message shows one.
     */
    private MessageFragment mMessageFragment;
    private MainFragment mMsgFragment;
    private PersonCenterFragment mMineFragment;
    /**
     * Static reference set in getLayoutId; it holds whichever MainActivity was created last.
     */
    public static MainActivity instance = null;
    private User user;
    @ViewInject(R.id.main_garlalia_red_point)
    private TextView redPoint;
    /**
     * Taken from the ServerLayer singleton when the activity is constructed; every connect,
     * disconnect and state check in this class goes through this one object.
     */
    public WebSocketConnection wsC = ServerLayer.getInstance().wsC;
    private UserChatDao userChatDao;
    private UserFriendDao userFriendDao;
    /**
     * Rebuilt from scratch on each wsStart call, so parameters never pile up across reconnects.
     */
    private StringBuffer wsUrl;

    /**
     * Obtained in initControl, and used only by cancelNotification.
     */
    private NotificationManager mNotificationManager = null;

    // 屏幕监听的服务
    private ScreenObserver mScreenObserver;
    // WebSocket 连接检测和保持 session 的定时器
    private Timer wsTimer, sessionTimer;

    /**
     * Besides returning the layout, stores this activity in the static instance field.
     */
    @Override
    public int getLayoutId() {
        instance = this;
        return R.layout.main_garlalia;
    }

    @Override
    public void initControl() {
        userChatDao = new UserChatDao(this);
        userFriendDao = new UserFriendDao(this);
        // no session key yet: go back to the startup screen
        if (NetAccess.skey.equals("SKEY_PLACEHOLDER")) {
            // In this branch none of the fields, fragments, timers or the socket are set up, so
            // the methods that use user or the fragments must not run.
            Intent intent = new Intent(this, StartupActivity.class);
            startActivity(intent);
            finish();
        } else {
            user = getGarlaliaApplication().getCurrentUser();
            mTabPager = (ViewPager) findViewById(R.id.mainbraisn_tabpager);
            mTabPager.setOnPageChangeListener(new myOnPageChangeListener());
            mTab1 = (ImageView) findViewById(R.id.img_msg);
            mTab2 = (ImageView) findViewById(R.id.img_my);
            mTab1.setOnClickListener(new myOnClickListener(0));
            mTab2.setOnClickListener(new myOnClickListener(1));
            // The indicator moves by half the screen because there are exactly two tabs.
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            one = width / 2;
            // The order of the add calls fixes the page indices: 0 is MainFragment and 1 is
            // PersonCenterFragment. These match myOnClickListener(0/1) and the cases in
            // onPageSelected.
            BaishengViewPageAdapter adapter = new BaishengViewPageAdapter(getFragmentManager(), this);
            mMsgFragment = new MainFragment(); // 消息界面
            adapter.add("消息", mMsgFragment);
            mMineFragment = new PersonCenterFragment(); // 我的界面
            adapter.add(getString(R.string.person_center), mMineFragment);
            mTabPager.setAdapter(adapter);
            initScreenObserver();
            keepSession();
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Opening the socket is delayed by 5000 ms on the Handler of the current thread.
            // wsStart then runs after the rest of initControl has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wsStart();
                }

            }, 5000);
        }
    }

    public void wsStart() {
        wsUrl = new StringBuffer();
        wsUrl.append("ws://" + Dict.SERVER_ADDRESS + "/app/general.ws");
        wsUrl.append("?userId=" + user.getUserId());
        wsUrl.append("&mobile=" + user.getMobile());
        // The current time in milliseconds, so each connection attempt sends the moment it was
        // made.
        long lastTime = System.currentTimeMillis();
        wsUrl.append("&lastTime=" + lastTime);
        try {
            // If connect throws WebSocketException, the catch at the end only prints it and no
            // retry is scheduled from here.
            wsC.connect(wsUrl.toString(), new WebSocketConnectionHandler() {

                @Override
                public void onOpen() {
                    Log.e("WebSocket", "open");
                    // Any earlier watchdog is cancelled first, so repeated opens leave only one
                    // running timer.
                    if (wsTimer != null) {
                        wsTimer.cancel();
                    }
                    wsTimer = new Timer();
                    // The watchdog runs first after 20 s and then every 40 s. When the socket is
                    // up it only logs. Otherwise it stops if the activity is finishing or the
                    // keyguard is locked, and else calls wsStart again. cancel() here stops this
                    // TimerTask, not the Timer.
                    wsTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (wsC != null && wsC.isConnected()) {
                                    Log.e("WebSocket总线检测", "心跳检测，状态为连接中");
                                } else {
                                    if (isFinishing()) {
                                        Log.e("WebSocket总线检测", "Activity结束，取消检测");
                                        cancel();
                                    } else {
                                        // After the screen locks, reconnecting is left to
                                        // whenScreenOn rather than this timer.
                                        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                                        if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                                            Log.e("WebSocket总线检测", "屏幕被锁，取消检测");
                                            cancel();
                                        } else {
                                            Log.e("WebSocket总线检测", "Activity未结束，屏幕无锁，重新连接");
                                            wsStart();
                                        }

                                    }

                                }
                            } catch (Exception e) {
                                // Any exception during the check also stops this task for good.
                                cancel();
                            }
                        }

                    }, 20000, 40 * 1000);

                }

                @Override
                public void onTextMessage(String payload) {
                    // Collects whether any branch wants a sound, so a whole payload beeps at most
                    // once, after every branch has run.
                    boolean isVoice = false;
                    try {
                        // If decryption or JSON parsing fails, control goes to the outer catch and
                        // the whole message is dropped.
                        payload = EDHandle.decrypt(payload);
                        Log.e("WebSocket", payload);
                        JSONObject obj = new JSONObject(payload);
                        // Defaults to an empty string, so a payload without a tag matches none of
                        // the branches below.
                        String tag = "";
                        if (obj.has("tag")) {
                            tag = obj.getString("tag").trim();
                        }
                        if (tag.equals("chat")) {
                            // The chat field must be present and non-blank before it is read as an
                            // array.
                            if (obj.has("chat") && !obj.getString("chat").trim().equals("")) {
                                JSONArray chats = obj.getJSONArray("chat");
                                List<UserChat> list = new ArrayList<UserChat>();
                                String txt = null;
                                for (int i = 0; i < chats.length(); i++) {
                                    JSONObject tmpobj = chats.getJSONObject(i);
                                    JSONObject content = tmpobj.getJSONObject("content");
                                    if (content.has("newFriend")) {
                                        // A value of "0" reloads the user's whole friend list from
                                        // the network before this chat entry is handled.
                                        if (content.getString("newFriend").equals("0")) {// 增加新的好友
                                            UserFriendService ufs = new UserFriendService(MainActivity.this);
                                            ufs.getAllFriendFromNet(user.getUserId(), user);
                                        }

                                    }
                                    UserChat uc = new UserChat(tmpobj);
                                    // Messages from senders missing from the local friend table
                                    // are not stored; instead, the status of the stored chats with
                                    // that friend is set to "1".
                                    if (userFriendDao.getUserFriendById(uc.getFriendId()) == null) {
                                        userChatDao.uptStatusByUserId(user.getUserId(), uc.getFriendId(), "1");
                                    } else {
                                        // These fields mark the row as an incoming message with
                                        // status "0", timed by the message's own "date" value.
                                        uc.setUserId(user.getUserId());
                                        uc.setCtype("1");
                                        uc.setStatus("0");
                                        uc.setChatTime(tmpobj.getString("date"));
                                        // A message with the same user, friend and date already in
                                        // the table is skipped entirely, including downloads and
                                        // notifications.
                                        if (!userChatDao.isChatExist(user.getUserId(), uc.getFriendId(), tmpobj.getString("date"))) {
                                            // The message is queued before any download or
                                            // notification, so it is still saved if one of those
                                            // steps throws.
                                            list.add(uc);
                                            try {
                                                if (content.has("voiceUrl")) {
                                                    String strFile = content.getString("voiceUrl").trim();
                                                    // Keeps the text after the last '/'. For example,
                                                    // ".../chat/v123.amr" gives "v123.amr"; with no
                                                    // slash, lastIndexOf returns -1 and the whole string
                                                    // is kept.
                                                    strFile = strFile.substring(strFile.lastIndexOf("/") + 1, strFile.length());
                                                    // Only a bare file name is appended to the chat
                                                    // folder path, so the joined path names a file
                                                    // directly inside Dict.FILE_PATH.USER_CHAT.
                                                    if (isPlainFileName(strFile)) {
                                                        downFile(content.getString("voiceUrl").trim(), Dict.FILE_PATH.USER_CHAT + strFile);
                                                    }
                                                    txt = "[语音]";
                                                } else if (content.has("imageUrl")) {
                                                    ImageUrl2Mini img = new ImageUrl2Mini(content.getString("imageUrl").trim());
                                                    // The small image is fetched whenever it has a URL;
                                                    // the full-size image is fetched only while Wi-Fi is
                                                    // active.
                                                    if (SysUtils.IsNotBlank(img.getMiniHttpUrl()) && isPlainFileName(img.getMiniHttpUrlFileName())) {
                                                        downFile(img.getMiniHttpUrl(), Dict.FILE_PATH.USER_CHAT + img.getMiniHttpUrlFileName());
                                                    }
                                                    if (isWiFiActive() && SysUtils.IsNotBlank(img.getHttpUrl()) && isPlainFileName(img.getHttpUrlFileName())) {
                                                        downFile(img.getHttpUrl(), Dict.FILE_PATH.USER_CHAT + img.getHttpUrlFileName());
                                                    }
                                                    txt = "[图片]";
                                                } else if (content.has("txt")) {
                                                    // If content has none of voiceUrl, imageUrl or txt,
                                                    // txt stays at its previous value (null for the
                                                    // first message), and that value is what the
                                                    // notification shows.
                                                    txt = content.getString("txt").trim();
                                                }
                                                boolean isTopActivity = isTopActivity();
                                                boolean isV = mMessageFragment != null && mMessageFragment.getUserVisibleHint();
                                                // No notification appears only when this check
                                                // passes and the message fragment is set and
                                                // visible; then the batch beep below is used
                                                // instead. Every other case shows a system
                                                // notification.
                                                if (isTopActivity) {
                                                    if (mMessageFragment != null && isV) {
                                                        isVoice = true;// 无通知时由批次提示音提醒
                                                    } else {
                                                        showNotification(null, uc.getFriendId(), uc.getRealName(), txt);
                                                        Log.e("MainActivity消息通知", txt);
                                                    }
                                                } else {
                                                    showNotification(null, uc.getFriendId(), uc.getRealName(), txt);
                                                    Log.e("MainActivity消息通知", txt);
                                                }

                                            } catch (Exception e) {
                                                // A failure here moves on to the next entry; the
                                                // current message is already in the list and is
                                                // still saved.
                                                continue;
                                            }
                                        }
                                    }
                                }
                                // Saves every new message in one call; the list may be empty.
                                userChatDao.saveUserChat(list);
                            }
                        }
                        if (tag.equals("newfriend")) {// 申请好友信息通知
                            JSONArray newFriends = obj.getJSONArray("newfriend");
                            if (newFriends != null && newFriends.length() > 0) {
                                // The text names only the first requester, while the count is the
                                // array length. For example, three requests give a count of "3".
                                StringBuffer msg = new StringBuffer(newFriends.getJSONObject(0).getString("realName"));
                                msg.append("申请添加您为好友");
                                mMineFragment.setNewFriendCount(String.valueOf(newFriends.length()), msg.toString(), newFriends);
                                isVoice = true;
                            }
                        }

                        if (tag.equals("record")) {// 待诊列表数量
                            JSONArray records = obj.getJSONArray("record");
                            // The record count is only updated when the running package name
                            // matches this exact value.
                            if (records != null && records.length() > 0 && getPackageName().equals("com.garlalia.medical.patient")) {
                                mMsgFragment.setRecordCount(String.valueOf(records.length()));
                                isVoice = true;
                            }
                        }
                        // A single beep covers all branches that asked for one.
                        if (isVoice) {
                            DeviceLayer.getInstance().beep();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int code, String reason) {

                    // Closing only logs; reconnecting comes from the watchdog timer or
                    // whenScreenOn.
                    Log.e("WebSocket", "onClose");
                }
            });
        } catch (WebSocketException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Drops any live connection before opening a new one through wsStart.
     */
    public void resetWsck() {
        if (wsC.isConnected()) {
            wsC.disconnect();
        }
        wsStart();
    }

    /**
     * Returns false for null, empty, "." and "..", and for any name containing '/' or '\'. For
     * example, "img.jpg" passes and "a/img.jpg" fails.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * Downloads only when the target file is missing, so several messages pointing at one file
     * fetch it once. Both callbacks are empty, so a failed download leaves no file and a later
     * message tries again.
     */
    private void downFile(String httpurl, String filePath) {
        if (!FileUtils.fileIsExists(filePath)) {
            NetAccess.download(httpurl, filePath, new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {

                }

                @Override
                public void onFailure(HttpException error, String msg) {

                }

            });
        }
    }

    /**
     * Screen events are forwarded to whenScreenOn and whenScreenOff until onDestroy stops the
     * observer.
     */
    public void initScreenObserver() {
        mScreenObserver = new ScreenObserver(this);
        mScreenObserver.observerScreenStateUpdate(new ScreenObserver.observerScreenStateUpdateListener() {
            @Override
            public void onScreenOn() {
                whenScreenOn();
            }

            @Override
            public void onScreenOff() {
                whenScreenOff();
            }

        });
    }

    private void whenScreenOn() {
        Log.e("whenScreenOn", " 按下电源键,屏幕现在打开 ");
        // Logs in to the server again before reconnecting, and reconnects only when the socket is
        // down.
        ServerLayer.getInstance().relogin();
        if (wsC != null && !wsC.isConnected()) {
            resetWsck();
        }
    }

    private void whenScreenOff() {
        Log.e("whenScreenOff", " 按下电源键,屏幕现在关闭 ");
        // Disconnecting here means the watchdog's next run finds the socket down and, if the
        // screen is locked, stops itself.
        if (wsC != null) {
            if (wsC.isConnected()) {
                wsC.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the observer and both timers before disconnecting, so no timer task can reconnect
        // afterwards, then calls logout.action.
        if (mScreenObserver != null) {
            mScreenObserver.stopScreenStateUpdate();
        }
        if (wsTimer != null) {
            wsTimer.cancel();
        }
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        wsC.disconnect();
        BaseService.emptyNetCall("logout.action");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back only moves the app to the background without finishing it, so the socket and timers
        // keep running; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DeviceLayer.getInstance().putToBackground(this);
            consumed = true;
        }
        return consumed || super.onKeyDown(keyCode, event);
    }

    private void startActivitySafely(Intent intent) {
        // NEW_TASK is added so the intent can open an activity outside the current task; both
        // failures listed below are caught so the call does not throw.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks at the top activity of the most recent running task, and returns true only if its
     * class name contains "MainGarlaliaActivity".
     */
    private boolean isTopActivity() {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        RunningTaskInfo info = am.getRunningTasks(1).get(0);
        ComponentName cn = info.topActivity;
        if (cn.getClassName().contains("MainGarlaliaActivity")) {
            isTop = true;
        }
        return isTop;
    }

    public void showNotification(String tag, String id, String title, String txt) {
        // Passes MainActivity.class along with the tag, id, title and text.
        DeviceLayer.getInstance().showNotification(tag, id, title, txt, MainActivity.class);
    }

    /**
     * The id is shortened by SysUtils.subStr and then parsed as an int. A non-blank tag cancels by
     * tag and id, a blank tag with an id cancels by id, and with neither, every notification is
     * cancelled. The id must parse as an int in the first two cases.
     */
    public void cancelNotification(String tag, String id) {
        if (id != null) {
            id = SysUtils.subStr(id);
        }
        if (SysUtils.IsNotBlank(tag)) {
            mNotificationManager.cancel(tag, Integer.parseInt(id));
        } else if (!SysUtils.IsNotBlank(tag) && SysUtils.IsNotBlank(id)) {
            mNotificationManager.cancel((Integer.parseInt(id)));
        } else {
            mNotificationManager.cancelAll();
        }
    }

    /**
     * 保持session有效
     */
    private void keepSession() {
        // Runs first after 10 s and then every 30 minutes, posting getLetters.action with an empty
        // map. Once the activity is finishing, the task stops itself.
        sessionTimer = new Timer();
        sessionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isFinishing()) {
                    cancel();
                } else {
                    Map map = new HashMap<String, Object>();
                    NetAccess.post("getLetters.action", map, new NetAccess.NetCallBack<Map>() {
                        @Override
                        public void onSuccess(Map data) {
                            // remindNum arrives as a Double in the parsed map and is cut to an
                            // int; for example, 3.0 is shown as "3".
                            int num = ((Double) ((Map) data.get("content")).get("remindNum")).intValue();
                            mMsgFragment.setBespokeQueueCount(String.valueOf(num));
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {

                        }
                    });
                }
            }

        }, 10 * 1000, 30 * 60 * 1000);
    }

    /**
     * Each tab icon holds its page index and jumps the pager to that page when clicked.
     */
    public class myOnClickListener implements View.OnClickListener {
        int index = 0;

        public myOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            mTabPager.setCurrentItem(index);
        }
    }

    public class myOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * The selected tab gets its active icon. If the other tab was the one shown before, that
         * tab gets its inactive icon and a translate animation between 0 and one is built in the
         * matching direction. currIndex is then updated to the new page.
         */
        @Override
        public void onPageSelected(int arg0) {
            Animation animation = null;
            switch (arg0) {
                case 0:
                    mTab1.setImageDrawable(getResources().getDrawable(R.drawable.msg_1));
                    if (currIndex == 1) {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                        mTab2.setImageDrawable(getResources().getDrawable(R.drawable.my_22));
                    }
                    break;
                case 1:
                    mTab2.setImageDrawable(getResources().getDrawable(R.drawable.my_2));
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(zero, one, 0, 0);
                        mTab1.setImageDrawable(getResources().getDrawable(R.drawable.msg_11));
                    }
                    break;
            }
            currIndex = arg0;
            animation.setFillAfter(true);
            animation.setDuration(150);
        }
    }

    private ImageView mTab1;
    private ImageView mTab2;
    private ViewPager mTabPager;

    /**
     * Shows the red point badge; setGone below hides it.
     */
    public void setView() {
        redPoint.setVisibility(View.VISIBLE);
    }

    public void setGone() {
        redPoint.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the new-friend entry has been clicked, the badge stays hidden; otherwise it shows
        // while ServerLayer has any pending new friends.
        if (MedicalApp.getInstance().getGlobalStatus().NewFriendClick) {
            redPoint.setVisibility(View.GONE);
        } else {
            redPoint.setVisibility(ServerLayer.getInstance().newFriends.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
