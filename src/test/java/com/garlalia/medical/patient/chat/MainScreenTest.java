/*
 * Checks MainActivity's two tab pages and the screens their entries start. text reads "" for a
 * TextView that is not VISIBLE, so a hidden count and an empty one assert the same. open taps a
 * view and turns the started intent into a simple activity name. The first test follows a friend
 * request through the count, message, red dot and the server layer's list, then expects opening
 * the new-friend screen to clear the dot and count. The second has another user post a record and
 * an appointment for b and waits for both counts.
 */
package com.garlalia.medical.patient.chat;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garlalia.medical.patient.Peer;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.Wait;
import com.garlalia.medical.patient.activity.AddressBookActivity;
import com.garlalia.medical.patient.activity.MsgActivity;
import com.garlalia.medical.patient.activity.NewFriendActivity;
import com.garlalia.medical.patient.activity.PatientMedicalRecordsActivity;
import com.garlalia.medical.patient.activity.PersonInfoActivity;
import com.garlalia.medical.patient.activity.PrivacyPermissionActivity;
import com.garlalia.medical.patient.activity.ReminderActivity;
import com.garlalia.medical.patient.activity.SettingActivity;
import com.garlalia.medical.patient.bussiness.ServerLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** B1 and B3: the main screen's two tabs, their entries and counts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ChatSession {

    private String text(int id) {
        TextView view = (TextView) main.findViewById(id);
        // Hidden views read as empty, so an assertion of "" passes whether a count was hidden or
        // cleared.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Taps the view and returns the simple name of the screen it starts. */
    private String open(int id) {
        main.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // tap started. For example ".activity.SettingActivity" becomes "SettingActivity".
        return shadowOf(main).getNextStartedActivity().getComponent().getShortClassName().replace(".activity.", "");
    }

    @Test
    public void twoTabsWithTheirEntriesAndTheNewFriendDot() throws Exception {
        twoUsers("蒋五", "沈六");
        main = b.signInAndConnect();
        ViewPager pager = (ViewPager) main.findViewById(R.id.mainbraisn_tabpager);
        // The first title is the literal messages title and the second comes from the
        // person_center string resource.
        assertEquals("消息|" + main.getString(R.string.person_center),
                pager.getAdapter().getPageTitle(0) + "|" + pager.getAdapter().getPageTitle(1));
        // Tapping the tab icon switches the pager to that page, index 1 here.
        main.findViewById(R.id.img_my).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("沈六", text(R.id.person_center_name));

        a.ask(b);
        // The request reaches b over the WebSocket, so the count is polled rather than read at
        // once.
        Wait.until(() -> text(R.id.person_center_new_friend_count).equals("1"));
        assertEquals("蒋五申请添加您为好友", text(R.id.person_center_new_friend_msg));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_garlalia_red_point).getVisibility());
        assertEquals(a.userId, ServerLayer.getInstance().newFriends.get(0).getUserId());
        main.findViewById(R.id.person_center_new_friend).performClick();
        assertEquals(NewFriendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening the new-friend screen must hide the red dot and clear the count in the same
        // step.
        assertEquals(View.GONE, main.findViewById(R.id.main_garlalia_red_point).getVisibility());
        assertEquals("", text(R.id.person_center_new_friend_count));

        assertEquals(PersonInfoActivity.class.getSimpleName(), open(R.id.person_center_info));
        assertEquals(AddressBookActivity.class.getSimpleName(), open(R.id.person_center_address_book));
        assertEquals(PrivacyPermissionActivity.class.getSimpleName(), open(R.id.person_center_privacy));
        assertEquals(SettingActivity.class.getSimpleName(), open(R.id.person_center_setting));
        main.findViewById(R.id.img_msg).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(MsgActivity.class.getSimpleName(), open(R.id.main_fragment_msg));
    }

    @Test
    public void recordAndReminderCountsOnTheMessagesTab() throws Exception {
        // A second patient account is enough to post the record and appointment for b.
        Peer doctor = Peer.patient("韩医生");
        b = Peer.patient("杨七");
        main = b.signInAndConnect();
        doctor.post("saveTorecentRecordsCourse.action", "userId", b.userId, "report", "头痛", "diagnosis", "感冒", "suggestion", "多喝水");
        Wait.until(() -> text(R.id.main_fragment_record_count).equals("1"));
        // The appointment is dated today, formatted as yyyy-MM-dd.
        doctor.post("bespokeQueue.action", "userId", b.userId, "effectDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        Wait.until(() -> text(R.id.main_fragment_reminder_count).equals("1"));// getLetters.action, 10 s after the start

        assertEquals(PatientMedicalRecordsActivity.class.getSimpleName(), open(R.id.main_fragment_record));
        // Opening the records screen clears its count; the reminder count is not checked after
        // opening.
        assertEquals("", text(R.id.main_fragment_record_count));
        assertEquals(ReminderActivity.class.getSimpleName(), open(R.id.main_fragment_reminder));
    }
}
