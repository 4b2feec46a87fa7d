package com.garlalia.medical.patient.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.ReminderListAdapter;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppointmentFragment extends BaseFragment {

    @ViewInject(R.id.appointment_reminder)
    private ListView listView;

    public static int EFFECTIVE = 1;

    public static int OVERDUE = 2;

    public static int ALL = 0;

    @ViewInject(R.id.appointment_reminder_no)
    private ImageView appointment_reminder_no;

    @ViewInject(R.id.appointment_reminder_all)
    private RelativeLayout appointment_reminder_all;

    private ReminderListAdapter mAdapter;

    public static final String TYPE_COLUMN = "TYPE";

    private int type = ALL;

    @Override
    public int getLayoutId() {
        return R.layout.appointment_reminder;
    }

    @Override
    public void initControl() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // If the TYPE argument is missing, getInt returns 0, which is ALL.
            type = bundle.getInt(TYPE_COLUMN);
        }
        mAdapter = new ReminderListAdapter(getActivity());
        listView.setAdapter(mAdapter);
        appointment_reminder_no.setVisibility(View.GONE);
        getReminderData();
    }

    public void getReminderData() {
        // Reset both views before each request so an earlier noData state does not stay on screen.
        appointment_reminder_no.setVisibility(View.GONE);
        appointment_reminder_all.setVisibility(View.VISIBLE);
        try {
            Map<String, String> map = new HashMap<String, String>();
            User user = MedicalApp.getInstance().getCurrentUser();
            map.put("status", "1");
            // User type "1" queries by doctorId; any other type queries by userId.
            if (user.getUserType().equals("1")) {
                map.put("doctorId", user.getUserId());
            } else {
                map.put("userId", user.getUserId());
            }
            NetAccess.post("findBespokeQueue.action", map,
                    mRequestCallBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final NetAccess.NetCallBack<Map<String, Object>> mRequestCallBack = new NetAccess.NetCallBack<Map<String, Object>>() {

        private DateFormat df = new SimpleDateFormat("yyyy-MM-dd",
                Locale.CHINA);

        @Override
        public void onSuccess(Map<String, Object> map) {
            ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            // The adapter holds this same list object, so rows added below appear once
            // notifyDataSetChanged runs.
            mAdapter.setData(data);
            if (map == null || map.size() == 0) {
                noData();
                return;
            }

            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) map
                    .get("List");
            // Rows are shown in the reverse of the order the server sent them, and filtering keeps
            // that reversed order.
            Collections.reverse(list);
            for (HashMap<String, String> item : list) {
                Map<String, Object> mp = new HashMap<String, Object>();

                Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
                int year = mycalendar.get(Calendar.YEAR);
                int month = mycalendar.get(Calendar.MONTH) + 1;
                int day = mycalendar.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, so January gives 0 and needs the +1. Month and day
                // are not zero-padded, but df still parses the string to midnight today, so the
                // comparison below works day by day.
                String nowtime = year + "-" + month + "-" + day;

                Date d1;
                // An item with a missing or unparsable effectDate is skipped, and the remaining
                // items are still processed.
                try {
                    d1 = df.parse(item.get("effectDate").toString());
                    Date d2 = df.parse(nowtime);
                    // ALL keeps every item, EFFECTIVE keeps effectDate today or later, and OVERDUE
                    // keeps effectDate strictly before today. Both dates are midnight values, so
                    // the time of day never matters.
                    if (type == ALL
                            || (type == EFFECTIVE && (d1.getTime() >= d2
                            .getTime()))
                            || (type == OVERDUE && (d1.getTime() < d2.getTime()))) {
                        mp.put("effectDate", item.get("effectDate"));
                        mp.put("head", item.get("head"));
                        mp.put("doctorName", item.get("doctorName"));
                        mp.put("note", item.get("note"));
                        mp.put("userName", item.get("userName"));

                        data.add(mp);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (data.size() == 0) {
                noData();
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            noData();
        }

        private void noData() {
            appointment_reminder_all.setVisibility(View.GONE);
            appointment_reminder_no.setVisibility(View.VISIBLE);
        }
    };

}
