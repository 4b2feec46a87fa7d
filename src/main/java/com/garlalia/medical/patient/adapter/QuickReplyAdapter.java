/*
 * Lists saved quick replies, each a map holding its text under conten and its id under quickId. A
 * tap returns the text to the hosting activity as its result and finishes that activity, so the
 * context must be an Activity. A long press asks for confirmation, posts the delete to the server
 * and removes the reply locally.
 */
package com.garlalia.medical.patient.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalia.medical.patient.activity.QuickReplyActivity;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lovebugs.sweetalert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickReplyAdapter extends BaseAdapter {

    private List<Map<String, Object>> data;

    private final LayoutInflater inflater;
    private Context context;

    public QuickReplyAdapter(Context context) {
        this.context = context;
        this.data = new ArrayList<Map<String, Object>>();
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<Map<String, Object>> data) {
        // Replaces the list by reference without notifying, so the caller must call
        // notifyDataSetChanged. Later deletes also remove entries from the caller's list.
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        System.out.println("-------" + data.size());
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.quick_reply_item, null);
            holder = new ViewHolder();
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Map<String, Object> m = data.get(position);

        // Each map must hold a conten value.
        holder.textAdd.setText(m.get("conten").toString());
        holder.textAdd.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("删除回复？").setConfirmText("删除")
                        .setConfirmClickListener(
                                new SweetAlertDialog.OnSweetClickListener() {

                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {//删除快捷回复
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("quickId", m.get("quickId").toString());
                                        // The delete is sent with a callback that ignores the
                                        // reply. The row is removed locally at once, so it
                                        // disappears whatever the server answers.
                                        NetAccess.post("delQuickReply.action", map, new NetAccess.DoNothingRequestCallBack());
                                        sDialog.setConfirmClickListener(null)
                                                .dismiss();
                                        // remove drops the first map equal to m, and the notify
                                        // that follows redraws the list without it.
                                        data.remove(m);
                                        System.out.println("====="+data.size());
                                        QuickReplyAdapter.this.notifyDataSetChanged();
                                    }
                                }).setCancelText("取消").show();
                // Returning true consumes the long press, so the tap handler does not also run.
                return true;
            }
        });
        holder.textAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {//点击事件,返回所选回复

                Intent intent = new Intent();
                // The chosen text goes back under QuickReplyActivity.QUICKREPLY_KEY with
                // RESULT_OK, and finish closes the screen so the caller receives it.
                intent.putExtra(QuickReplyActivity.QUICKREPLY_KEY, m.get("conten").toString());
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            }
        });

        return convertView;
    }

    public final class ViewHolder {
        public int position;
        @ViewInject(R.id.quick_reply_item_line)
        private LinearLayout quick_reply_item_line;
        @ViewInject(R.id.quick_reply_item_add)
        private TextView textAdd;

    }


}
