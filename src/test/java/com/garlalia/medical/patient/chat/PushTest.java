/*
 * Tests what MainActivity does with frames received over the WebSocket, reading stored chats
 * through UserChatDao in chats. It covers several cases. A friend's chat should be stored,
 * notified and vibrated, and a chat from someone not yet a local friend should not be stored while
 * the friends are fetched. A redelivered chat, injected into the WebSocket client by reflection,
 * must not be stored twice. Voice and image attachments should be downloaded and shown. Screen off
 * and on should reconnect without adding timer threads.
 */
package com.garlalia.medical.patient.chat;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.ListView;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.Peer;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.Wait;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.bean.Rule;
import com.garlalia.medical.patient.bean.UserChat;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.dao.UserChatDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.de.tavendo.autobahn.WebSocketConnection;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B2: the frames MainActivity gets over the WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ChatSession {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the chats stored locally for me with friend, in the order the DAO gives them.
     */
    private List<UserChat> chats(Peer me, Peer friend) {
        return new UserChatDao(app).getUserChats(me.userId, friend.userId);
    }

    @Test
    public void aChatFromAFriendIsSavedAndNotifiedWithABeep() throws Exception {
        friendsSignedInAsB("孙七", "周八");
        // Sets the SENDING_VOICE rule to "true" before the chat arrives; the test then expects a
        // 100 ms vibration.
        Rule rule = new Rule();
        rule.setRuleName(Dict.RULE.SENDING_VOICE);
        rule.setValue("true");
        MedicalApp.getInstance().setRule(rule);
        // Makes ActivityManager report MainActivity as the top task of the single running task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        a.post("sendMsg.action", "friendId", b.userId, "content", "在吗？");
        Wait.until(() -> chats(b, a).size() == 1);
        UserChat uc = chats(b, a).get(0);
        // The stored chat should hold the text, type 1 and status 0.
        assertEquals("在吗？ 1 0", uc.getText() + " " + uc.getCtype() + " " + uc.getStatus());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Integer.parseInt(a.userId));
        assertEquals("孙七 在吗？", n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT));
        // Vibration may happen after the chat is stored, so it is polled too.
        Wait.until(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 100);
    }

    @Test
    public void aChatFromAFriendNotKnownHereIsDroppedAndTheFriendsAreFetched() throws Exception {
        twoUsers("吴九", "郑十");
        main = b.signInAndConnect();
        b.befriend(a);// a accepts: the server tells b with a chat item {newFriend:"0"}
        // The local friend row for a appears only once the friends are fetched, so this waits for
        // it.
        Wait.until(() -> new UserFriendDao(app).getUserFriendById(a.userId) != null);
        assertTrue(MedicalApp.getInstance().getCurrentUser().getUserIds().contains(a.mobile));
        assertTrue(chats(b, a).isEmpty());
    }

    @Test
    public void aChatDeliveredTwiceIsSavedOnce() throws Exception {
        friendsSignedInAsB("钱一", "冯二");
        a.post("sendMsg.action", "friendId", b.userId, "content", "第一条");
        Wait.until(() -> chats(b, a).size() == 1);
        // Builds an item with the same friend, name, date and text as the stored chat, so it is an
        // exact redelivery.
        JSONObject item = new JSONObject().put("friendId", a.userId).put("realName", a.name)
                .put("date", chats(b, a).get(0).getChatTime()).put("content", new JSONObject().put("txt", "第一条"));
        // The autobahn connection's private client field is read by reflection so a frame can be
        // fed in as if the socket received it.
        Field client = WebSocketConnection.class.getDeclaredField("client");
        client.setAccessible(true);
        ((WebSocketClient) client.get(ServerLayer.getInstance().wsC)).onMessage(Peer.encrypt(NetAccess.skey,
                new JSONObject().put("tag", "chat").put("chat", new JSONArray().put(item))));
        // Once this second chat is stored, the injected frame has been handled too, so a count of
        // 2 shows the duplicate was not saved.
        a.post("sendMsg.action", "friendId", b.userId, "content", "第二条");
        Wait.until(() -> chats(b, a).stream().anyMatch(chat -> chat.getText().equals("第二条")));// frames are handled in order
        assertEquals(2, chats(b, a).size());
    }

    @Test
    public void voiceAndImageItemsAreFetchedAndShown() throws Exception {
        friendsSignedInAsB("陈三", "褚四");
        // Each upload returns a URL whose last path segment names the file expected under
        // USER_CHAT.
        String voice = a.upload("hello.amr", new byte[] { 1, 2, 3 });
        String image = a.upload("photo.png", new byte[] { 4, 5, 6 });
        a.post("sendMsg.action", "friendId", b.userId, "content", new JSONObject().put("voiceUrl", voice).toString());
        a.post("sendMsg.action", "friendId", b.userId, "content", new JSONObject().put("imageUrl", image).toString());
        Wait.until(() -> chats(b, a).size() == 2);
        // Voice and image chats are stored with placeholder texts instead of their URLs.
        assertEquals("[语音] [图片]", chats(b, a).get(0).getText() + " " + chats(b, a).get(1).getText());
        File voiceFile = new File(Dict.FILE_PATH.USER_CHAT + voice.substring(voice.lastIndexOf('/') + 1));
        // The image is expected on disk under its name prefixed with mini_.
        File mini = new File(Dict.FILE_PATH.USER_CHAT + "mini_" + image.substring(image.lastIndexOf('/') + 1));
        Wait.until(() -> voiceFile.exists() && mini.exists());

        // The conversation row shows the last item's text and an unread count of 2.
        ChatMainActivity chat = openChat(main, "陈三", "[图片]", "2");
        ListView lines = list(chat, R.id.chat_list);
        // The second line is the image item, so its image view must be visible.
        assertEquals(android.view.View.VISIBLE, lines.getChildAt(1).findViewById(R.id.chat_item_image).getVisibility());
    }

    @Test
    public void theScreenTurnedOffAndOnReconnectsKeepingOneConnectionCheck() throws Exception {
        // Counts timer threads before the test, so threads left by earlier tests in the JVM are
        // not included.
        long timers = timerThreads();
        main = Peer.patient("卫五").signInAndConnect();
        // Each of the three cycles must see the connection drop on screen off and come back on
        // screen on.
        for (int i = 0; i < 3; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            Wait.until(() -> !ServerLayer.getInstance().wsC.isConnected());
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            Wait.until(() -> ServerLayer.getInstance().wsC.isConnected());
        }
        // Gives the last connection time to start its threads before they are counted.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();// the last opening is handled
        assertTrue(timerThreads() - timers <= 2);// the session timer and one connection check
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" followed by a number, so this counts live
        // Timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }
}
