package com.garlalia.medical.patient.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.Wait;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.MsgActivity;
import com.garlalia.medical.patient.bussiness.ServerLayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** B4: chat between two users, one of them in the app. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private MainActivity main;

    @After
    public void closeMain() {
        if (main != null) {
            main.finish();
        }
        ServerLayer.getInstance().wsC.disconnect();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ListView list(android.app.Activity activity, int id) {
        ListView list = activity.findViewById(id);
        shadowOf(list).populateItems();
        return list;
    }

    /** B opens 我的会话 on the messages tab (one row, checked), then that conversation. */
    static ChatMainActivity openChat(MainActivity main, String name, String text, String unread) {
        main.findViewById(R.id.main_fragment_msg).performClick();
        MsgActivity msg = Robolectric.buildActivity(MsgActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = list(msg, R.id.message_list);
        View row = rows.getChildAt(0);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(name + "|" + text + "|" + unread, text(row, R.id.message_item_name) + "|" + text(row, R.id.message_item_text)
                + "|" + text(row, R.id.message_item_count));
        rows.performItemClick(row, 0, 0);
        return Robolectric.buildActivity(ChatMainActivity.class, shadowOf(msg).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aTextFromAReachesBInTheAppAndBAnswers() throws Exception {
        ChatUsers a = ChatUsers.register("张三"), b = ChatUsers.register("李四");
        a.befriend(b);
        main = b.logInApp();
        a.post("sendMsg.action", "friendId", b.userId, "content", "你好，李四");

        ChatMainActivity chat = openChat(main, "张三", "你好，李四", "1");
        assertEquals("张三", chat.getTitle().toString());
        ListView lines = list(chat, R.id.chat_list);
        assertEquals("你好，李四", text(lines.getChildAt(0), R.id.chat_item_text));

        ((EditText) chat.findViewById(R.id.chat_input)).setText("你好，张三");
        chat.findViewById(R.id.chat_send).performClick();
        Wait.until(() -> lines.getAdapter().getCount() == 2);
        assertEquals("你好，张三", text(list(chat, R.id.chat_list).getChildAt(1), R.id.chat_item_text));
        JSONObject got = a.nextChat();
        assertEquals(b.userId + " 你好，张三", got.getString("friendId") + " " + got.getJSONObject("content").getString("txt"));
    }

    @Test
    public void sendingToSomeoneNoLongerAFriendShowsTheServersMessage() throws Exception {
        ChatUsers a = ChatUsers.register("王五"), b = ChatUsers.register("赵六");
        a.befriend(b);
        main = b.logInApp();
        a.post("sendMsg.action", "friendId", b.userId, "content", "再见");
        a.post("delUserFriendByUserId.action", "friendId", b.userId);

        ChatMainActivity chat = openChat(main, "王五", "再见", "1");
        ((EditText) chat.findViewById(R.id.chat_input)).setText("为什么？");
        chat.findViewById(R.id.chat_send).performClick();
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("对方不是您的好友", ShadowToast.getTextOfLatestToast());
        assertEquals("为什么？", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        assertEquals(1, list(chat, R.id.chat_list).getAdapter().getCount());
    }
}
