/*
 * Drives the patient's "me" screens end to end: profile editing and reload, reminders, doctors'
 * data access, voice recording, settings, feedback and quick replies. Each test signs in a freshly
 * registered patient through Peer, clicks an entry, and builds the started screen with open.
 * Results are checked on screen or by asking the server through the app's own session with
 * Peer.postInApp. Wait.until polls for work finished off the main thread, and dialogs are taken as
 * the latest one ShadowDialog or ShadowAlertDialog saw.
 */
package com.garlalia.medical.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.patient.activity.AboutUsActivity;
import com.garlalia.medical.patient.activity.AddRemindActivity;
import com.garlalia.medical.patient.activity.FeedbackActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.NewHealthRecordsActivity;
import com.garlalia.medical.patient.activity.PatientAssortActivity;
import com.garlalia.medical.patient.activity.PersonInfoActivity;
import com.garlalia.medical.patient.activity.PrivacyPermissionActivity;
import com.garlalia.medical.patient.activity.QuickReplyActivity;
import com.garlalia.medical.patient.activity.ReminderActivity;
import com.garlalia.medical.patient.activity.SettingActivity;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.base.DeviceLayerAudioRecordEvent;
import com.garlalia.medical.patient.base.DeviceLayerMediaRecordResult;
import com.garlalia.medical.patient.base.DeviceLayerSoundMeter;
import com.garlalia.medical.patient.base.activity.DeviceLayerActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.net.Dict;
import com.google.gson.Gson;
import com.lovebugs.picker.placepicker.PlaceDlgPicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.garlalia.medical.patient.Screens.answerInputDialog;
import static com.garlalia.medical.patient.Screens.answerVoiceDialog;
import static com.garlalia.medical.patient.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E1-E3 and F1-F3: my profile, reminders, data access, settings, feedback and quick replies. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * Its shadow records every activity started through the application, and open consumes those
     * records in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Peer patient;

    @Before
    public void setUp() {
        // A new patient is registered before each test, with a mobile no earlier test used, so
        // server data never leaks between tests.
        patient = Peer.patient("李四");
    }

    @Test
    public void profileChangesStayAfterARestart() throws Exception {
        PersonInfoActivity info = openFromMe(patient.signIn(), R.id.person_center_info, PersonInfoActivity.class);
        edit(info, R.id.person_info_name_line, "张三丰");
        edit(info, R.id.person_info_nickname_line, "三丰");
        info.findViewById(R.id.person_info_sex_line).performClick();
        // Picks the second sex entry; the reload below expects it to show as 女.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        info.findViewById(R.id.person_info_birthday_line).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months start at 0, so month 4 is May and the reload expects 1990-05-17.
        date.getDatePicker().updateDate(1990, 4, 17);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        info.findViewById(R.id.person_info_area_line).performClick();
        // The area line starts PlaceDlgPicker for a result; the picker is built here and its
        // result handed back by hand, because Robolectric delivers neither.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        PlaceDlgPicker picker = Robolectric.buildActivity(PlaceDlgPicker.class, pick).setup().get();
        for (String place : new String[] {"广东省", "广州市", "天河区"}) {
            // The list is looked up again for each name because the picker shows a new level after
            // each pick: province, then city, then district.
            ListView places = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < places.getCount(); i++) {
                // Clicking the matching row moves the picker to the next level; if no row matches,
                // nothing changes and the area assertion later fails.
                if (place.equals(places.getItemAtPosition(i))) places.performItemClick(null, i, i);
            }
        }
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        info.findViewById(R.id.person_info_head_potrait_line).performClick();
        // The second portrait entry goes through DeviceLayerActivity, which asks for an image; its
        // result is faked with a 300x200 JPEG written to the cache folder.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        DeviceLayerActivity device = open(DeviceLayerActivity.class);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(device).receiveResult(shadowOf(device).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // The chosen photo is then sent to the system crop action, whose result comes back as a
        // 100x100 bitmap in the data extra.
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // The upload and the profile save finish off the main thread, so the test polls the server
        // until the head URL points at the server address and the district is stored.
        Wait.until(() -> String.valueOf(server("head")).startsWith("http://" + Dict.SERVER_ADDRESS));
        Wait.until(() -> "天河区".equals(server("district")));
        assertEquals(server("head"), MedicalApp.getInstance().getCurrentUser().getHead());

        // Clearing the in-memory user and signing in with the stored account means every value
        // below has to come back from storage or the server.
        MedicalApp.getInstance().setUser(null);
        info = openFromMe(Peer.signInStoredAccount(), R.id.person_center_info, PersonInfoActivity.class);
        assertEquals("张三丰", text(info, R.id.person_info_name));
        assertEquals("三丰", text(info, R.id.person_info_nickname));
        assertEquals("女", text(info, R.id.person_info_sex));
        assertEquals("1990-05-17", text(info, R.id.person_info_birthday));
        assertEquals("广东省 广州市 天河区", text(info, R.id.person_info_area));
        assertEquals(server("head"), MedicalApp.getInstance().getCurrentUser().getHead());
    }

    @Test
    public void nameLongerThan24CannotBeSaved() {
        PersonInfoActivity info = openFromMe(patient.signIn(), R.id.person_center_info, PersonInfoActivity.class);
        info.findViewById(R.id.person_info_name_line).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.dialog_input_text_content)).setText("一二三四五六七八九十一二三四五六七八九十一二三四五");
        assertFalse(d.findViewById(R.id.dialog_input_text_ok).isEnabled());
        assertEquals("内容超出25/24", text(d, R.id.dialog_input_text_length_hint));
    }

    @Test
    public void remindersSplitIntoEffectiveAndOverdue() throws Exception {
        // The patient accepts this doctor as a friend, which is what lets the doctor pick the
        // patient and add reminders.
        Peer doctor = doctorFriend();
        // the doctor app's screens: pick the patient, then add a reminder for tomorrow and one for yesterday
        doctor.logOnInApp();
        // The doctor becomes the app's current user, with userIds holding the friend-list reply as
        // a string, before the doctor-side screens are built.
        MedicalApp.getInstance().setUser(new Gson().fromJson(new JSONObject().put("userId", doctor.userId)
                .put("userIds", Peer.postInApp("getAllUserFriend.action", Map.of()).toString()).toString(), User.class));
        PatientAssortActivity assort = Robolectric.buildActivity(PatientAssortActivity.class).setup().get();
        ((ListView) assort.findViewById(R.id.patient_assort_list)).performItemClick(null, 0, 0);
        // The assort screen returns the chosen patient's id under PATIENT_ASSORT_RESULT, and
        // AddRemindActivity receives it as the extra id.
        Intent picked = new Intent().putExtra("id", shadowOf(assort).getResultIntent().getStringExtra("PATIENT_ASSORT_RESULT"));
        // Offset 1 sets tomorrow with one note and -1 sets yesterday with the other, so each tab
        // should end up with exactly one reminder.
        for (int offset : new int[] {1, -1}) {
            AddRemindActivity add = Robolectric.buildActivity(AddRemindActivity.class, picked).setup().get();
            add.findViewById(R.id.add_remind_date).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, offset);
            // Calendar months also start at 0, the same as DatePicker, so the values pass straight
            // through.
            date.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs what the date pick posted to the main looper before the note is typed and
            // saved.
            ShadowLooper.idleMainLooper();
            ((TextView) add.findViewById(R.id.add_remind_note)).setText(offset > 0 ? "复查" : "取药");
            add.findViewById(R.id.add_remind_save).performClick();
            // The screen finishes once the save is done, so waiting for that keeps the two saves
            // in order.
            Wait.until(add::isFinishing);
        }
        // Drops the doctor as current user and deletes the stored user record, so the patient's
        // sign-in cannot pick up the doctor's account.
        MedicalApp.getInstance().setUser(null);
        new UserDao(app).deleteUserInfo();
        MainActivity main = patient.signIn();
        main.findViewById(R.id.main_fragment_reminder).performClick();
        ReminderActivity reminder = open(ReminderActivity.class);
        // Both tabs fill from the server asynchronously, so the test waits until each has at least
        // one row.
        Wait.until(() -> rows(reminder, AppointmentFragmentType.EFFECTIVE) > 0 && rows(reminder, AppointmentFragmentType.OVERDUE) > 0);
        assertEquals("复查", note(reminder, AppointmentFragmentType.EFFECTIVE));
        assertEquals("取药", note(reminder, AppointmentFragmentType.OVERDUE));
    }

    @Test
    public void noRemindersShowTheEmptyImage() {
        MainActivity main = patient.signIn();
        main.findViewById(R.id.main_fragment_reminder).performClick();
        ReminderActivity reminder = open(ReminderActivity.class);
        // With no reminders the effective tab shows its empty image, and the list container is
        // hidden.
        Wait.until(() -> tab(reminder, AppointmentFragmentType.EFFECTIVE).findViewById(R.id.appointment_reminder_no).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab(reminder, AppointmentFragmentType.EFFECTIVE).findViewById(R.id.appointment_reminder_all).getVisibility());
    }

    @Test
    public void doctorAccessIsListedAndSaved() throws Exception {
        // befriend has the patient accept with permission 1, so the doctor starts out with access.
        String doctorId = doctorFriend().userId;
        MainActivity main = patient.signIn();
        // The privacy screen is opened only once the friend list loaded at sign-in contains the
        // doctor.
        Wait.until(() -> MedicalApp.getInstance().getCurrentUser().getUserIds().contains(doctorId));
        PrivacyPermissionActivity privacy = openFromMe(main, R.id.person_center_privacy, PrivacyPermissionActivity.class);
        ExpandableListView list = (ExpandableListView) privacy.findViewById(R.id.privacy_permission_elist);
        Wait.until(() -> list.getExpandableListAdapter() != null);
        // The first group header is the index letter under which this doctor's name is listed.
        assertEquals("L", list.getExpandableListAdapter().getGroup(0));
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("李四", text(row, R.id.permissions_child_name));
        CheckBox allow = row.findViewById(R.id.permissions_child_check);
        // Access 1 shows as a ticked box; clicking it should store permission 0, which is read
        // back through getUserDataAccess.
        assertTrue(allow.isChecked());
        allow.performClick();
        Wait.until(() -> "0".equals(access(doctorId)));

        View index = privacy.findViewById(R.id.privacy_permission_assort);
        // No layout pass runs here, so the side index is given a 24x270 size to map touches onto
        // letters; a touch at y=115 is expected to hit the letter that selects group 0.
        index.layout(0, 0, 24, 270);
        long t = SystemClock.uptimeMillis(), group = ExpandableListView.getPackedPositionForGroup(0);
        // Group 0 must not already be selected, or the check after the touch would prove nothing.
        assertTrue(list.getSelectedPosition() != group);
        index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 115, 0));
        // The list jumps as soon as the finger goes down, before the finger-up is sent.
        assertEquals(group, list.getSelectedPosition());
        index.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 115, 0));
    }

    @Test
    public void aRecordingIsSavedAsAMonoSixteenBitWav() throws Exception {
        new File(Dict.FILE_PATH.USER_CHAT).mkdirs();
        // The one-slot array lets the anonymous callback hand the result back to the test.
        DeviceLayerMediaRecordResult[] saved = new DeviceLayerMediaRecordResult[1];
        DeviceLayerSoundMeter meter = DeviceLayer.getInstance().record(new DeviceLayerAudioRecordEvent() {
            public void onVolumeChange(double amplitude) {
            }

            public void stopped(DeviceLayerMediaRecordResult result) {
                saved[0] = result;
            }
        });
        // Stopping right after starting still yields a file; only its header is checked, not the
        // samples.
        meter.start();
        meter.stop();
        Wait.until(() -> saved[0] != null);
        // A standard WAV header is 44 bytes and the read must fill all of it. Block align is a
        // little-endian short at offsets 32-33, so header[32] should hold 1 channel × 16 bits ÷ 8
        // = 2.
        byte[] header = new byte[44];
        try (FileInputStream in = new FileInputStream(saved[0].path)) {
            assertEquals(44, in.read(header));
        }
        assertEquals(2, header[32]);// block align: one channel of 16-bit samples
    }

    @Test
    public void settingsSoundRateShareCacheAndAbout() throws Exception {
        SettingActivity setting = openFromMe(patient.signIn(), R.id.person_center_setting, SettingActivity.class);
        CheckBox sound = (CheckBox) setting.findViewById(R.id.put_void);
        // Sending sound starts off; one click stores the rule SENDING_VOICE as the string true.
        assertFalse(sound.isChecked());
        sound.performClick();
        assertEquals("true", MedicalApp.getInstance().getRule(Dict.RULE.SENDING_VOICE));
        DeviceLayer.getInstance().beep();
        // With the rule on, beep should vibrate for 100 ms, which the vibrator shadow records.
        Wait.until(() -> shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).getMilliseconds() == 100);

        setting.findViewById(R.id.put_like).performClick();
        // Rating opens the market page for the app's package name.
        assertEquals("market://details?id=com.garlalia.medical.patient", shadowOf(app).getNextStartedActivity().getDataString());
        setting.findViewById(R.id.put_bell).performClick();
        // Sharing goes through a chooser, so the ACTION_SEND intent is nested in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("向大家推荐连医生"));

        // Puts one file in the temp folder and one in the face folder; clearing the cache must
        // empty both and show the success toast.
        new File(Dict.FILE_PATH.USER_TMP, "a.jpg").createNewFile();
        new File(Dict.FILE_PATH.USER_FACE, "b.jpg").createNewFile();
        setting.findViewById(R.id.put_trash).performClick();
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(Dict.FILE_PATH.USER_TMP).list().length);
        assertEquals(0, new File(Dict.FILE_PATH.USER_FACE).list().length);

        setting.findViewById(R.id.put_up_about_us).performClick();
        // The about screen's version text must end in V1.0.
        assertTrue(text(open(AboutUsActivity.class), R.id.about_us_version).endsWith(" V1.0"));
    }

    @Test
    public void typedAndDictatedFeedbackIsSent() {
        FeedbackActivity feedback = openFeedback();
        ((TextView) feedback.findViewById(R.id.feedback_content)).setText("希望增加夜间模式。");
        feedback.findViewById(R.id.feedback_voice).performClick();
        AlertDialog voice = answerVoiceDialog("字体再大一些");
        // The dictated words are appended directly after the typed text, with no separator.
        assertEquals("希望增加夜间模式。字体再大一些", text(feedback, R.id.feedback_content));
        shadowOf(feedback).clickMenuItem(R.id.feedback_send);
        // The voice dialog can still be the latest one, so the test waits for a different dialog
        // that is showing: the thank-you dialog after a successful send.
        Wait.until(() -> ShadowDialog.getLatestDialog() != voice && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("谢谢您的反馈", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        // The screen closes itself after a delay once the thank-you dialog shows; 3 s of looper
        // time covers that delay.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void emptyFeedbackIsRefused() {
        FeedbackActivity feedback = openFeedback();
        shadowOf(feedback).clickMenuItem(R.id.feedback_send);
        // Sending with no content only shows a toast, and the screen stays open.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void quickRepliesAreAddedDeletedAndPicked() {
        patient.signIn();
        NewHealthRecordsActivity record = Robolectric.buildActivity(NewHealthRecordsActivity.class).setup().get();
        record.findViewById(R.id.health_records_quick_reply).performClick();
        // The request intent is kept so the quick-reply result can be handed back to the record
        // screen by hand later.
        Intent request = shadowOf(record).getNextStartedActivityForResult().intent;
        QuickReplyActivity quick = Robolectric.buildActivity(QuickReplyActivity.class, request).setup().get();
        ListView list = (ListView) quick.findViewById(R.id.quick_reply_list_view);
        addReply(quick, "请按时服药");
        // Each add is saved through the server, so the row count is polled rather than read at
        // once.
        Wait.until(() -> list.getAdapter().getCount() == 1);
        addReply(quick, "多喝水");
        Wait.until(() -> list.getAdapter().getCount() == 2);

        // Rows keep the order they were added in, so row 0 is the first reply. A long click opens
        // the delete confirmation, and button1 is its positive button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.quick_reply_item_add).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The row leaves the list at once, while the server-side delete is polled separately.
        assertEquals(1, list.getAdapter().getCount());
        Wait.until(() -> quickReplies() == 1);

        // Deleting row 0 leaves the second reply in that place; a plain click picks it, sets the
        // result and finishes the screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.quick_reply_item_add).performClick();
        assertTrue(quick.isFinishing());
        // Delivers the quick-reply screen's result code and intent to the record screen, which
        // must write the picked text into its main field.
        shadowOf(record).receiveResult(request, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        assertEquals("多喝水", text(record, R.id.health_records_main));
    }

    @Test
    public void emptyQuickReplyIsNotSaved() {
        patient.signIn();
        QuickReplyActivity quick = Robolectric.buildActivity(QuickReplyActivity.class).setup().get();
        shadowOf(quick).clickMenuItem(R.id.quick_reply_new);
        Dialog d = ShadowDialog.getLatestDialog();
        // OK starts disabled for empty input; clicking it anyway must still leave the server with
        // no reply.
        assertFalse(d.findViewById(R.id.dialog_input_text_ok).isEnabled());
        d.findViewById(R.id.dialog_input_text_ok).performClick();
        assertEquals(0, quickReplies());
    }

    // ---- the user's steps

    private <T extends Activity> T openFromMe(MainActivity main, int entry, Class<T> screen) {
        // Clicks the entry on the main screen, then builds the first started screen of the given
        // class.
        main.findViewById(entry).performClick();
        return open(screen);
    }

    private FeedbackActivity openFeedback() {
        // Feedback is reached from settings through the mail entry.
        openFromMe(patient.signIn(), R.id.person_center_setting, SettingActivity.class).findViewById(R.id.put_mail).performClick();
        return open(FeedbackActivity.class);
    }

    private <T extends Activity> T open(Class<T> screen) {
        Intent intent;
        // Starts for other classes are consumed and skipped; if no start of the wanted class is
        // recorded, the next read returns null and getComponent throws.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!screen.getName().equals(intent.getComponent().getClassName()));
        // Built with the started intent so its extras reach the screen, and set up through to
        // visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void edit(Activity info, int line, String value) {
        info.findViewById(line).performClick();
        // The line's click opens the shared input dialog, which is answered with the value.
        answerInputDialog(value);
    }

    private static void addReply(QuickReplyActivity quick, String text) {
        // The new-reply menu item opens the same input dialog that edit answers.
        shadowOf(quick).clickMenuItem(R.id.quick_reply_new);
        answerInputDialog(text);
    }

    /**
     * Ordinals 0 and 1 match the reminder fragments' TYPE arguments 1 and 2.
     */
    private enum AppointmentFragmentType { EFFECTIVE, OVERDUE }

    private static View tab(ReminderActivity reminder, AppointmentFragmentType type) {
        for (Fragment f : reminder.getFragmentManager().getFragments()) {
            // Tabs are told apart only by their TYPE argument: EFFECTIVE matches 1 and OVERDUE
            // matches 2.
            if (f.getArguments().getInt("TYPE") == type.ordinal() + 1) return f.getView();
        }
        throw new AssertionError("no tab " + type);
    }

    private static int rows(ReminderActivity reminder, AppointmentFragmentType type) {
        return ((ListView) tab(reminder, type).findViewById(R.id.appointment_reminder)).getAdapter().getCount();
    }

    private static String note(ReminderActivity reminder, AppointmentFragmentType type) {
        ListView list = tab(reminder, type).findViewById(R.id.appointment_reminder);
        // Each tab must hold exactly one reminder here; the note is read from the row view the
        // adapter builds for position 0.
        assertEquals(1, list.getAdapter().getCount());
        return text(list.getAdapter().getView(0, null, list), R.id.appointment_reminder_list_beizhu);
    }

    // ---- the doctor's side, made on the stand-in as the doctor app makes it

    /** a doctor 李四 asks the patient to be friends and the patient accepts, giving him access "1" */
    private Peer doctorFriend() {
        Peer doctor = Peer.doctor("李四");
        // Both the request and the acceptance run in each peer's own HTTP session, so the app's
        // session is left alone.
        doctor.befriend(patient);
        return doctor;
    }

    private Object server(String field) {
        // Looks the patient up by mobile in the app's session and returns one field of the reply
        // body, or null if the field is absent; a failure reply comes back as a String and fails
        // the cast.
        return ((Map<?, ?>) Peer.postInApp("findUserInfoByMobile.action", Map.of("mobile", patient.mobile))).get(field);
    }

    /** how many quick replies the server keeps for the signed-in user */
    private static int quickReplies() {
        // The count is the size of the body's List of replies.
        return ((List<?>) ((Map<?, ?>) Peer.postInApp("getQuickReplyByUserId.action", Map.of())).get("List")).size();
    }

    private static String access(String doctorId) {
        for (Object o : (List<?>) ((Map<?, ?>) Peer.postInApp("getUserDataAccess.action", Map.of())).get("List")) {
            Map<?, ?> m = (Map<?, ?>) o;
            // friendId is compared as a whole number, since the parsed JSON number may not be a
            // Long: a Double 12.0 gives longValue 12 and so "12".
            if (doctorId.equals(String.valueOf(((Number) m.get("friendId")).longValue()))) return (String) m.get("permission");
        }
        // null when the user has no access entry for this doctor.
        return null;
    }
}
