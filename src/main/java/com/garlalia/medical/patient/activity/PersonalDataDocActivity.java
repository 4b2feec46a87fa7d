/*
 * Shows a friend's doctor profile and lets the user open a chat with them or delete them as a
 * friend. The launching intent must carry an "id" string extra. initControl reads that id and
 * binds the views, then initData loads the friend from UserFriendDao. It fills in the name and
 * avatar, posts the friend's mobile to findUserInfoByMobile.action (whose callback fills in age,
 * sex and doctor details), and scans the current user's group JSON for the group holding this id.
 * Deleting asks for confirmation, posts delUserFriendByUserId.action, and on success finishes with
 * RESULT_OK. A RESULT_OK from the chat screen also sets RESULT_OK.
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

/**
 *医生个人资料
 */
public class PersonalDataDocActivity extends BaseActivity {

    /**
     * 连医生号
     */
    private TextView personal_data_doc_id;
    /**
     * 会话、详细
     */
    @ViewInject(R.id.personal_data_doctor)
    private LinearLayout personal_data_doctor; // 会话;


    /**
     * 发送信件
     */
    private TextView personal_doctor_send;

    // 姓名;
    private TextView personal_data_doc_name;
    // 性别;
    private ImageView personal_data_doc_sex;
    // 年龄;
    private TextView personal_data_doc_age;
    // 学历;
    private TextView personal_data_doc_education;
    // 公司;
    private TextView personal_data_doc_company;
    // 公司内容;
    private TextView personal_data_doc_company_content;
    // 擅长;
    private TextView personal_data_doc_be_good_at;
    // 擅长内容;
    private TextView personal_data_doc_be_good_at_content;
    // 简介;
    private TextView personal_data_doc_introduction;
    // 方向内容;
    private TextView personal_data_doc_introduction_content;
    // 信息;
    private TextView personal_data_doc_information;
    // 信息内容;
    private TextView personal_data_doc_information_content;
    // 职位
    private TextView personal_data_doc_title;
    /**
     * 到好友人列表
     */
    private ImageView personal_data_doc_go_friend_list;
    // 到好友人列表_标签
    private TextView personal_data_doc_go_friend_title;
    // 头像
    private ImageView personal_data_doctor_face;


    /**
     * The friend's user id from the "id" extra. It is the chat extra, the delete request's
     * friendId, the key for the local lookup and the value matched against group members.
     */
    private String id;
    /**
     * Assigned only in the delete success callback; initData uses its own local User.
     */
    private User user;

    /**
     * Taken from the local friend record; it is the only key sent in the profile lookup.
     */
    private String mobile;

    private int result = RESULT_CANCELED;

    private int mCurrentDeleted = 0;

    /**
     * Every click builds an Intent carrying "id", but only the conversation row starts an
     * activity, using request code 1001, which onActivityResult checks.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            switch (v.getId()) {
                case R.id.personal_data_doctor: // 会话;
                    intent.setClass(PersonalDataDocActivity.this,
                            ChatMainActivity.class);
                    startActivityForResult(intent, 1001);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 返回视图id;
     */
    @Override
    public int getLayoutId() {
        return R.layout.personal_data_doctor;
    }

    /**
     * Set in initData from the local record and reused in the delete confirmation title; null
     * until initData runs.
     */
    String name = null;

    /**
     * Holds the groupName of the last group the scan read, whether or not that group contained the
     * friend.
     */
    String groupName = null;

    @Override
    public int getOptionMenuId() {
        return R.menu.personal_data_doctor_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.personal_data_doctor_delete_friend:
                deleteFriend();
                break;
            default:
                break;
        }
        // Returns true for every item, so unmatched items never reach the superclass handler.
        return true;
    }

    @Override
    public void initControl() {

        // 获取用户id;
        Bundle bundle = getIntent().getExtras();
        // 用户id
        id = bundle.getString("id");

        /**
         * 链接医生号
         */
        personal_data_doc_id = (TextView) findViewById(R.id.personal_data_doc_id);


        // 会话、详细
        personal_data_doctor = (LinearLayout) findViewById(R.id.personal_data_doctor);
        // Clicks on this row go to mOnClickListener, whose switch matches this view's id.
        personal_data_doctor.setOnClickListener(mOnClickListener);

        // 姓名;
        personal_data_doc_name = (TextView) findViewById(R.id.personal_data_doc_name);
        // 学历;
        personal_data_doc_education = (TextView) findViewById(R.id.personal_data_doc_education);
        // 公司;
        personal_data_doc_company = (TextView) findViewById(R.id.personal_data_doc_company);
        // 公司内容;
        personal_data_doc_company_content = (TextView) findViewById(R.id.personal_data_doc_company_content);
        // 擅长;
        personal_data_doc_be_good_at = (TextView) findViewById(R.id.personal_data_doc_be_good_at);
        // 擅长内容;
        personal_data_doc_be_good_at_content = (TextView) findViewById(R.id.personal_data_doc_be_good_at_content);
        // 简介;
        personal_data_doc_introduction = (TextView) findViewById(R.id.personal_data_doc_introduction);
        // 方向内容;
        personal_data_doc_introduction_content = (TextView) findViewById(R.id.personal_data_doc_introduction_content);
        // 信息;
        personal_data_doc_information = (TextView) findViewById(R.id.personal_data_doc_information);
        // 信息内容;
        personal_data_doc_information_content = (TextView) findViewById(R.id.personal_data_doc_information_content);
        personal_data_doctor_face = (ImageView) findViewById(R.id.personal_data_doctor_face);
        personal_data_doc_age = (TextView) findViewById(R.id.personal_data_doc_age);
        // 性别
        personal_data_doc_sex = (ImageView) findViewById(R.id.personal_data_doc_sex);
        personal_doctor_send = (TextView) findViewById(R.id.personal_doctor_send);

        // 职位
        personal_data_doc_title = (TextView) findViewById(R.id.personal_data_doc_title);
        // Bound before initData runs, because the group scan in initData may write to this label.
        doctor_group = (TextView) findViewById(R.id.doctor_group);
        // The number shown is the friend's id.
        personal_data_doc_id.setText("连医生号  " + id);
        // 初始化数据
        initData();
    }

    /**
     * 删除好友
     */
    private void deleteFriend() {
        // Nothing is sent until the user confirms; the cancel button just closes the dialog.
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("确定要删除" + name + "好友吗？").setConfirmText("确定")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("friendId", id);
                        // 删除好友
                        NetAccess.post("delUserFriendByUserId.action", map,
                                delRequestCallBack);
                        // Clearing the confirm listener before dismissing means a later tap on the
                        // confirm button cannot post the delete a second time.
                        sDialog.setConfirmClickListener(null).dismiss();
                    }

                }).setCancelText("取消").show();
    }

    // 网络访问 之后续
    private NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>() {

        // A failed profile lookup is silent; the page keeps the name, avatar and group that
        // initData set from local data.
        @Override
        public void onFailure(HttpException error, String msg) {
        }

        @Override
        public void onSuccess(String s) {
          JSONObject InfoResult;

            try {
                // The response must be JSON with a "body" object; a missing "age" shows none.
                JSONObject object = new JSONObject(s);
                InfoResult = object.getJSONObject("body");
                // The age gets a 岁 suffix, so "45" is shown as "45岁".
                if (!InfoResult.optString("age").isEmpty()) {
                    personal_data_doc_age.setText(InfoResult.getString("age")+ "岁");
                }
                // "sex" values "1" and "2" pick the man and woman icons, and any other value
                // leaves the background unchanged; getString turns a numeric 1 into "1", so it
                // matches too.
                if (InfoResult.has("sex")) {
                    if (InfoResult.getString("sex").equals("1")) {
                        personal_data_doc_sex
                                .setBackgroundResource(R.drawable.man_sex);
                    }
                    if (InfoResult.getString("sex").equals("2")) {
                        personal_data_doc_sex
                                .setBackgroundResource(R.drawable.wuman_sex);
                    }
                }

                if (InfoResult.has("doctorInfo")
                        && SysUtils.IsNotBlank(InfoResult.getString("doctorInfo")
                        .trim().equals(InfoResult))) {
                    // getJSONObject throws if doctorInfo is not an object, and the catch below
                    // then skips every remaining field.
                    JSONObject docInfo = InfoResult.getJSONObject("doctorInfo");
                    // Each field falls back to an empty string when its key is missing, which
                    // clears whatever text the layout gave the view.
                    personal_data_doc_education.setText(docInfo
                            .has("academicDegree") ? docInfo
                            .getString("academicDegree") : "");

                    personal_data_doc_company.setText(docInfo.has("hospital") ? docInfo
                            .getString("hospital") : "");

                    personal_data_doc_company_content.setText(docInfo
                            .has("dept") ? docInfo.getString("dept") : "");

                    // The be-good-at view shows "educationBg", the introduction view shows
                    // "academicAch" and the information view shows "deptSurvey".
                    personal_data_doc_be_good_at_content.setText(docInfo
                            .has("educationBg") ? docInfo
                            .getString("educationBg") : "");

                    personal_data_doc_introduction_content.setText(docInfo
                            .has("academicAch") ? docInfo
                            .getString("academicAch") : "");

                    personal_data_doc_information_content.setText(docInfo
                            .has("deptSurvey") ? docInfo.getString("deptSurvey")
                            : "");

                    personal_data_doc_title.setText(docInfo
                            .has("title") ? docInfo.getString("title")
                            : "");
                }

            } catch (Exception e) {
                // A parse error or a missing "body" ends here; any fields set before the failure
                // keep their new values.
                e.printStackTrace();
            }

        }
    };

    // 网络访问 之后续
    private NetAccess.NetCallBack<Map> delRequestCallBack = new NetAccess.NetCallBack<Map>() {

        // On failure the activity stays open, shows the error and sets no result.
        @Override
        public void onFailure(HttpException error, String msg) {
            showErrorAlertDialog(msg);
        }

        @Override
        public void onSuccess(Map map) {
            // Runs only after the server accepts the delete. The current user is read from the
            // application and passed both as an id and as an object.
            UserFriendService ufs = new UserFriendService(PersonalDataDocActivity.this);
            user = getGarlaliaApplication().getCurrentUser();
            ufs.getAllFriendFromNet(user.getUserId(), user);
            // 返回成功
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Needs id already set and views already bound, which is why it runs at the end of
     * initControl. The local record for id must exist, because uf is used without a null check.
     */
    public void initData() {

        // 应用实体指针;
        MedicalApp mGarlaliaApp = (MedicalApp) getApplication();
        // user数据访问层指针;
        UserFriendDao userFriendDao = new UserFriendDao(this);
        // 根据id获取user;
        UserFriend uf = userFriendDao.getUserFriendById(id);

        // 姓名;
        name = uf.getRealName();

        personal_data_doc_name.setText(name);

        mobile = uf.getMobile();
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", mobile);
        // The profile request runs asynchronously: initData carries on with the avatar and groups,
        // and the callback later writes to the views bound in initControl.
        NetAccess.postForRawResult("findUserInfoByMobile.action", map, mRequestCallBack, true);



        // 头像
        String headHttpUrl = uf.getHead();
        // A name-based image is set first; when the record has a head URL, the async load replaces
        // it.
        SysUtils.setImageByLastName(name, personal_data_doctor_face);
        if (SysUtils.isNotEmpty(headHttpUrl)) {
            BitmapHelper.setAsyncBitmap(this, personal_data_doctor_face,
                    headHttpUrl);
        }

        // 圈组管理

        try {

            if (userFriendDao != null) {
                // 当前的用户
                User user = mGarlaliaApp.getCurrentUser();
                JSONArray group = null;
                // 全部圈组用户
                try {
                    // getUserIds must parse as an array of group objects, each with "groupName"
                    // and a "members" array of objects with "userId". For example,
                    // [{"groupName":"A","members":[{"userId":"7"}]}] with id "7" sets the label to
                    // "A". If parsing fails, group stays null and the scan is skipped.
                    group = new JSONArray(user.getUserIds());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // 看是否能读取到相关的圈组数据
                if (group != null) {
                    // 全部的圈组信息
                    for (int i = 0; i < group.length(); i++) {
                        JSONObject groupObject;
                        try {
                            // A malformed group is skipped by the inner catch, and later groups
                            // are still scanned.
                            groupObject = group.getJSONObject(i);
                            // 每个圈组人员信息
                            JSONArray members = groupObject
                                    .getJSONArray("members");
                            groupName = groupObject.getString("groupName");

                            for (int j = 0; j < members.length(); j++) {
                                JSONObject member = members.getJSONObject(j);
                                // The loops never break, so if the friend is in several groups,
                                // the last matching group's name is the one shown.
                                if (id.equals(member.getString("userId"))) {
                                    doctor_group.setText(groupName);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TextView doctor_group;// 圈组

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the chat screen started with code 1001 is passed on to this
        // activity's caller.
        if (1001 == requestCode
                && RESULT_OK == resultCode) {
            setResult(RESULT_OK);
        } else {
            Log.e("aaaaaaaaaaa", "bbbbbbbbbb2222b");
        }
    }
}
