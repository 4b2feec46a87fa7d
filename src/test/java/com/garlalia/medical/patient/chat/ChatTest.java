/*
 * Chat scenarios on top of ChatSession. User a acts through direct server calls, while b reads and
 * answers in ChatMainActivity. The first test checks b's message row and chat lines and what
 * reaches a. The second shows that after a removes b, sending shows the server's toast, keeps the
 * typed text and adds no line.
 */
package com.garlalia.medical.patient.chat;

import android.widget.EditText;
import android.widget.ListView;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.Wait;
import com.garlalia.medical.patient.activity.ChatMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.garlalia.medical.patient.Screens.text;
import static org.junit.Assert.assertEquals;

/** B4: chat between two users, one of them in the app. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatSession {

    @Test
    public void aTextFromAReachesBInTheAppAndBAnswers() throws Exception {
        friendsSignedInAsB("张三", "李四");
        a.post("sendMsg.action", "friendId", b.userId, "content", "你好，李四");

        // The unread count is "1" because a has sent exactly one message.
        ChatMainActivity chat = openChat(main, "张三", "你好，李四", "1");
        assertEquals("张三", chat.getTitle().toString());
        ListView lines = list(chat, R.id.chat_list);
        assertEquals("你好，李四", text(lines.getChildAt(0), R.id.chat_item_text));

        ((EditText) chat.findViewById(R.id.chat_input)).setText("你好，张三");
        chat.findViewById(R.id.chat_send).performClick();
        // Sending goes over the network, so this waits for the adapter to hold two lines; list is
        // called again afterwards so the new row is populated before it is read.
        Wait.until(() -> lines.getAdapter().getCount() == 2);
        assertEquals("你好，张三", text(list(chat, R.id.chat_list).getChildAt(1), R.id.chat_item_text));
        // a should receive b's reply tagged with b's id as friendId.
        JSONObject got = a.nextChat();
        assertEquals(b.userId + " 你好，张三", got.getString("friendId") + " " + got.getJSONObject("content").getString("txt"));
    }

    @Test
    public void sendingToSomeoneNoLongerAFriendShowsTheServersMessage() throws Exception {
        friendsSignedInAsB("王五", "赵六");
        a.post("sendMsg.action", "friendId", b.userId, "content", "再见");
        // a removes the friendship after sending, so b's reply is refused by the server.
        a.post("delUserFriendByUserId.action", "friendId", b.userId);

        ChatMainActivity chat = openChat(main, "王五", "再见", "1");
        ((EditText) chat.findViewById(R.id.chat_input)).setText("为什么？");
        chat.findViewById(R.id.chat_send).performClick();
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("对方不是您的好友", ShadowToast.getTextOfLatestToast());
        // On refusal the typed text stays in the input and the list keeps only the one received
        // line.
        assertEquals("为什么？", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        assertEquals(1, list(chat, R.id.chat_list).getAdapter().getCount());
    }
}
