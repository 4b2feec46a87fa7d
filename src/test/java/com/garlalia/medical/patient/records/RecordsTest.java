package com.garlalia.medical.patient.records;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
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

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.StubServer;
import com.garlalia.medical.patient.Wait;
import com.garlalia.medical.patient.activity.ArchiveActivity;
import com.garlalia.medical.patient.activity.DoctorMedicalRecordsActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.MedicalRecordsActivity;
import com.garlalia.medical.patient.activity.NewHealthRecordsActivity;
import com.garlalia.medical.patient.activity.SkipLoginActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserRecords;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.google.gson.Gson;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D1-D6: my records, self records, a new self record, photos full screen and the doctor-build screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {

    private String cookie;
    private File image;

    @Before
    public void start() throws Exception {
        StubServer.start();
        image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void d1_myRecordsAreListedFilteredByDoctorAndOneOpens() throws Exception {
        String[] patient = doctorWrites("咳嗽三天", "");
        appLogin(patient[0]);
        Activity records = openRecords();
        ListView list = records.findViewById(R.id.medical_record_list_view);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        EditText search = records.findViewById(R.id.medical_record_list_search);
        search.setText("张");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, records.findViewById(R.id.medical_record_list_empty).getVisibility());
        search.setText("王");
        shadowOf(list).populateItems();
        assertEquals("王大夫", text(list.getChildAt(0), R.id.username2));
        list.getChildAt(0).findViewById(R.id.zxlx_tt2).performClick();
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(MedicalRecordsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(patient[1], ((UserRecords) open.getSerializableExtra("USER_RECORD")).getUserId());
    }

    @Test
    public void d2_aRecordShowsItsDateEntriesPhotosAndKeepsANewComment() throws Exception {
        String photo = StubServer.url() + "/app/files/x.png";
        String[] patient = doctorWrites("咳嗽三天", "[\"" + photo + "\",\"" + photo + "\"]");
        course(patient[1], patient[2], "复诊", "");
        appLogin(patient[0]);
        Intent open = firstRecord();
        ExpandableListView groups = openRecord(open);
        LinearLayout dates = ((Activity) groups.getContext()).findViewById(R.id.medical_horizontalListView);
        assertEquals(1, dates.getChildCount());
        assertEquals(new SimpleDateFormat("dd").format(new Date()), text(dates, R.id.rl_viewitem_day));
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        assertEquals("档案一", text(groups.getExpandableListAdapter().getGroupView(0, false, null, groups), R.id.medical_records_bl));
        View entry = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups);
        assertEquals("咳嗽三天", text(entry, R.id.medical_record_child_bq));
        assertEquals(2, ((GridView) entry.findViewById(R.id.medical_record_child_noScrollgridview)).getAdapter().getCount());
        entry.findViewById(R.id.medical_record_child_fbpl).performClick();
        comment("请按时复查");
        ViewGroup comments = entry.findViewById(R.id.medical_record_child_comment_list);
        Wait.until(() -> comments.getChildCount() == 1);

        groups = openRecord(open);
        entry = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups);
        assertEquals("请按时复查", text(entry, R.id.medical_record_comment_content));
    }

    @Test
    public void d3_selfRecordsPageOnPullAndTakeAComment() throws Exception {
        String[] patient = register("赵六", "0");
        logIn(patient[0]);
        for (int i = 1; i <= 12; i++) {
            post("saveUserHealthRecords.action", "userId", patient[1], "content", "记录" + i);
        }
        appLogin(patient[0]);
        PullToRefreshListView pull = selfRecords(openRecords());
        ListView list = pull.getRefreshableView();
        Wait.until(() -> list.getAdapter().getCount() == 10);
        assertEquals("记录12", text(list.getAdapter().getView(0, null, list), R.id.fragment_user_records_content));
        pull(pull, list, -300);
        Wait.until(() -> list.getAdapter().getCount() == 12);
        pull(pull, list, -300);
        assertEquals("已是最后一页", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        pull(pull, list, 300);
        Wait.until(() -> list.getAdapter().getCount() == 10);

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.fragment_user_records_send_comment).performClick();
        comment("好多了");
        Wait.until(() -> ((ViewGroup) row.findViewById(R.id.fragment_user_records_comment)).getChildCount() == 1);
        JSONObject first = post("findUserHealthRecords.action", "pageNo", "1").getJSONObject("body").getJSONArray("List").getJSONObject(0);
        assertTrue(first.getJSONArray("comment").getJSONObject(0).getString("content").contains("好多了"));
    }

    @Test
    public void d3_noSelfRecordsYetTheListComesAsAStringAndTheEmptyImageOpensANewRecord() throws Exception {
        appLogin(register("钱七", "0")[0]);
        Activity records = openRecords();
        View empty = records.findViewById(R.id.archives_fgm_no_content);
        Wait.until(() -> empty.getVisibility() == View.VISIBLE);
        empty.performClick();
        ShadowActivity.IntentForResult started = shadowOf(records).getNextStartedActivityForResult();
        assertEquals(NewHealthRecordsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10086, started.requestCode);
    }

    @Test
    public void d4_newSelfRecordWithTextDictationQuickReplyCameraAndGalleryIsSavedAndListed() throws Exception {
        String[] patient = register("孙八", "0");
        logIn(patient[0]);
        appLogin(patient[0]);
        Activity records = openRecords();
        shadowOf(records).clickMenuItem(R.id.health_records_activity_menu_add);
        Intent add = shadowOf(records).getNextStartedActivityForResult().intent;
        ActivityController<NewHealthRecordsActivity> screen = Robolectric.buildActivity(NewHealthRecordsActivity.class, add).setup();
        NewHealthRecordsActivity form = screen.get();
        shadowOf(form).clickMenuItem(R.id.new_health_records_ok);
        assertEquals("没有保存任何资料，请输入需要文字或上传图片！", ShadowToast.getTextOfLatestToast());
        assertEquals("", post("findUserHealthRecords.action", "pageNo", "1").getJSONObject("body").get("List"));

        EditText text = (EditText) form.findViewById(R.id.health_records_main);
        text.setText("头疼");
        form.findViewById(R.id.health_records_voice).performClick();
        AlertDialog voice = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) voice.findViewById(android.R.id.edit)).setText("发烧");
        voice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.health_records_quick_reply).performClick();
        Intent quick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(quick, Activity.RESULT_OK, new Intent().putExtra("QUICKREPLY", "按时吃药"));
        assertEquals("头疼发烧按时吃药", text.getText().toString());
        screen.pause();
        form.findViewById(R.id.health_records_photograph).performClick();
        camera(image);
        form.findViewById(R.id.health_records_select_photos).performClick();
        gallery(image);
        screen.resume();
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.activity_new_health_records_photos)).getChildCount());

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
        Wait.until(() -> shown.getDrawable() != null);
    }

    @Test
    public void d4_aFailedUploadShowsTheErrorAndSavesNothing() throws Exception {
        String[] patient = register("周九", "0");
        appLogin(patient[0]);
        Activity records = openRecords();
        shadowOf(records).clickMenuItem(R.id.health_records_activity_menu_add);
        ActivityController<NewHealthRecordsActivity> screen = Robolectric.buildActivity(NewHealthRecordsActivity.class,
                shadowOf(records).getNextStartedActivityForResult().intent).setup();
        ((EditText) screen.get().findViewById(R.id.health_records_main)).setText("胸闷");
        screen.get().findViewById(R.id.health_records_photograph).performClick();
        camera(image);
        StubServer.command("expire " + patient[0]);
        shadowOf(screen.get()).clickMenuItem(R.id.new_health_records_ok);
        Wait.until(() -> "登录超时，请重新登录".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.title)));
        assertTrue(!screen.get().isFinishing());
        logIn(patient[0]);
        assertEquals("", post("findUserHealthRecords.action", "pageNo", "1").getJSONObject("body").get("List"));
    }

    @Test
    public void d5_aTappedPhotoOpensFullScreenAtThatPhoto() throws Exception {
        String[] patient = register("吴十", "0");
        logIn(patient[0]);
        String photo = StubServer.url() + "/app/files/";
        post("saveUserHealthRecords.action", "userId", patient[1], "content", "皮疹",
                "photo", new JSONArray().put(photo + "a.png").put(photo + "b.png").put(photo + "c.png").toString());
        appLogin(patient[0]);
        Activity records = openRecords();
        ListView list = selfRecords(records).getRefreshableView();
        Wait.until(() -> list.getAdapter().getCount() == 1);
        GridView photos = list.getAdapter().getView(0, null, list).findViewById(R.id.fragment_user_records_photo);
        photos.performItemClick(null, 1, 0);
        Activity full = next(records);
        assertEquals(1, ((ViewPager) full.findViewById(R.id.view_pager_image_pager)).getCurrentItem());
        assertEquals("2/3", text(full.getWindow().getDecorView(), R.id.view_pager_image_index));
    }

    @Test
    public void d6_doctorBuildScreensShowTheRecordAndSaveACourseWithAPhoto() throws Exception {
        String[] patient = doctorWrites("头晕", "");
        logIn(patient[0]);
        post("saveUserHealthRecords.action", "userId", patient[1], "content", "血压偏高");
        appLogin(patient[0]);
        Intent doctorScreen = new Intent(RuntimeEnvironment.getApplication(), DoctorMedicalRecordsActivity.class)
                .putExtras(firstRecord());
        ExpandableListView groups = openRecord(doctorScreen);
        Activity records = (Activity) groups.getContext();
        shadowOf(records).clickMenuItem(R.id.health_records_activity_menu_add);
        ShadowActivity.IntentForResult add = shadowOf(records).getNextStartedActivityForResult();
        assertEquals(10010, add.requestCode);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(intentClass(add.intent), add.intent).setup();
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
        shadowOf(records).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Wait.until(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        View entry = groups.getExpandableListAdapter().getChildView(1, 0, true, null, groups);
        assertEquals("低血压", text(entry, R.id.medical_record_child_zd));
        assertEquals(1, ((GridView) entry.findViewById(R.id.medical_record_child_noScrollgridview)).getAdapter().getCount());

        Activity archive = Robolectric.buildActivity(ArchiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArchiveActivity.class).putExtra("userId", patient[1])).setup().get();
        ListView self = ((PullToRefreshListView) archive.findViewById(R.id.archives_fgm_view)).getRefreshableView();
        Wait.until(() -> self.getAdapter().getCount() == 1);
        assertEquals("血压偏高", text(self.getAdapter().getView(0, null, self), R.id.fragment_user_records_content));
    }

    // ---- the app's screens

    /** Logs the user in as a stored account does (SkipLoginActivity). */
    private static void appLogin(String mobile) {
        MedicalApp.getInstance().setUser(new Gson().fromJson("{\"mobile\":\"" + mobile + "\",\"pwd\":\"123456\"}", User.class));
        Robolectric.buildActivity(SkipLoginActivity.class).setup();
        Wait.until(() -> MedicalApp.getInstance().getUser_2().getUserId() != null);
    }

    /** MainFragment's record entry opens the records screen (PatientMedicalRecordsActivity). */
    private static Activity openRecords() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_fragment_record).performClick();
        return next(main);
    }

    /** The intent the first row of my records list opens. */
    private static Intent firstRecord() {
        Activity records = openRecords();
        ListView list = records.findViewById(R.id.medical_record_list_view);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.zxlx_tt2).performClick();
        return shadowOf(records).getNextStartedActivity();
    }

    private static ExpandableListView openRecord(Intent intent) {
        Activity record = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        ExpandableListView groups = record.findViewById(R.id.medical_records_list);
        Wait.until(() -> groups.getExpandableListAdapter().getGroupCount() > 0);
        return groups;
    }

    private static PullToRefreshListView selfRecords(Activity records) {
        ((ViewPager) records.findViewById(R.id.health_record_content)).setCurrentItem(1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return records.findViewById(R.id.archives_fgm_view);
    }

    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(intentClass(intent), intent).setup().get();
    }

    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger drag on the pull-to-refresh list: negative dy pulls up at the end, positive pulls down at the top. */
    private static void pull(PullToRefreshListView pull, ListView list, int dy) {
        list.setSelection(dy < 0 ? list.getCount() - 1 : 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        int from = dy < 0 ? 350 : 50;
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, from, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, from + dy / 2, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, from + dy, 0));
    }

    /** Types into the InputTextDialog the comment link opened and confirms. */
    private static void comment(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_input_text_content)).setText(text);
        dialog.findViewById(R.id.dialog_input_text_ok).performClick();
    }

    /** Answers the system camera DeviceLayerActivity started by writing a real image to its output. */
    private static void camera(File image) throws Exception {
        Activity device = deviceLayer();
        ShadowActivity.IntentForResult shot = shadowOf(device).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(device.getContentResolver()).registerInputStream(output, new FileInputStream(image));
        shadowOf(device).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(device.isFinishing());
    }

    /** Answers the system gallery DeviceLayerActivity started with a real image file. */
    private static void gallery(File image) {
        Activity device = deviceLayer();
        ShadowActivity.IntentForResult pick = shadowOf(device).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(device).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    private static Activity deviceLayer() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(intentClass(intent), intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---- the other side of the server (a doctor, or the patient's own phone), straight over HTTP

    /** Registers a user ("1" doctor, "0" patient); returns {mobile, userId}. */
    private String[] register(String name, String type) throws Exception {
        String mobile = "13" + (100000000 + new Random().nextInt(899999999));
        post("getVerificationCode.action", "mobile", mobile);
        JSONObject c = new JSONObject().put("mobile", mobile).put("password", "123456").put("realName", name)
                .put("userType", type).put("identifyingCode", StubServer.smsCode(mobile));
        String id = post("userRegister.action", "content", encrypt("PLACEHOLDER_SKEY", c)).getJSONObject("body").getString("userId");
        return new String[]{mobile, id};
    }

    private void logIn(String mobile) throws Exception {
        post("userLogon.action", "content", encrypt("SKEY_PLACEHOLDER", new JSONObject().put("mobile", mobile).put("password", "123456")));
    }

    /** Doctor 王大夫 writes a course entry for a new patient; returns the patient's {mobile, userId, doctorId}. */
    private String[] doctorWrites(String report, String photos) throws Exception {
        String[] doctor = register("王大夫", "1"), patient = register("李明", "0");
        logIn(doctor[0]);
        course(patient[1], doctor[1], report, photos);
        return new String[]{patient[0], patient[1], doctor[1]};
    }

    private void course(String userId, String doctorId, String report, String photos) throws Exception {
        post("saveTorecentRecordsCourse.action", "recordsId", "", "userId", userId, "doctorId", doctorId,
                "report", report, "diagnosis", "", "suggestion", "", "photo", photos);
    }

    private JSONObject post(String action, String... params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(StubServer.url() + "/app/" + action).openConnection();
        conn.setDoOutput(true);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        String reply = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (conn.getHeaderField("Set-Cookie") != null) {
            cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
        }
        JSONObject envelope = new JSONObject(reply);
        assertEquals(reply, "0000", envelope.getString("returnCode"));
        return envelope;
    }

    private static String encrypt(String key, JSONObject content) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
