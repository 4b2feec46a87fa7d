package com.garlalia.medical.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.AddressBookActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.NewFriendActivity;
import com.garlalia.medical.patient.activity.PersonInfoActivity;
import com.garlalia.medical.patient.activity.PrivacyPermissionActivity;
import com.garlalia.medical.patient.activity.SettingActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * “我的”页：个人资料、通讯录、新的朋友（好友申请数）、数据权限、设置
 */
public class PersonCenterFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.person_center_head)
    private ImageView head;
    @ViewInject(R.id.person_center_name)
    private TextView name;
    @ViewInject(R.id.person_center_mobile)
    private TextView mobile;
    @ViewInject(R.id.person_center_new_friend_count)
    private TextView newFriendCount;
    @ViewInject(R.id.person_center_new_friend_msg)
    private TextView newFriendMsg;

    private String count = "0";
    private String msg = "";
    private String jsList;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_person_center;
    }

    @Override
    public void initControl() {
        showNewFriend();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setOnClickListener(view, this, R.id.person_center_info, R.id.person_center_address_book, R.id.person_center_new_friend,
                R.id.person_center_privacy, R.id.person_center_setting);
    }

    @Override
    public void onResume() {
        super.onResume();
        User user = MedicalApp.getInstance().getCurrentUser();
        if (user != null) {
            name.setText(user.getRealName());
            mobile.setText(user.getMobile());
            SysUtils.setImageByLastName(user.getRealName(), head);
            if (SysUtils.IsNotBlank(user.getHead())) {
                BitmapHelper.setAsyncBitmap(getActivity(), head, user.getHead());
            }
        }
    }

    /**
     * 收到好友申请（WebSocket newfriend 推送）：申请人放进 ServerLayer.newFriends，显示数量和消息
     */
    public void setNewFriendCount(String count, String msg, JSONArray list) {
        this.count = count;
        this.msg = msg;
        jsList = list.toString();
        List<UserFriend> newFriends = ServerLayer.getInstance().newFriends;
        Gson gson = new Gson();
        for (int i = 0; i < list.length(); i++) {
            try {
                UserFriend uf = gson.fromJson(list.getJSONObject(i).toString(), UserFriend.class);
                for (Iterator<UserFriend> it = newFriends.iterator(); it.hasNext();) {
                    if (TextUtils.equals(it.next().getUserId(), uf.getUserId())) {
                        it.remove();
                    }
                }
                newFriends.add(0, uf);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        MedicalApp.getInstance().getGlobalStatus().NewFriendClick = false;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setView();
        }
        showNewFriend();
    }

    private void showNewFriend() {
        if (newFriendCount != null) {
            badge(newFriendCount, count);
            newFriendMsg.setText(msg);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.person_center_info:
                intent.setClass(getActivity(), PersonInfoActivity.class);
                break;
            case R.id.person_center_address_book:
                intent.setClass(getActivity(), AddressBookActivity.class);
                break;
            case R.id.person_center_new_friend:
                MedicalApp.getInstance().getGlobalStatus().NewFriendClick = true;
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setGone();
                }
                count = "0";
                msg = "";
                showNewFriend();
                intent.setClass(getActivity(), NewFriendActivity.class);
                intent.putExtra("JSList", jsList);
                break;
            case R.id.person_center_privacy:
                intent.setClass(getActivity(), PrivacyPermissionActivity.class);
                break;
            case R.id.person_center_setting:
                intent.setClass(getActivity(), SettingActivity.class);
                break;
        }
        startActivity(intent);
    }
}
