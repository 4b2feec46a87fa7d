/*
 * Robolectric tests, with native graphics, of the medical record screens: listing and filtering
 * records, opening one, commenting, paging self records, new record forms with photos, and the
 * doctor-side screens. Before each test StubServer is started and a 40x30 PNG is written to the
 * cache, and the camera and gallery helpers return that PNG as the picked image. Doctor and
 * patient Peers write records and comments straight over HTTP, and the patient then signs in
 * without the login screen and opens records from MainActivity. The doctor and patient fields are
 * set by doctorWrites or by the test itself, and the helpers read them, so patient must be set
 * before signInAndOpenRecords. Camera and gallery requests go through a device screen started from
 * the application context, which helpers build and answer.
 */
package com.garlalia.medical.patient.records;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.patient.Peer;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.StubServer;
import com.garlalia.medical.patient.Wait;
import com.garlalia.medical.patient.activity.ArchiveActivity;
import com.garlalia.medical.patient.activity.DoctorMedicalRecordsActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.MedicalRecordsActivity;
import com.garlalia.medical.patient.activity.NewHealthRecordsActivity;
import com.garlalia.medical.patient.activity.NewMedicalRecordsActivity;
import com.garlalia.medical.patient.adapter.CommentAdapter;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.fragment.MedicalRecordsFragment;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.garlalia.medical.patient.Screens.answerInputDialog;
import static com.garlalia.medical.patient.Screens.answerVoiceDialog;
import static com.garlalia.medical.patient.Screens.build;
import static com.garlalia.medical.patient.Screens.next;
import static com.garlalia.medical.patient.Screens.screenClass;
import static com.garlalia.medical.patient.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D1-D6: my records, self records, a new self record, photos full screen and the doctor-build screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {

    /**
     * Set per test; course() and the helpers that sign in read them.
     */
    private Peer doctor, patient;
    /**
     * Real PNG file returned as the captured or picked photo.
     */
    private File image;

    @Before
    public void start() throws Exception {
        // Each test starts StubServer afresh.
        StubServer.start();
        image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40x30 bitmap is enough for the photo paths to decode a real image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void d1_myRecordsAreListedFilteredByDoctorAndOneOpens() throws Exception {
        // One course entry without photos.
        doctorWrites("咳嗽三天", "");
        Activity records = signInAndOpenRecords();
        ListView list = records.findViewById(R.id.medical_record_list_view);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        EditText search = records.findViewById(R.id.medical_record_list_search);
        // The filter matches the doctor's name; no match empties the list and shows the empty
        // view.
        search.setText("张");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, records.findViewById(R.id.medical_record_list_empty).getVisibility());
        search.setText("王");
        // Creates the list's child views so getChildAt returns the row.
        shadowOf(list).populateItems();
        assertEquals("王大夫", text(list.getChildAt(0), R.id.username2));
        list.getChildAt(0).findViewById(R.id.zxlx_tt2).performClick();
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(MedicalRecordsActivity.class.getName(), open.getComponent().getClassName());
        // The record row is passed as a serializable extra whose userId is the patient's.
        assertEquals(patient.userId, ((UserRecords) open.getSerializableExtra("USER_RECORD")).getUserId());
    }

    @Test
    public void d2_aRecordShowsItsDateEntriesPhotosAndKeepsANewComment() throws Exception {
        String photo = StubServer.url() + "/app/files/x.png";
        // Two copies of one URL give the entry two photo cells.
        doctorWrites("咳嗽三天", "[\"" + photo + "\",\"" + photo + "\"]");
        // A second course entry on the same day: one date chip but two groups.
        course("复诊", "");
        Intent open = firstRecord();
        ExpandableListView groups = openRecord(open);
        LinearLayout dates = ((Activity) groups.getContext()).findViewById(R.id.medical_horizontalListView);
        assertEquals(1, dates.getChildCount());
        // The chip shows today's day of the month.
        assertEquals(new SimpleDateFormat("dd").format(new Date()), text(dates, R.id.rl_viewitem_day));
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        assertEquals("档案一", text(groups.getExpandableListAdapter().getGroupView(0, false, null, groups), R.id.medical_records_bl));
        View entry = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups);
        assertEquals("咳嗽三天", text(entry, R.id.medical_record_child_bq));
        assertEquals(2, ((GridView) entry.findViewById(R.id.medical_record_child_noScrollgridview)).getAdapter().getCount());
        entry.findViewById(R.id.medical_record_child_fbpl).performClick();
        // Answers the comment input dialog with the given text.
        answerInputDialog("请按时复查");
        ViewGroup comments = entry.findViewById(R.id.medical_record_child_comment_list);
        Wait.until(() -> comments.getChildCount() == 1);

        Map<?, ?> record = (Map<?, ?>) groups.getExpandableListAdapter().getChild(0, 0);
        // The doctor comments on the same entry, addressing it by the entry's seqId.
        doctor.post("saveCommentRecord.action", "seqId", SysUtils.subStr(record.get("seqId")), "content", "{\"chat\":\"多喝水\"}");
        // Reopening reads both comments from the server.
        groups = openRecord(open);
        entry = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups);
        assertEquals("请按时复查", text(entry, R.id.medical_record_comment_content));
        CommentAdapter commentAdapter = (CommentAdapter) ((Map<?, ?>) groups.getExpandableListAdapter().getChild(0, 0)).get("commentAdapter");
        // The two comments use different view types.
        assertTrue(commentAdapter.getItemViewType(0) != commentAdapter.getItemViewType(1));// a list recycles mine only into mine
        ImageView head = commentAdapter.getView(1, null, groups).findViewById(R.id.medical_record_comment_head);
        ImageView blank = new ImageView(groups.getContext());
        SysUtils.setImageByLastName(null, blank);// the doctor is not in my friend store: no initial, not mine
        // The doctor's head image must equal what setImageByLastName(null) draws, compared bitmap
        // to bitmap.
        assertTrue(((BitmapDrawable) head.getDrawable()).getBitmap().sameAs(((BitmapDrawable) blank.getDrawable()).getBitmap()));

        // Reads the fragment's private callback by field name; renaming that field breaks this
        // test.
        Field reply = MedicalRecordsFragment.class.getDeclaredField("medicalListCallBack");
        reply.setAccessible(true);
        // Assumes the first fragment in the manager is the records fragment.
        Fragment shown = ((Activity) groups.getContext()).getFragmentManager().getFragments().get(0);
        ((NetAccess.NetCallBack<Map>) reply.get(shown)).onSuccess(Collections.singletonMap("List", ""));// a date with no records
        // A response whose List is a string, not an array, must clear the groups.
        assertEquals(0, groups.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void d3_selfRecordsPageOnPullAndTakeAComment() throws Exception {
        patient = Peer.patient("赵六");
        // Twelve records posted oldest first; the screen lists the newest first and ten per page.
        for (int i = 1; i <= 12; i++) {
            patient.post("saveUserHealthRecords.action", "userId", patient.userId, "content", "记录" + i);
        }
        PullToRefreshListView pull = selfRecords(signInAndOpenRecords());
        ListView list = pull.getRefreshableView();
        Wait.until(() -> list.getAdapter().getCount() == 10);
        assertEquals("记录12", text(list.getAdapter().getView(0, null, list), R.id.fragment_user_records_content));
        patient.post("saveUserHealthRecords.action", "userId", patient.userId, "content", "记录13");
        // Pulling down refreshes, putting the newest record on top.
        pull(pull, list, 300);
        Wait.until(() -> "记录13".equals(text(list.getAdapter().getView(0, null, list), R.id.fragment_user_records_content)));
        // Pulling up loads page 2: 10 + 3 = 13.
        pull(pull, list, -300);
        Wait.until(() -> list.getAdapter().getCount() == 13);
        pull(pull, list, -300);// the last page is loaded: pulling up loads nothing
        // Gives any background request time to finish, then runs what it posted, before counting.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(13, list.getAdapter().getCount());
        // A refresh returns to page 1 and lets pulling up load page 2 again.
        pull(pull, list, 300);// pulling down still refreshes, and pulling up pages again
        Wait.until(() -> list.getAdapter().getCount() == 10);
        pull(pull, list, -300);
        Wait.until(() -> list.getAdapter().getCount() == 13);

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.fragment_user_records_send_comment).performClick();
        answerInputDialog("好多了");
        Wait.until(() -> ((ViewGroup) row.findViewById(R.id.fragment_user_records_comment)).getChildCount() == 1);
        // Reads page 1 from the server to check the comment was stored on the newest record.
        JSONObject first = patient.post("findUserHealthRecords.action", "pageNo", "1").getJSONObject("body").getJSONArray("List").getJSONObject(0);
        // Checked with contains, so the stored content only has to include the text.
        assertTrue(first.getJSONArray("comment").getJSONObject(0).getString("content").contains("好多了"));
    }

    @Test
    public void d3_noSelfRecordsYetTheListComesAsAStringAndTheEmptyImageOpensANewRecord() throws Exception {
        patient = Peer.patient("钱七");
        Activity records = signInAndOpenRecords();
        View empty = records.findViewById(R.id.archives_fgm_no_content);
        // With no self records the empty image shows.
        Wait.until(() -> empty.getVisibility() == View.VISIBLE);
        empty.performClick();
        ShadowActivity.IntentForResult started = shadowOf(records).getNextStartedActivityForResult();
        assertEquals(NewHealthRecordsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The new record screen is started for result with this request code.
        assertEquals(10086, started.requestCode);
    }

    @Test
    public void d4_newSelfRecordWithTextDictationQuickReplyCameraAndGalleryIsSavedAndListed() throws Exception {
        patient = Peer.patient("孙八");
        Activity records = signInAndOpenRecords();
        shadowOf(records).clickMenuItem(R.id.health_records_activity_menu_add);
        Intent add = shadowOf(records).getNextStartedActivityForResult().intent;
        // setup() takes the form through create, start and resume.
        ActivityController<NewHealthRecordsActivity> screen = Robolectric.buildActivity(NewHealthRecordsActivity.class, add).setup();
        NewHealthRecordsActivity form = screen.get();
        shadowOf(form).clickMenuItem(R.id.new_health_records_ok);
        // Saving with no text and no photo only toasts.
        assertEquals("没有保存任何资料，请输入需要文字或上传图片！", ShadowToast.getTextOfLatestToast());
        // With no records the server returns List as a string.
        assertEquals("", patient.post("findUserHealthRecords.action", "pageNo", "1").getJSONObject("body").get("List"));

        EditText text = (EditText) form.findViewById(R.id.health_records_main);
        text.setText("头疼");
        form.findViewById(R.id.health_records_voice).performClick();
        // The dictation result is appended to the typed text.
        answerVoiceDialog("发烧");
        quickReply(form, R.id.health_records_quick_reply, "按时吃药");
        // Typed, dictated and quick-reply text are joined in that order.
        assertEquals("头疼发烧按时吃药", text.getText().toString());
        // pause() and resume() bracket the camera and gallery round trips; the two photos are
        // checked once the form is resumed.
        screen.pause();
        form.findViewById(R.id.health_records_photograph).performClick();
        camera(image);
        form.findViewById(R.id.health_records_select_photos).performClick();
        gallery(image);
        screen.resume();
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.activity_new_health_records_photos)).getChildCount());

        // Saving uploads and finishes with RESULT_OK, which the records screen gets back to
        // reload.
        shadowOf(form).clickMenuItem(R.id.new_health_records_ok);
        Wait.until(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(records).receiveResult(add, Activity.RESULT_OK, null);
        ListView list = selfRecords(records).getRefreshableView();
        Wait.until(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("头疼发烧按时吃药", text(row, R.id.fragment_user_records_content));
        GridView photos = row.findViewById(R.id.fragment_user_records_photo);
        assertEquals(2, photos.getAdapter().getCount());
        ImageView shown = (ImageView) photos.getAdapter().getView(1, null, photos);
        // The second photo loads asynchronously.
        Wait.until(() -> shown.getDrawable() != null);
    }

    @Test
    public void d4_aFailedUploadShowsTheErrorAndSavesNothing() throws Exception {
        patient = Peer.patient("周九");
        Activity records = signInAndOpenRecords();
        shadowOf(records).clickMenuItem(R.id.health_records_activity_menu_add);
        ActivityController<NewHealthRecordsActivity> screen = Robolectric.buildActivity(NewHealthRecordsActivity.class,
                shadowOf(records).getNextStartedActivityForResult().intent).setup();
        ((EditText) screen.get().findViewById(R.id.health_records_main)).setText("胸闷");
        screen.get().findViewById(R.id.health_records_photograph).performClick();
        camera(image);
        // Expires the patient's session on the server, so the upload fails.
        StubServer.command("expire " + patient.mobile);
        shadowOf(screen.get()).clickMenuItem(R.id.new_health_records_ok);
        Wait.until(() -> "登录超时，请重新登录".equals(text(ShadowDialog.getLatestDialog(), android.R.id.title)));
        // The form stays open after the failure.
        assertTrue(!screen.get().isFinishing());
        // Logs the peer in again so it can query the server.
        patient.logOn();
        assertEquals("", patient.post("findUserHealthRecords.action", "pageNo", "1").getJSONObject("body").get("List"));
        // Back on the unsaved form opens a confirm dialog.
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();// 继续返回
        // Runs the finish posted by the dialog button.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void d4_photoHelpersTakeAnImageAlreadyAtTheMaskWidthAndWriteTheJpgBesideIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "Photos");
        dir.mkdirs();
        File png = new File(dir, "wide.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 120x90 image stored in the Photos cache folder.
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(app);
        // An image already at the mask width keeps its 120 px width.
        BitmapHelper.setLocalMaskBitmap(app, view, png.getPath(), true);
        assertEquals(120, view.getDrawable().getIntrinsicWidth());
        // A missing file must not throw.
        BitmapHelper.setLocalMaskBitmap(app, view, new File(dir, "gone.png").getPath(), true);
        for (int shown = 0; shown < 2; shown++) {// the second time from the memory cache
            view.setImageDrawable(null);
            BitmapHelper.setAsyncMaskBitmap(app, view, png.getPath(), false);
            Wait.until(() -> view.getDrawable() != null);
        }
        // toJpg returns the same name with a .jpg extension in the same folder.
        assertEquals(new File(dir, "wide.jpg").getPath(), BitmapHelper.toJpg(app, png.getPath()));
    }

    @Test
    public void d5_aTappedPhotoOpensFullScreenAtThatPhoto() throws Exception {
        patient = Peer.patient("吴十");
        String photo = StubServer.url() + "/app/files/";
        patient.post("saveUserHealthRecords.action", "userId", patient.userId, "content", "皮疹",
                "photo", new JSONArray().put(photo + "a.png").put(photo + "b.png").put(photo + "c.png").toString());
        Activity records = signInAndOpenRecords();
        ListView list = selfRecords(records).getRefreshableView();
        Wait.until(() -> list.getAdapter().getCount() == 1);
        GridView photos = list.getAdapter().getView(0, null, list).findViewById(R.id.fragment_user_records_photo);
        // Taps position 1, the second photo.
        photos.performItemClick(null, 1, 0);
        Activity full = next(records);
        assertEquals(1, ((ViewPager) full.findViewById(R.id.view_pager_image_pager)).getCurrentItem());
        // The index label is position plus one over the count: 1 + 1 = 2 of 3.
        assertEquals("2/3", text(full, R.id.view_pager_image_index));
    }

    @Test
    public void d6_doctorBuildScreensShowTheRecordAndSaveACourseWithAPhoto() throws Exception {
        doctorWrites("头晕", "");
        // A self record, later listed by the archive screen.
        patient.post("saveUserHealthRecords.action", "userId", patient.userId, "content", "血压偏高");
        // The doctor screen reuses the extras of the patient's first-record intent.
        Intent doctorScreen = new Intent(RuntimeEnvironment.getApplication(), DoctorMedicalRecordsActivity.class)
                .putExtras(firstRecord());
        ExpandableListView groups = openRecord(doctorScreen);
        Activity records = (Activity) groups.getContext();
        shadowOf(records).clickMenuItem(R.id.health_records_activity_menu_add);
        ShadowActivity.IntentForResult add = shadowOf(records).getNextStartedActivityForResult();
        // The add menu starts the doctor form with this request code.
        assertEquals(10010, add.requestCode);
        // screenClass reads the form's class from the started intent.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass(add.intent), add.intent).setup();
        Activity form = screen.get();
        ((TextView) form.findViewById(R.id.new_records_main_suit)).setText("头晕好转");
        ((TextView) form.findViewById(R.id.new_records_diagnosis)).setText("低血压");
        screen.pause();
        form.findViewById(R.id.new_records_photograph).performClick();
        camera(image);
        screen.resume();
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.activity_new_records_photos)).getChildCount());
        shadowOf(form).clickMenuItem(R.id.activity_new_record_finish);
        Wait.until(form::isFinishing);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // Passes the form's result data so the doctor screen reloads with the new course.
        shadowOf(records).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The new course makes a second group; its entry has the diagnosis and one photo.
        Wait.until(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        View entry = groups.getExpandableListAdapter().getChildView(1, 0, true, null, groups);
        assertEquals("低血压", text(entry, R.id.medical_record_child_zd));
        assertEquals(1, ((GridView) entry.findViewById(R.id.medical_record_child_noScrollgridview)).getAdapter().getCount());

        Activity archive = Robolectric.buildActivity(ArchiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArchiveActivity.class).putExtra("userId", patient.userId)).setup().get();
        ListView self = ((PullToRefreshListView) archive.findViewById(R.id.archives_fgm_view)).getRefreshableView();
        Wait.until(() -> self.getAdapter().getCount() == 1);
        assertEquals("血压偏高", text(self.getAdapter().getView(0, null, self), R.id.fragment_user_records_content));
    }

    @Test
    public void d6_dictationAndQuickReplyWithNoFieldFocusedThenAFailedUploadShowsTheError() throws Exception {
        doctorWrites("头晕", "");
        Intent add = new Intent(RuntimeEnvironment.getApplication(), NewMedicalRecordsActivity.class).putExtras(firstRecord());
        ActivityController<NewMedicalRecordsActivity> screen = Robolectric.buildActivity(NewMedicalRecordsActivity.class, add).setup();
        Activity form = screen.get();
        // No field is focused when dictation and quick reply arrive.
        form.findViewById(R.id.new_records_voice).performClick();
        answerVoiceDialog("头晕");
        quickReply(form, R.id.new_records_quick_reply, "多休息");
        screen.pause();
        form.findViewById(R.id.new_records_photograph).performClick();
        camera(image);
        screen.resume();
        StubServer.command("expire " + patient.mobile);
        shadowOf(form).clickMenuItem(R.id.activity_new_record_finish);
        Wait.until(() -> "登录超时，请重新登录".equals(text(ShadowDialog.getLatestDialog(), android.R.id.title)));
        // After the failed upload the form stays open.
        assertTrue(!form.isFinishing());
    }

    // ---- the app's screens

    /** The patient signs in as a stored account does; MainFragment's record entry opens the records screen (PatientMedicalRecordsActivity). */
    private Activity signInAndOpenRecords() {
        // Signs in the patient as a stored account does, without the login screen.
        patient.signInSkippingLogin();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_fragment_record).performClick();
        return next(main);
    }

    /** The patient signs in and opens the records; returns the intent the first row of my records list opens. */
    private Intent firstRecord() {
        Activity records = signInAndOpenRecords();
        ListView list = records.findViewById(R.id.medical_record_list_view);
        // Waits for the one record doctorWrites made, then creates rows so the first can be
        // tapped.
        Wait.until(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.zxlx_tt2).performClick();
        return shadowOf(records).getNextStartedActivity();
    }

    private static ExpandableListView openRecord(Intent intent) {
        Activity record = build(intent);
        ExpandableListView groups = record.findViewById(R.id.medical_records_list);
        // The record screen loads asynchronously; at least one group means it has loaded.
        Wait.until(() -> groups.getExpandableListAdapter().getGroupCount() > 0);
        return groups;
    }

    private static PullToRefreshListView selfRecords(Activity records) {
        ((ViewPager) records.findViewById(R.id.health_record_content)).setCurrentItem(1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return records.findViewById(R.id.archives_fgm_view);
    }

    /** A finger drag on the pull-to-refresh list: negative dy pulls up at the end, positive pulls down at the top. */
    private static void pull(PullToRefreshListView pull, ListView list, int dy) {
        // Scrolls to the last row for a pull up or the first for a pull down, as the gesture
        // needs.
        list.setSelection(dy < 0 ? list.getCount() - 1 : 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // For dy = -300 the finger moves 350 to 200 to 50; for dy = 300 it moves 50 to 200 to 350.
        int from = dy < 0 ? 350 : 50;
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, from, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, from + dy / 2, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, from + dy, 0));
    }

    /** Answers the system camera DeviceLayerActivity started by writing a real image to its output. */
    private static void camera(File image) throws Exception {
        Activity device = deviceLayer();
        // The device screen starts an image capture with an output URI.
        ShadowActivity.IntentForResult shot = shadowOf(device).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Registers the image as the content at that URI, so the app reads the PNG.
        shadowOf(device.getContentResolver()).registerInputStream(output, new FileInputStream(image));
        shadowOf(device).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The device screen finishes once the capture result arrives.
        assertTrue(device.isFinishing());
    }

    /** Answers the system gallery DeviceLayerActivity started with a real image file. */
    private static void gallery(File image) {
        Activity device = deviceLayer();
        ShadowActivity.IntentForResult pick = shadowOf(device).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked file's URI comes back as the result data.
        shadowOf(device).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    private static Activity deviceLayer() {
        // The device screen is started from the application context.
        return build(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Taps a form's quick-reply button and answers the list it opens with `reply`. */
    private static void quickReply(Activity form, int button, String reply) {
        form.findViewById(button).performClick();
        Intent quick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The quick-reply choice comes back in the QUICKREPLY extra.
        shadowOf(form).receiveResult(quick, Activity.RESULT_OK, new Intent().putExtra("QUICKREPLY", reply));
    }

    // ---- the other side of the server (a doctor, or the patient's own phone), straight over HTTP

    /** Doctor 王大夫 writes a course entry for a new patient 李明. */
    private void doctorWrites(String report, String photos) {
        // Fresh accounts per call, so each test's records start empty.
        doctor = Peer.doctor("王大夫");
        patient = Peer.patient("李明");
        course(report, photos);
    }

    private void course(String report, String photos) {
        // Posts a course entry for the patient by the doctor; an empty photos string means no
        // photos.
        doctor.post("saveTorecentRecordsCourse.action", "recordsId", "", "userId", patient.userId, "doctorId", doctor.userId,
                "report", report, "diagnosis", "", "suggestion", "", "photo", photos);
    }
}
