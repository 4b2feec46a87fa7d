/*
 * Robolectric tests that drive the app's contact screens against the server run by StubServer,
 * while Peer accounts act as the other users. Each test creates Peer accounts, links them through
 * Peer calls such as befriend, post and ask, signs one in to get a MainActivity, and then clicks
 * through the screens. Started screens are read from Robolectric's shadows and built with Screens
 * helpers, and back() returns a finished screen's result to its parent. The fields book and list
 * hold the address book opened last, and shown() and profile() read them, so openAddressBook
 * (directly or through search or profileOfFriend) must run before either. Network results arrive
 * asynchronously, so Wait.until polls for them.
 */
package com.garlalia.medical.patient.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.patient.Peer;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.StubServer;
import com.garlalia.medical.patient.Wait;
import com.garlalia.medical.patient.activity.AddressBookActivity;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.DoctorInfoActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.PersonalDataDocActivity;
import com.garlalia.medical.patient.activity.PersonalDataPatActivity;
import com.garlalia.medical.patient.activity.UserInfoActivity;
import com.garlalia.medical.patient.dao.DbHelper;
import com.garlalia.medical.patient.net.Dict;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.garlalia.medical.patient.Screens.build;
import static com.garlalia.medical.patient.Screens.next;
import static com.garlalia.medical.patient.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1-C7: address book, search, QR codes, friend requests, friend profiles and groups, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Set only by openAddressBook; profile(), shown() and the back() calls in the tests read it.
     */
    private AddressBookActivity book;
    /**
     * Expandable list of the current book; shown() walks its adapter and profile() taps its
     * children.
     */
    private ExpandableListView list;

    @Test
    public void addressBookListsGroupsFiltersOpensProfilesAndReloads() throws Exception {
        Peer me = Peer.patient("张一"), pat = Peer.patient("李一"), doc = Peer.doctor("王医一");
        // Both friendships exist on the server before sign-in, so the first load already lists
        // both friends.
        me.befriend(pat);
        me.befriend(doc);
        openAddressBook(me.signIn());
        // shown() joins each group name, a colon and its members' names, e.g. a group with no
        // members prints as its name and a bare colon.
        assertEquals("[我的好友:李一, 我的医生:王医一]", shown());
        ((EditText) book.findViewById(R.id.search)).setText("王");
        // The filter applies synchronously and keeps every group, only emptying the ones whose
        // members do not match.
        assertEquals("[我的好友:, 我的医生:王医一]", shown());
        // Group index 1 is the doctor group, as the listing above shows.
        Intent doctor = profile(1, PersonalDataDocActivity.class);
        assertEquals(doc.userId, doctor.getStringExtra("id"));
        Activity shown = build(doctor);
        assertEquals("王医一 我的医生", text(shown, R.id.personal_data_doc_name) + " " + text(shown, R.id.doctor_group));
        assertEquals("连医生号  " + doc.userId, text(shown, R.id.personal_data_doc_id));
        // The group is added on the server behind the screen's back, so only a reload can show it.
        me.post("addGroup.action", "groupName", "同事");
        // The reload keeps the active filter, which is why the friends group stays empty and the
        // new group has no members.
        shadowOf(book).receiveResult(doctor, Activity.RESULT_OK, null); // reloads while the search is on
        Wait.until(() -> shown().equals("[我的好友:, 我的医生:王医一, 同事:]"));
        ((EditText) book.findViewById(R.id.search)).setText("");
        // Clearing the filter brings group 0's member back so its first child can be tapped.
        Intent profile = profile(0, PersonalDataPatActivity.class);
        assertEquals(pat.userId, profile.getStringExtra("id"));
    }

    @Test
    public void addressBookShowsFetchedFriendsAfterAnEmptyListAndMembersBesideAMissingRow() throws Exception {
        Peer me = Peer.patient("张三"), pat = Peer.patient("李三"), doc = Peer.doctor("王医三");
        // Signing in before the friendships exist means nothing about these friends is stored at
        // sign-in.
        MainActivity main = me.signIn();
        me.befriend(pat);
        me.befriend(doc);
        openAddressBook(main); // no groups stored yet: the fetched ones show
        Wait.until(() -> shown().equals("[我的好友:李三, 我的医生:王医三]"));
        // With at least one group the list shows and the empty-book view is hidden.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.address_book_no).getVisibility());
        // Removes only the local friend row; the server still has the friendship, and the stored
        // group membership is left in place.
        DbHelper.db(book).delete("user_friend", "userId = ?", new String[] {pat.userId});
        openAddressBook(main); // reads the stored groups
        // Reading the stored groups, the friends group shows no member for the deleted row while
        // the doctor still shows.
        assertEquals("[我的好友:, 我的医生:王医三]", shown());
    }

    @Test
    public void searchByMobileOpensTheDoctorOrTheUserProfile() throws Exception {
        Peer me = Peer.patient("张二"), pat = Peer.patient("李二"), doc = Peer.doctor("王医二");
        Activity search = search(me.signIn());
        // A doctor's mobile leads to DoctorInfoActivity, a patient's to UserInfoActivity.
        Intent doctor = find(search, doc.mobile);
        assertEquals(DoctorInfoActivity.class.getName(), doctor.getComponent().getClassName());
        Activity docInfo = build(doctor);
        assertEquals("王医二", text(docInfo, R.id.already_friends_info_name));
        assertEquals("连医生号  " + doc.userId, text(docInfo, R.id.already_friends_info_id));
        // The two are not yet friends, so the add-friend button is shown.
        assertEquals(View.VISIBLE, docInfo.findViewById(R.id.user_doctor_addfriendbtn).getVisibility());
        Intent user = find(search, pat.mobile);
        assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
        UserInfoActivity info = build(user);
        assertEquals("李二", text(info, R.id.user_info_name));
        assertEquals(View.VISIBLE, info.findViewById(R.id.user_info_addfriendbtn).getVisibility());
        ((EditText) search.findViewById(R.id.search_mobile)).setText("12300000000");
        shadowOf(search).setCurrentFocus(search.findViewById(R.id.search_mobile)); // the keyboard's search key
        ((TextView) search.findViewById(R.id.search_mobile)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Wait.until(() -> "未有该用户！".equals(ShadowToast.getTextOfLatestToast()));
        // An unmatched search starts no screen.
        assertNull(shadowOf(search).getNextStartedActivity());
        // Dict.SERVER_ADDRESS is static, so it stays pointed at a port that refuses connections
        // until StubServer.start() runs below.
        Dict.SERVER_ADDRESS = "127.0.0.1:1"; // the network fails
        search.findViewById(R.id.search_friend_mobile).performClick();
        Wait.until(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        StubServer.start();
        // The progress dialog must be dismissed once the request fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureOfMyQrCodeScannedFillsTheSearchWithMyMobile() throws Exception {
        Peer me = Peer.patient("张五");
        Activity search = search(me.signIn());
        // The card screen shows this user's own QR code; its bitmap is kept as the picture to
        // "scan".
        Activity card = open(search, R.id.search_friend_maxs);
        Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        search.findViewById(R.id.search_friend_sweep).performClick();
        Intent scan = shadowOf(search).getNextStartedActivity();
        Activity sweep = build(scan);
        // The camera screen is started from the application context, so it is read from the
        // application's shadow, not the sweep screen's.
        Activity camera = build(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Intent capture = shadowOf(camera).getNextStartedActivity();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        code.compress(Bitmap.CompressFormat.PNG, 100, picture);
        // Registers the PNG bytes as the content at the capture's output URI, so reading that URI
        // yields the QR picture.
        shadowOf(camera.getContentResolver()).registerInputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new ByteArrayInputStream(picture.toByteArray()));
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // Handing the sweep result back makes the search screen fill in the decoded mobile.
        back(search, scan, sweep);
        assertEquals(me.mobile, text(search, R.id.search_mobile));
        // The search then runs by itself and starts a profile screen.
        Wait.until(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent own = shadowOf(search).getNextStartedActivity();
        assertEquals("userself", own.getStringExtra("type"));
        Activity info = build(own); // my own profile: no friend buttons
        for (int id : new int[] {R.id.user_info_addfriendbtn, R.id.user_info_sendmsgbtn, R.id.user_info_agreeorrefuse}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aFriendRequestIsSeenAcceptedOrIgnoredAndListedOnBothSides() throws Exception {
        Peer a = Peer.patient("张六"), b = Peer.patient("李六"), c = Peer.patient("赵六");
        MainActivity mainA = a.signIn();
        Activity search = search(mainA);
        Activity info = build(find(search, b.mobile));
        Activity send = open(info, R.id.user_info_addfriendbtn);
        // The menu's send item posts the request; the screen finishes once the server answers.
        shadowOf(send).clickMenuItem(R.id.new_friend_send_ok);
        Wait.until(send::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // Signing out lets the other peer sign in on the same device.
        open(mainA, R.id.person_center_setting).findViewById(R.id.sign_out).performClick();

        MainActivity main = b.signIn();
        // Advances the main looper five seconds so posts delayed after sign-in run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TextView count = (TextView) main.findViewById(R.id.person_center_new_friend_count);
        Wait.until(() -> count.getVisibility() == View.VISIBLE);
        // One pending request gives a count of 1.
        assertEquals("1", count.getText().toString());
        Activity requests = open(main, R.id.person_center_new_friend);
        View row = row(requests, "张六");
        row.findViewById(R.id.accept_btn).performClick();
        // Waits for both the positive button and the success title, since the dialog may exist
        // before the server answers.
        Wait.until(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.button1) != null
                && "添加成功".equals(text(ShadowDialog.getLatestDialog(), android.R.id.title)));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // A freshly bound row must show the added state, not just the tapped view.
        assertEquals("已添加", text(row(requests, "张六"), R.id.accept_btn));
        openAddressBook(main);
        Wait.until(() -> shown().equals("[我的好友:张六]"));
        // The requester's groups, read from the server, now list the accepter.
        assertEquals("[我的好友:李六]", a.groups());

        c.ask(b);
        Wait.until(() -> "赵六申请添加您为好友".equals(text(main, R.id.person_center_new_friend_msg)));
        Activity again = open(main, R.id.person_center_new_friend);
        ListView requestList = (ListView) again.findViewById(R.id.list_view);
        View recycled = row(again, "张六");// the added request's row, bound to the pending one as a list would
        // Binds successive positions into the recycled view until it shows the pending requester.
        for (int i = 0; !"赵六".equals(text(recycled, R.id.username)); i++) {
            requestList.getAdapter().getView(i, recycled, requestList);
        }
        // A row recycled from an accepted request must come back enabled and labelled for
        // accepting.
        assertTrue(recycled.findViewById(R.id.accept_btn).isEnabled());
        assertEquals("接受", text(recycled, R.id.accept_btn));
        row(again, "赵六").performClick();
        Wait.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent profile = shadowOf(again).getNextStartedActivity();
        // Opened from a request row, the profile carries the request's type.
        assertEquals("User_friend", profile.getStringExtra("type"));
        Activity user = build(profile);
        user.findViewById(R.id.user_info_refuse).performClick();
        Wait.until(user::isFinishing);
        // Returning the refuse screen's result lets the requests list show the request as ignored.
        back(again, profile, user);
        assertEquals("已忽略", text(row(again, "赵六"), R.id.accept_btn));
    }

    @Test
    public void friendProfileShowsTheFriendStartsAChatAndDeletesTheFriend() throws Exception {
        Peer me = Peer.patient("张七"), pat = Peer.patient("李七");
        // Leaves book and list pointing at the address book that started the profile.
        Intent started = profileOfFriend(me, pat);
        Activity profile = build(started);
        assertEquals("李七", text(profile, R.id.child_name));
        assertEquals(pat.mobile, text(profile, R.id.child_mobile));
        assertEquals("我的好友", text(profile, R.id.child_group));
        Activity talk = open(profile, R.id.personal_data_patient);
        // The started chat screen's own intent carries the friend's id.
        Intent chat = talk.getIntent();
        assertEquals(ChatMainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(pat.userId, chat.getStringExtra("id"));
        shadowOf(profile).clickMenuItem(R.id.personal_data_doctor_delete_friend);
        // Confirms the delete dialog; the profile finishes after the server deletes.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Wait.until(profile::isFinishing);
        // Returning the profile's result reloads the book, now without the friend.
        back(book, started, profile);
        Wait.until(() -> shown().equals("[我的好友:]"));
    }

    @Test
    public void groupsMoveAFriendAndAreCreatedAndDeleted() throws Exception {
        Peer me = Peer.patient("张八"), pat = Peer.patient("李八");
        Intent started = profileOfFriend(me, pat);
        Activity profile = build(started);
        profile.findViewById(R.id.personal_data_patient_change_group).performClick();
        Intent move = shadowOf(profile).getNextStartedActivity();
        Activity groups = build(move);
        ListView names = (ListView) groups.findViewById(R.id.change_group_list);
        // Adding a group whose name already exists must be refused with a toast and must not grow
        // the list.
        groups.findViewById(R.id.change_add_group).performClick();
        AlertDialog taken = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(taken).getView()).setText("我的好友");
        taken.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "该分组已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, names.getAdapter().getCount());
        groups.findViewById(R.id.change_add_group).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(name).getView()).setText("同学");
        // After a new group is created the screen sets RESULT_OK.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> shadowOf(groups).getResultCode() == Activity.RESULT_OK);
        // Row 0's view is recycled into position 1, so the tap must move the friend to the second
        // group, proving the click uses the bound position.
        View recycled = names.getAdapter().getView(0, null, names);
        names.getAdapter().getView(1, recycled, names).findViewById(R.id.change_group_line).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The move is checked on the server through the peer's groups.
        Wait.until(() -> me.groups().equals("[我的好友:, 同学:李八]"));
        // Results are passed back down the chain: groups to profile, then profile to book.
        back(profile, move, groups);
        profile.finish();
        back(book, started, profile);
        Wait.until(() -> shown().equals("[我的好友:, 同学:李八]"));

        // Lets the list lay out its rows so getChildAt can return them.
        ShadowLooper.idleMainLooper();
        // Long-presses the second visible row; item 0 of the context menu opens the group manager.
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent manage = shadowOf(book).getNextStartedActivity();
        Activity edit = build(manage);
        ((EditText) edit.findViewById(R.id.add_or_del_name)).setText("空组");
        edit.findViewById(R.id.add_or_del_add).performClick();
        ListView rows = (ListView) edit.findViewById(R.id.add_or_del_list);
        // The existing two groups plus the new empty one.
        Wait.until(() -> rows.getAdapter().getCount() == 3);
        // Position 2 is the empty group just added; after confirming it is deleted.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.add_or_del_item_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Wait.until(() -> rows.getAdapter().getCount() == 2);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.add_or_del_item_del).performClick(); // 同学 holds 李八
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Wait.until(() -> "该分组下还有好友，不能删除".equals(ShadowToast.getTextOfLatestToast()));
        // A group that still holds a friend is not deleted.
        assertEquals(2, rows.getAdapter().getCount());
        back(book, manage, edit);
        assertEquals("[我的好友:, 同学:李八]", me.groups());

        pat.post("delUserFriendByUserId.action", "friendId", me.userId); // a move the server refuses
        // Clears earlier toasts so showedToast below sees only this move's toasts.
        ShadowToast.reset();
        // Reuses the group screen's list to move the friend back to group 0.
        names.getAdapter().getView(0, null, names).findViewById(R.id.change_group_line).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Wait.until(() -> "对方不是您的好友".equals(ShadowToast.getTextOfLatestToast()));
        // A refused move must not also report success.
        assertFalse(ShadowToast.showedToast("移动成功！"));
    }

    // ------------------------------------------------------------ helpers

    private void openAddressBook(MainActivity main) {
        // Replaces book and list, so every later helper works on this screen.
        book = open(main, R.id.person_center_address_book);
        list = (ExpandableListView) book.findViewById(R.id.address_book_list);
    }

    private Activity search(MainActivity main) {
        openAddressBook(main);
        // The add-friend menu item opens the search screen.
        shadowOf(book).clickMenuItem(R.id.address_book_add_friend);
        return next(book);
    }

    /** searches a mobile and returns the profile screen it starts */
    private static Intent find(Activity search, String mobile) {
        ((EditText) search.findViewById(R.id.search_mobile)).setText(mobile);
        // The search runs asynchronously, so the started profile is polled for before it is taken.
        search.findViewById(R.id.search_friend_mobile).performClick();
        Wait.until(() -> shadowOf(search).peekNextStartedActivity() != null);
        return shadowOf(search).getNextStartedActivity();
    }

    /** taps a friend row (the first in group g) and returns the started profile screen */
    private Intent profile(int g, Class<?> screen) {
        // getChildView with no convertView binds a fresh row for child 0 of group g; tapping its
        // childlayout starts the profile, whose class is checked.
        list.getExpandableListAdapter().getChildView(g, 0, false, null, list).findViewById(R.id.childlayout).performClick();
        Intent started = shadowOf(book).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** me befriends pat, signs in and taps pat in the address book; returns the profile screen started */
    private Intent profileOfFriend(Peer me, Peer pat) {
        // The friendship exists before sign-in, so the book lists the friend first in group 0.
        me.befriend(pat);
        openAddressBook(me.signIn());
        return profile(0, PersonalDataPatActivity.class);
    }

    /** groups and their members' names as the address book shows them */
    private String shown() {
        // Format, for example two groups holding one member and none: "[A:x, B:]".
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> names = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                // Each row is measured and laid out at 480 px wide; a name TextView left with zero
                // width is reported as the marker text, so a layout that squeezes out the name
                // fails the comparison.
                row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                row.layout(0, 0, 480, row.getMeasuredHeight());
                TextView name = row.findViewById(R.id.child_text);
                names.add(name.getWidth() > 0 ? name.getText().toString() : "(no room for the name)");
            }
            groups.add(adapter.getGroup(g) + ":" + String.join(",", names));
        }
        return groups.toString();
    }

    /** the new-friend row of the named requester */
    private static View row(Activity requests, String name) {
        ListView list = (ListView) requests.findViewById(R.id.list_view);
        // Binds every position fresh and returns the first row whose username matches; no match
        // fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.username))) {
                return row;
            }
        }
        throw new AssertionError("no request from " + name);
    }

    /** taps a view and opens the screen it starts */
    private static <T extends Activity> T open(Activity from, int id) {
        from.findViewById(id).performClick();
        // next(from) takes the screen the click started and builds it.
        return next(from);
    }

    /** hands a finished screen's result back to the screen that started it */
    private static void back(Activity parent, Intent started, Activity child) {
        // Uses the child's own result code and data, so whatever the child set on finishing
        // reaches the parent.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
