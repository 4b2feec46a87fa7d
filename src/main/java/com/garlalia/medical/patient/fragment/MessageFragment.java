package com.garlalia.medical.patient.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.bean.UserChat;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserChatDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表：每个好友一行，显示最后一条消息和未读数，点击进入聊天
 */
public class MessageFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.message_list)
    private ListView listView;
    @ViewInject(R.id.message_empty)
    private TextView empty;

    private final List<UserChat> chats = new ArrayList<UserChat>();
    private final MessageAdapter adapter = new MessageAdapter();
    private UserChatDao userChatDao;
    private UserFriendDao userFriendDao;
    private String userId;
    private ContentObserver chatObserver;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    public void initControl() {
        userChatDao = new UserChatDao(getActivity());
        userFriendDao = new UserFriendDao(getActivity());
        userId = MedicalApp.getInstance().getCurrentUser().getUserId();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        chatObserver = UserChatDao.observe(getActivity(), new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(chatObserver);
    }

    private void loadData() {
        chats.clear();
        chats.addAll(userChatDao.getLastChats(userId));
        adapter.notifyDataSetChanged();
        empty.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(getActivity(), ChatMainActivity.class).putExtra("id", chats.get(position).getFriendId()));
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chats.size();
        }

        @Override
        public Object getItem(int position) {
            return chats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_message, parent, false);
            }
            UserChat uc = chats.get(position);
            UserFriend uf = userFriendDao.getUserFriendById(uc.getFriendId());
            String name = uf != null ? uf.getRealName() : uc.getRealName();
            ImageView head = (ImageView) convertView.findViewById(R.id.message_item_head);
            SysUtils.setImageByLastName(name, head);
            if (uf != null && SysUtils.IsNotBlank(uf.getHead())) {
                BitmapHelper.setAsyncBitmap(getActivity(), head, uf.getHead());
            }
            ((TextView) convertView.findViewById(R.id.message_item_name)).setText(name);
            ((TextView) convertView.findViewById(R.id.message_item_text)).setText(uc.getText());
            ((TextView) convertView.findViewById(R.id.message_item_time)).setText(uc.getChatTime());
            int unread = userChatDao.getUnreadCount(userId, uc.getFriendId());
            TextView count = (TextView) convertView.findViewById(R.id.message_item_count);
            count.setText(String.valueOf(unread));
            count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
