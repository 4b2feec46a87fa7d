package com.garlalia.medical.patient.chat;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.garlalia.medical.patient.Peer;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.MsgActivity;
import com.garlalia.medical.patient.bussiness.ServerLayer;

import org.junit.After;

import static com.garlalia.medical.patient.Screens.next;
import static com.garlalia.medical.patient.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The chat tests' common part: user b signed in to the app with its WebSocket open, user a beside him. */
abstract class ChatSession {
    Peer a, b;
    MainActivity main;

    void twoUsers(String nameOfA, String nameOfB) {
        a = Peer.patient(nameOfA);
        b = Peer.patient(nameOfB);
    }

    /** a and b are friends, and b signs in to the app. */
    void friendsSignedInAsB(String nameOfA, String nameOfB) {
        twoUsers(nameOfA, nameOfB);
        a.befriend(b);
        main = b.signInAndConnect();
    }

    @After
    public void closeMain() {
        if (main != null) {
            main.finish();
        }
        ServerLayer.getInstance().wsC.disconnect();
    }

    static ListView list(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        shadowOf(list).populateItems();
        return list;
    }

    /** B opens 我的会话 on the messages tab (one row, checked), then that conversation. */
    static ChatMainActivity openChat(MainActivity main, String name, String text, String unread) {
        main.findViewById(R.id.main_fragment_msg).performClick();
        MsgActivity msg = next(main);
        ListView rows = list(msg, R.id.message_list);
        View row = rows.getChildAt(0);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(name + "|" + text + "|" + unread, text(row, R.id.message_item_name) + "|" + text(row, R.id.message_item_text)
                + "|" + text(row, R.id.message_item_count));
        rows.performItemClick(row, 0, 0);
        return next(msg);
    }
}
