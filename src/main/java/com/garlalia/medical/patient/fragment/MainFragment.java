package com.garlalia.medical.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.MsgActivity;
import com.garlalia.medical.patient.activity.PatientMedicalRecordsActivity;
import com.garlalia.medical.patient.activity.ReminderActivity;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * “消息”页：会话、健康档案（新病历数）、预约提醒（提醒数）
 */
public class MainFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.main_fragment_record_count)
    private TextView recordCount;
    @ViewInject(R.id.main_fragment_reminder_count)
    private TextView bespokeQueueCount;

    private String recordNum = "0";
    private String bespokeQueueNum = "0";

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_msg;
    }

    @Override
    public void initControl() {
        showCount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setOnClickListener(view, this, R.id.main_fragment_msg, R.id.main_fragment_record, R.id.main_fragment_reminder);
    }

    /**
     * 新病历数（WebSocket record 推送）
     */
    public void setRecordCount(String count) {
        recordNum = count;
        showCount();
    }

    /**
     * 预约提醒数（getLetters.action 的 remindNum）
     */
    public void setBespokeQueueCount(String count) {
        bespokeQueueNum = count;
        showCount();
    }

    private void showCount() {
        if (recordCount != null) {
            badge(recordCount, recordNum);
            badge(bespokeQueueCount, bespokeQueueNum);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_fragment_msg:
                startActivity(new Intent(getActivity(), MsgActivity.class));
                break;
            case R.id.main_fragment_record:
                setRecordCount("0");// 看过即清零
                startActivity(new Intent(getActivity(), PatientMedicalRecordsActivity.class));
                break;
            case R.id.main_fragment_reminder:
                startActivity(new Intent(getActivity(), ReminderActivity.class));
                break;
        }
    }
}
