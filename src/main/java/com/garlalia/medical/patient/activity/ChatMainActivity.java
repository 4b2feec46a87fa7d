/*
 * Shows and sends the text conversation with one friend, using the local chat table as the source
 * of what is displayed. While the screen is in the foreground, a content observer from UserChatDao
 * reloads the list, which first marks the conversation read. Sending posts the text to the server
 * and, on success, writes the message into that same table instead of adding it to the list
 * directly. Rows are aligned by ctype and show a local thumbnail when the content carries an
 * imageUrl whose mini file exists.
 */
package com.garlalia.medical.patient.activity;

import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.ImageUrl2Mini;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserChat;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserChatDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与一位好友聊天：本地保存的消息，发送文字（sendMsg.action）。
 * extras："id" 好友id，"userType" 好友类型（1医生）
 */
public class ChatMainActivity extends BaseActivity {

    @ViewInject(R.id.chat_list)
    private ListView listView;
    @ViewInject(R.id.chat_input)
    private EditText input;
    @ViewInject(R.id.chat_send)
    private Button send;

    private final List<UserChat> chats = new ArrayList<UserChat>();
    private final ChatAdapter adapter = new ChatAdapter();
    private UserChatDao userChatDao;
    private User user;
    private String friendId;
    private String friendName;
    /**
     * Created in onResume and unregistered in onPause, so it is active only while the screen is
     * visible.
     */
    private ContentObserver chatObserver;

    @Override
    public int getLayoutId() {
        return R.layout.activity_chat_main;
    }

    @Override
    public void initControl() {
        friendId = getIntent().getStringExtra("id");
        user = getGarlaliaApplication().getCurrentUser();
        userChatDao = new UserChatDao(this);
        UserFriend uf = new UserFriendDao(this).getUserFriendById(friendId);
        friendName = uf != null ? uf.getRealName() : "";
        // 没有传 userType 时按本地好友的类型
        int userType = getIntent().getIntExtra("userType", uf != null && "1".equals(uf.getUserType()) ? 1 : 0);
        setTitle(userType == 1 ? friendName + "医生" : friendName);
        listView.setAdapter(adapter);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new observer is registered each time the screen resumes, and the list is reloaded only
        // through its Runnable, not directly here.
        chatObserver = UserChatDao.observe(this, new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(chatObserver);
    }

    private void loadData() {
        // Marks the conversation read with status "1" before querying it, so the loaded rows carry
        // the read status.
        userChatDao.uptStatusByUserId(user.getUserId(), friendId, "1");// 已读
        chats.clear();
        chats.addAll(userChatDao.getUserChats(user.getUserId(), friendId));
        adapter.notifyDataSetChanged();
        listView.setSelection(chats.size() - 1);
    }

    private void sendMsg() {
        String txt = input.getText().toString().trim();
        if (txt.length() == 0) {
            return;
        }
        final String content;
        try {
            // Message content is a JSON object with a txt field. The same string is stored
            // locally, and getView looks in this JSON for imageUrl to decide whether a thumbnail
            // exists.
            content = new JSONObject().put("txt", txt).toString();
        } catch (JSONException e) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("friendId", friendId);
        map.put("content", content);
        // Disabled until the request ends either way, which stops a second send of the same text
        // while one is in flight.
        send.setEnabled(false);
        NetAccess.post(Dict.TRS_CODE.SEND_MSG, map, new NetAccess.NetCallBack<Map>() {
            @Override
            public void onSuccess(Map data) {
                send.setEnabled(true);
                input.setText("");
                UserChat uc = new UserChat();
                uc.setUserId(user.getUserId());
                uc.setFriendId(friendId);
                uc.setRealName(friendName);
                // ctype "0" marks the row as sent by this user and drives end alignment in
                // getView. Status "1" stores it as already read.
                uc.setCtype("0");
                uc.setStatus("1");
                // The chat time is whatever the server returns under "date". If that key is
                // missing, String.valueOf stores the text "null".
                uc.setChatTime(String.valueOf(data.get("date")));
                uc.setContent(content);
                // The sent message is not added to chats here. It reaches the screen only when the
                // list is reloaded from the table.
                userChatDao.saveUserChat(Collections.singletonList(uc));
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                send.setEnabled(true);
                Toast.makeText(ChatMainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class ChatAdapter extends BaseAdapter {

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
                convertView = LayoutInflater.from(ChatMainActivity.this).inflate(R.layout.item_chat, parent, false);
            }
            UserChat uc = chats.get(position);
            // ctype "0" means sent by this user, so the row is aligned to the end and uses the
            // chat_mine colour.
            boolean mine = "0".equals(uc.getCtype());
            ((LinearLayout) convertView).setGravity(mine ? Gravity.END : Gravity.START);
            ((TextView) convertView.findViewById(R.id.chat_item_time)).setText(uc.getChatTime());
            TextView text = (TextView) convertView.findViewById(R.id.chat_item_text);
            text.setText(uc.getText());
            text.setBackgroundColor(getResources().getColor(mine ? R.color.chat_mine : R.color.chat_friend));
            ImageView image = (ImageView) convertView.findViewById(R.id.chat_item_image);
            // Hidden by default, so a recycled row never keeps a previous row's image.
            image.setVisibility(View.GONE);
            try {
                // Plain text content without imageUrl throws a JSONException, which is caught
                // below and leaves the image hidden. The thumbnail is shown only if the mini file
                // already exists on disk, and nothing is downloaded here.
                File mini = new File(Dict.FILE_PATH.USER_CHAT + new ImageUrl2Mini(new JSONObject(uc.getContent()).getString("imageUrl")).getMiniHttpUrlFileName());
                if (mini.exists()) {
                    image.setImageBitmap(BitmapFactory.decodeFile(mini.getPath()));
                    image.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // 不是图片
            }
            return convertView;
        }
    }
}
