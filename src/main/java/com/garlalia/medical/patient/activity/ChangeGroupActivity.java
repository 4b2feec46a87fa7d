/*
 * Lets the user move one friend into another group or create a new group. initControl reads the
 * friend id and user type from the intent extras and looks up the friend's name through
 * UserFriendDao. The list is filled from the groupName entries of the JSON array stored in the
 * current user's getUserIds. Tapping a row asks for confirmation and posts
 * movingFriendToGroup.action, while the add row opens a text dialog that posts addGroup.action and
 * appends the name to the shared list. Both callbacks set RESULT_OK on success.
 */
package com.garlalia.medical.patient.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.lovebugs.sweetalert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ChangeGroupActivity extends BaseActivity {
    private ListView change_group_list;
    private ImageView change_group_go_back;
    private RelativeLayout change_add_group;
    private MyAdapter mAdapter;
    /**
     * The same list object the adapter reads as mData, so adding or removing here changes the rows
     * once notifyDataSetChanged is called.
     */
    private List<String> mListData;
    public LinearLayout change_group_line;

    private ImageView change_group_ok;
    private int mCurrentmovied = 0;
    /**
     * Filled from the friend's real name in initControl and used in the confirmation title.
     */
    String name = null;
    private String id;
    private String userType;

    public String groupName;

    @Override
    public int getLayoutId() {
        return R.layout.change_group;
    }

    @Override
    public void initControl() {
        // The launching intent must carry extras with an "id" that the local friend table knows,
        // because both results are dereferenced without checks.
        Bundle b = getIntent().getExtras();
        id = b.getString("id");//获得上个Activity传来的friendId
        userType = b.getString("userType");
        UserFriendDao userFriendDao = new UserFriendDao(this);
        UserFriend uf = userFriendDao.getUserFriendById(id);
        name = uf.getRealName();
        change_group_ok = (ImageView) findViewById(R.id.change_group_ok);
        change_group_list = (ListView) findViewById(R.id.change_group_list);
        change_group_go_back = (ImageView) findViewById(R.id.change_group_go_back);
        change_group_go_back.setOnClickListener(mOnClickListener);
        // Enables logging of disk reads, disk writes and network access for the main thread. The
        // policy stays on that thread after this activity, and violations are only logged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);
        // Must run before the adapter is built, because the adapter keeps a reference to the list
        // created here.
        init();
        mAdapter = new MyAdapter(this, mListData);
        change_add_group = (RelativeLayout) findViewById(R.id.change_add_group);
        change_add_group.setOnClickListener(mOnClickListener);
        change_group_list.setAdapter(mAdapter);
        change_group_line = (LinearLayout) findViewById(R.id.change_group_line);
    }

    /**
     * Parses the user's getUserIds string as a JSON array of objects and collects each groupName.
     * For example, [{"groupName":"A"},{"groupName":"B"}] gives ["A","B"]. If parsing fails, the
     * list stays empty, and an element without groupName is skipped after its stack trace is
     * printed.
     */
    private void init() {
        mListData = new ArrayList<String>();
        MedicalApp application = (MedicalApp) getApplication();
        User mUser = application.getCurrentUser();
        JSONArray group = null;
        try {
            group = new JSONArray(mUser.getUserIds());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The null test in the loop condition covers the case where parsing failed.
        for (int i = 0; group != null && i < group.length(); i++) {
            try {
                mListData.add(group.getJSONObject(i).getString("groupName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rows are read from mData by position; getItem returns null and getItemId returns 0 for every
     * row.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<String> mData;

        public MyAdapter(Context context, List<String> data) {
            mInflater = LayoutInflater.from(context);
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // The click listener is attached only when a row view is first created; it reads the
            // position of the row it now shows from the holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.change_group_list, null);
                holder.groupName = (TextView) convertView.findViewById(R.id.change_personal_group);
                holder.img = (ImageView) convertView.findViewById(R.id.change_group_ok);

                convertView.setTag(holder);

                holder.change_group_line = (LinearLayout) convertView.findViewById(R.id.change_group_line);

                // The listener gets the holder through v.getTag(), which holds it only when the
                // clicked view is convertView itself, that is, when change_group_line is the row's
                // root.
                holder.change_group_line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reading the position from the holder at click time, not the captured
                        // parameter, keeps the click correct after the row view is recycled for
                        // another position.
                        final int position = ((ViewHolder) v.getTag()).position;

                        SweetAlertDialog builder = new SweetAlertDialog(ChangeGroupActivity.this, SweetAlertDialog.WARNING_TYPE);
                        // User type "1" may not move into the fixed group name compared here and
                        // gets a toast instead. Other user types may choose any group, including
                        // that one.
                        if ("1".equals(userType)) {
                            if (!mData.get(position).equals("我的医生")) {
                                builder.setTitleText("确认" + name + "移动" + mData.get(position) + "吗？");
                                builder.setConfirmText("确定").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        // The request carries the chosen group name and the friend
                                        // id; the reply arrives in MovingCallBack.
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("groupName", mData.get(position));
                                        map.put("friendId", id);
                                        NetAccess.post("movingFriendToGroup.action", map, MovingCallBack);
                                        mCurrentmovied = position;
                                        // The confirm listener is cleared before dismiss, so this
                                        // dialog cannot post the request a second time.
                                        sDialog.setConfirmClickListener(null).dismiss();
                                    }
                                }).setCancelText("取消").show();
                            } else {
                                Toast.makeText(ChangeGroupActivity.this,
                                        "该用户不是医生，不能移动到我的医生分组！", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            builder.setTitleText("确认" + name + "移动" + mData.get(position) + "吗？");
                            builder.setTitle("提示");
                            builder.setConfirmText("确定").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("groupName", mData.get(position));
                                    map.put("friendId", id);
                                    NetAccess.post("movingFriendToGroup.action", map, MovingCallBack);
                                    mCurrentmovied = position;
                                    sDialog.setConfirmClickListener(null).dismiss();
                                }
                            }).setCancelText("取消").show();
                        }

                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // groupName always holds the name of the most recently bound row.
            groupName = mData.get(position);
            holder.groupName.setText(groupName);
            // Updated on every bind so that recycled rows hand the click handler their current
            // position.
            holder.position = position;
            return convertView;
        }

        public final class ViewHolder {
            public TextView groupName;
            public ImageView img;
            public int position;
            public LinearLayout change_group_line;
        }


    }


    /**
     * Shared by the back image and the add-group row, which are told apart by view id. Other ids
     * do nothing.
     */
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.change_group_go_back:
                    finish();
                    break;
                case R.id.change_add_group:
                    ChangeAddGroup();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Asks for a group name in a plain AlertDialog. The progress dialog is shown and then
     * cancelled within the same click handler, once NetAccess.post has returned.
     */
    private void ChangeAddGroup() {

        final EditText et = new EditText(this);
        new AlertDialog.Builder(this).setTitle("请输入新的分组名")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDialog mypDialog = new ProgressDialog(ChangeGroupActivity.this);
                        mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mypDialog.setTitle("提示信息");
                        mypDialog.setMessage("添加中");
                        mypDialog.setIndeterminate(false);
                        mypDialog.setCancelable(true);
                        mypDialog.show();

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("groupName", et.getText().toString());
                        NetAccess.post("addGroup.action", map, AddCallBack);
                        // The new name is shown after AddCallBack succeeds and refreshes the
                        // adapter; a failure takes it out again.
                        mListData.add(et.getText().toString());

                        mypDialog.cancel();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private NetAccess.NetCallBack<Map> AddCallBack = new NetAccess.NetCallBack<Map>() {
        @Override
        public void onSuccess(Map map) {
            // RESULT_OK is set on every successful add or move, so the starting activity receives
            // it even if the user then leaves with back.
            setResult(RESULT_OK);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // Takes out the last element, which is where ChangeAddGroup appended the new name.
            mListData.remove(mListData.size() - 1);
            Toast.makeText(ChangeGroupActivity.this, msg, Toast.LENGTH_LONG).show();
        }
    };
    private NetAccess.NetCallBack<Map> MovingCallBack = new NetAccess.NetCallBack<Map>() {
        @Override
        public void onSuccess(Map map) {
            setResult(RESULT_OK);
            Toast.makeText(ChangeGroupActivity.this,
                    "移动成功！", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            Toast.makeText(ChangeGroupActivity.this, msg, Toast.LENGTH_LONG).show();
        }
    };

}
