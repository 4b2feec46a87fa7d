/*
 * Runs the app's startup screen, deciding between intro pages and the login screen, then preparing
 * local data before the main screen opens. On the first launch it shows swipeable intro pages with
 * indicator dots, choosing the doctor or patient page set by package name; later launches go
 * straight to login. Both paths open login with request code 1001, and only a successful result
 * runs initData. initData works on a pool thread: it creates the folders, requests the friend
 * list, clears the local record tables and posts GO_MAIN_FACE to mHandler, which opens the main
 * screen on the main thread. The activity also registers a push message receiver and reports
 * lifecycle changes to the push and analytics libraries.
 */
package com.garlalia.medical.patient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bean.UserHealthRecords;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.dao.UserHealthRecordsDao;
import com.garlalia.medical.patient.dao.UserRecordsDao;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.push.ExampleUtil;
import com.garlalia.medical.patient.utils.MyScrollLayout;
import com.garlalia.medical.patient.utils.OnViewChangeListener;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class StartupActivity extends BaseActivity implements OnViewChangeListener
{
    /**
     * Passed to setResult in finish().
     */
    private int result = RESULT_CANCELED;    // Activity 返回结果
    private MessageReceiver mMessageReceiver;// 极光消息接收器
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    /**
     * Static, so other classes can read it. Set true in onResume and false in onPause.
     */
    public static boolean isForeground = false;

    // ============================================================
    // 极光消息接收器
    public class MessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Other broadcasts are ignored. The text is built as "message : <message>", with a
            // second "extras : <extras>" line added only when extras is not empty.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction()))
            {
                String messge  = intent.getStringExtra(KEY_MESSAGE);

                String extras  = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                if (!ExampleUtil.isEmpty(extras))
                {
                    showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                }
                setCostomMsg(showMsg.toString());
            }
        }
    }

    /**
     * msgText is checked for null, so nothing is shown until that field refers to a view.
     */
    private void setCostomMsg(String msg)
    {
        if (null != msgText)
        {
            msgText.setText(msg);
            msgText.setVisibility(android.view.View.VISIBLE);
        }
    }

    // ============================================================
    // 注册消息接收器
    public void registerMessageReceiver()
    {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // High priority puts this receiver early in the delivery order for ordered broadcasts of
        // this action.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // Called from initControl. onDestroy unregisters mMessageReceiver, so it relies on this
        // call having run first.
        registerReceiver(mMessageReceiver, filter);
    }

    // ============================================================
    // 初始化极光推送
    private void init()
    {
        JPushInterface.init(getApplicationContext());
    }

    @Override
    protected void onResume()
    {
        // Analytics and push are told about every resume and pause, so the pairing with onPause
        // must be kept.
        MobclickAgent.onResume(this);
        isForeground = true;
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause()
    {
        MobclickAgent.onPause(this);
        isForeground = false;
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful login loads data and opens the main screen.
        if(1001 == requestCode && RESULT_OK == resultCode)
        {
            // The main screen is started here and again by mHandler once the worker posts
            // GO_MAIN_FACE. REORDER_TO_FRONT brings a running MainActivity forward instead of
            // stacking a second one.
            initData();
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
        // Runs for every result, so cancelling login also closes this screen.
        finish();
    }

    // ============================================================
    public int getLayoutId()
    {
        return R.layout.activity_main;
    }

    // ============================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // Returning false without calling super skips the base class handling of the back key.
            return false;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    // ============================================================
    private MyScrollLayout mScrollLayout;
    private LinearLayout pointLLayout;
    private Button startBtn, dstartBtn;
    private ImageView[] imgs;
    private int count;
    private int currentItem;
    private LinearLayout animLayout;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private RelativeLayout  mainRLayout;
    private int year;
    private int month;
    private int day;
    // ============================================================
    private RelativeLayout w01, w02, w03, w04;
    private RelativeLayout d01, d02, d03, d04, d05;
    private ImageView activity_main_piont;
    private EditText  msgText;
    /**
     * Read once in initControl and not used elsewhere in this class.
     */
    String jpushRegistrationId;


    @Override
    public void initControl()
    {
        // Jpush Id
        jpushRegistrationId = JPushInterface.getRegistrationID(this);

        w01 = (RelativeLayout) findViewById(R.id.w01);
        w02 = (RelativeLayout) findViewById(R.id.w02);
        w03 = (RelativeLayout) findViewById(R.id.w03);
        w04 = (RelativeLayout) findViewById(R.id.w04);
        d01 = (RelativeLayout) findViewById(R.id.d01);
        d02 = (RelativeLayout) findViewById(R.id.d02);
        d03 = (RelativeLayout) findViewById(R.id.d03);
        d04 = (RelativeLayout) findViewById(R.id.d04);
        d05 = (RelativeLayout) findViewById(R.id.d05);
        activity_main_piont = (ImageView) findViewById(R.id.activity_main_piont);
        registerMessageReceiver();

        // Runs before the first-run check on both branches.
        ActivityManager.finishAllActivity();
        SharedPreferences sharedPreferences = getSharedPreferences("share", MODE_PRIVATE);
        // Defaults to true, so a fresh install or cleared preferences shows the intro pages.
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
        Editor editor = sharedPreferences.edit();
        if (isFirstRun)
        {
            initView();
            // commit writes synchronously, so the flag is stored before the intro pages are used.
            // Later launches take the login branch.
            editor.putBoolean("isFirstRun",false);
            editor.commit();
        }
        else
        {
            ActivityManager.finishAllActivity();
            // Request code 1001 is the only code onActivityResult acts on.
            startActivityForResult(new Intent(this, LoginActivity.class), 1001);
        }

    }
    @Override
    public void finish() {
        // Reports result to the caller. It stays RESULT_CANCELED because nothing shown here
        // changes it.
        setResult(result);
        super.finish();
    }

    private UserRecordsDao urDao = null;
    private UserHealthRecordsDao uhrDao = null;
    private void initData()
    {
        // Runs off the main thread, so the folder and database work does not block the UI. The
        // screen change is handed back through mHandler.
        getGarlaliaApplication().getCachedThreadPoolHelper().execute(new Runnable() {
            @Override
            public void run()
            {
                // The return values are ignored, so a folder that could not be made does not stop
                // the rest of the work.
                isFolderExists(Dict.FILE_PATH.USER_TMP);
                isFolderExists(Dict.FILE_PATH.USER_FACE);
                isFolderExists(Dict.FILE_PATH.USER_CHAT);
                isFolderExists(Dict.FILE_PATH.USER_RECORDS);
                try {
                    // 好友列表
                    Map<String, String> mp = new HashMap<String, String>();
                    // getCurrentUser must return a user. Otherwise the exception is caught below and
                    // the main screen never opens.
                    mp.put("userId",getGarlaliaApplication().getCurrentUser().getUserId());
                    // mRequestCallBack handles the response and fills the friend table.
                    NetAccess.post("getAllUserFriend.action",mp,mRequestCallBack);

                    // 清空用户记录
                    urDao = new UserRecordsDao(StartupActivity.this);
                    // The old user and health record tables are emptied before the main screen
                    // opens.
                    urDao.delUserRecords();

                    // 清空病史记录
                    uhrDao = new UserHealthRecordsDao(StartupActivity.this);
                    uhrDao.delUserHealthRecords();

                    // Sent after the post call returns and both tables are cleared, without
                    // waiting for the friend list callback.
                    mHandler.sendEmptyMessage(GO_MAIN_FACE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true if the path already exists or mkdirs creates it. Returns false if creation
     * fails or throws.
     */
    private boolean isFolderExists(String strFolder)
    {
        try
        {
            File file = new File(strFolder);
            if (!file.exists())
            {
                if (file.mkdirs())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    private final int GO_MAIN_FACE = 1;

    /**
     * Created with no Looper argument while the activity is built, so it is bound to the main
     * thread. This lets the worker thread in initData start an activity.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Opens the main screen, then closes this one. finish() reports the stored result.
                case GO_MAIN_FACE:
                    startActivity(new Intent(StartupActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    finish();
                    break;
            }
        }
    };

    private NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>() {

        @Override
        public void onSuccess(String response)
        {
            Gson gson = new Gson();
            try
            {
                // The whole response must be a JSON array. Otherwise the JSONException handler
                // runs and neither the user nor the friend table changes.
                User user = getGarlaliaApplication().getCurrentUser();
                JSONArray friendArry = new JSONArray(response);
                // The raw response array is stored on the current user as a string, then the user
                // is saved back to the application.
                user.setUserIds(friendArry.toString());
                getGarlaliaApplication().setUser(user);
                List<UserFriend> list = new ArrayList<UserFriend>();
                // An empty array leaves the stored friend table as it is, because the delete and
                // save below run only inside this branch.
                if(friendArry!=null&&friendArry.length()>0)
                {
                    for(int i =0; i < friendArry.length(); i++)
                    {
                        try {
                            // Each element is a group object whose "members" array holds the
                            // friends. A malformed group is skipped silently and the rest are
                            // still read.
                            JSONArray members =friendArry.getJSONObject(i).getJSONArray("members");
                            for(int j = 0;j<members.length();j++){
                                UserFriend uf = gson.fromJson(members.getJSONObject(j).toString(), UserFriend.class);
                                list.add(uf);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    UserFriendDao userFriendDao = new UserFriendDao(StartupActivity.this);
                    // The table is emptied before saving, so it holds only this response's
                    // members.
                    userFriendDao.delUserFriend();
                    userFriendDao.saveUserFriend(list);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg)
        {

        }
    };

    // 保存病史记录
    private NetAccess.NetCallBack<Map> saveUhrCallBack = new NetAccess.NetCallBack<Map>() {

        @Override
        public void onSuccess(Map map)
        {
            Gson gson = new Gson();
            List<UserHealthRecords> list = new ArrayList<UserHealthRecords>();
            try
            {
                // Expects the map's "List" entry to be a list of maps. Each map is turned into
                // JSON and back so Gson can build a UserHealthRecords from it.
                ArrayList<HashMap> mlist = (ArrayList<HashMap>) map.get("List");
                for (HashMap m : mlist)
                {
                    UserHealthRecords uhr = gson.fromJson(gson.toJson(m).toString(), UserHealthRecords.class);
                    list.add(uhr);
                }
                if (list != null && list.size() > 0)
                {
                    // Uses uhrDao, which initData assigns. Any failure, including a missing list,
                    // is caught below.
                    uhrDao.saveUserHealthRecords(list);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg)
        {

        }
    };

    private void initView()
    {
        mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
        pointLLayout = (LinearLayout) findViewById(R.id.llayout);
        animLayout=(LinearLayout) findViewById(R.id.animLayout);
        leftLayout=(LinearLayout) findViewById(R.id.leftLayout);
        rightLayout=(LinearLayout) findViewById(R.id.rightLayout);

        // The doctor package hides the four w pages, and the patient package hides the five d
        // pages and the extra point view. count is the number of visible pages and also the number
        // of dots read from pointLLayout.
        if(getPackageName().equals("com.garlalia.medical.doctor"))
        {
            w01.setVisibility(View.GONE);
            w02.setVisibility(View.GONE);
            w03.setVisibility(View.GONE);
            w04.setVisibility(View.GONE);
            count = mScrollLayout.getChildCount() - 4;
        }
        else if(getPackageName().equals("com.garlalia.medical.patient"))
        {
            d01.setVisibility(View.GONE);
            d02.setVisibility(View.GONE);
            d03.setVisibility(View.GONE);
            d04.setVisibility(View.GONE);
            d05.setVisibility(View.GONE);
            activity_main_piont.setVisibility(View.GONE);
            count = mScrollLayout.getChildCount() - 5;
        }

        // One dot per visible page. The dots are taken in order from the first count children of
        // pointLLayout.
        imgs = new ImageView[count];

        for (int i = 0; i < count; i++)
        {
            imgs[i] = (ImageView) pointLLayout.getChildAt(i);
            imgs[i].setEnabled(true);
            imgs[i].setTag(i);
        }

        currentItem = 0;
        // A disabled dot marks the current page, so page 0 starts selected.
        imgs[currentItem].setEnabled(false);

        mScrollLayout.SetOnViewChangeListener(this);
    }

    @Override
    public void OnViewChange(int position)
    {
        // Reaching page index 5 in the doctor package, or 4 in the patient package, opens login
        // with request code 1001. The dot is updated afterwards either way.
        if(getPackageName().equals("com.garlalia.medical.doctor"))
        {
            if (position == 5)
            {
                startActivityForResult(new Intent(StartupActivity.this, LoginActivity.class),1001);
            }
        }
        else if(getPackageName().equals("com.garlalia.medical.patient"))
        {
            if (position == 4)
            {
                startActivityForResult(new Intent(StartupActivity.this, LoginActivity.class),1001);
            }
        }
        setcurrentPoint(position);
    }

    private void setcurrentPoint(int position)
    {
        // Positions outside 0 to count-1 leave the dots unchanged.
        if (position < 0 || position > count - 1)
        {
            return;
        }

        // For example, with count 4 and a move from page 0 to 2, dot 2 is disabled, dot 0 is
        // enabled again and currentItem becomes 2.
        imgs[position].setEnabled(false);
        imgs[currentItem].setEnabled(true);

        currentItem = position;
    }
}
