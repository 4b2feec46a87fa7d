/*
 * Robolectric tests of the account flows reached from the login screen: SMS code, registration,
 * login and its refusals, stored-account login, password reset, the update download, the agreement
 * links, login again on screen-on, and sign-out. Each test starts StubServer and marks the app as
 * past its first run. It then clicks real activities and dialogs and reads results from toasts,
 * activity results, DAOs and StubServer. Peer creates accounts and logs them in, and Wait.until
 * polls until its condition holds. openLogin fills the startup and loginIntent fields that
 * backToStartup needs, so it runs first.
 */
package com.garlalia.medical.patient;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.garlalia.medical.patient.activity.BrowserActivity;
import com.garlalia.medical.patient.activity.LoginActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.SettingActivity;
import com.garlalia.medical.patient.activity.SkipLoginActivity;
import com.garlalia.medical.patient.activity.StartupActivity;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;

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

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A3-A11: account jobs from the login screen a later run opens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StartupActivity startup;
    private Intent loginIntent;

    @Before
    public void setUp() {
        StubServer.start();
        // Setting isFirstRun to false in the "share" preferences puts StartupActivity on the path
        // that opens the login screen for a result, which openLogin relies on.
        app.getSharedPreferences("share", 0).edit().putBoolean("isFirstRun", false).commit();
    }

    @Test
    public void smsCodeCountsDownOnTheButton() {
        String m = Peer.newMobile();
        Dialog reg = registerDialog(openLogin(), m);
        TextView button = reg.findViewById(R.id.register_get_identify_code);
        button.performClick();
        // The click asks StubServer for a code, which then holds a six-character code for this
        // number.
        assertEquals(6, StubServer.smsCode(m).length());
        // One second on the main looper lets the countdown tick once. The button stays disabled
        // and reads 59 seconds.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(button.isEnabled());
        assertEquals("59秒后重新获取", button.getText().toString());
    }

    @Test
    public void wrongPhoneFormatSendsNoCode() {
        // An 11-digit number the app treats as malformed. The test expects a toast and an enabled
        // button, meaning no countdown started.
        Dialog reg = registerDialog(openLogin(), "12812345678");
        reg.findViewById(R.id.register_get_identify_code).performClick();
        assertEquals(app.getString(R.string.please_input_correct_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(reg.findViewById(R.id.register_get_identify_code).isEnabled());
    }

    @Test
    public void registerLogsInWithTheNewAccount() {
        String m = Peer.newMobile();
        LoginActivity login = openLogin();
        Dialog reg = registerDialog(login, m);
        reg.findViewById(R.id.register_get_identify_code).performClick();
        // Reads the code StubServer issued, as the user would from the SMS.
        type(reg, R.id.reg_code, StubServer.smsCode(m));
        type(reg, R.id.reg_pwd, "abc123");
        reg.findViewById(R.id.register_btn).performClick();
        // Registration logs in and finishes the login screen with RESULT_OK. The new mobile and
        // password then belong to the current user.
        Wait.until(login::isFinishing);
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(m, MedicalApp.getInstance().getCurrentUser().getMobile());
        assertEquals("abc123", MedicalApp.getInstance().getCurrentUser().getPwd());
    }

    @Test
    public void registerChecksEachFieldWithItsToast() {
        // Each click trips the next check in turn, because each field is filled only after its own
        // check has failed once.
        Dialog reg = registerDialog(openLogin(), "");
        type(reg, R.id.name, "");
        assertEquals("请填写真实姓名", submit(reg, R.id.register_btn));
        // A 25-character name is rejected for length.
        type(reg, R.id.name, "一二三四五六七八九十一二三四五六七八九十一二三四五");
        assertEquals("真实姓名要小于24个字", submit(reg, R.id.register_btn));
        type(reg, R.id.name, "王五");
        assertEquals("请填写手机号码", submit(reg, R.id.register_btn));
        type(reg, R.id.reg_mobile, Peer.newMobile());
        type(reg, R.id.reg_pwd, "12345");
        assertEquals("密码至少6位！", submit(reg, R.id.register_btn));
        type(reg, R.id.reg_pwd, "abc123");
        // With valid fields but no code typed, the code check answers later, so the test waits for
        // the toast instead of reading it at once. No user ends up logged in.
        submit(reg, R.id.register_btn);
        Wait.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(MedicalApp.getInstance().getCurrentUser());
    }

    @Test
    public void shortMobileIsNotSentToLogIn() {
        LoginActivity login = openLogin();
        // A ten-digit mobile is rejected, and the login screen stays open.
        Peer.logIn(login, "1381234567", Peer.PASSWORD);
        Wait.until(() -> "输入的手机号不足11位".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInReachesMainWithTheFriendsSaved() throws Exception {
        Peer doctor = Peer.doctor("李四"), patient = Peer.patient("李四");
        // The doctor is made the patient's friend first, so the login has a friend to save.
        doctor.befriend(patient);

        backToStartup(logIn(patient));
        // Waits for the doctor's row in the local friend table, which appears after
        // StartupActivity has the login result.
        Wait.until(() -> new UserFriendDao(app).getUserFriendById(doctor.userId) != null);
        assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MedicalApp.getInstance().getCurrentUser().getUserIds().contains("我的医生"));
        // Login has changed NetAccess.skey from that literal.
        assertFalse(NetAccess.skey.equals("SKEY_PLACEHOLDER"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        // Only the account's mobile is used here, and it is logged in with a wrong password.
        String m = Peer.patient("李四").mobile;
        LoginActivity login = openLogin();
        Peer.logIn(login, m, "wrong1");
        Wait.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void doctorAccountIsSentToTheDoctorApp() throws Exception {
        // A doctor account is refused here: the screen stays open and no current user is set.
        LoginActivity login = logIn(Peer.doctor("李四"));
        Wait.until(() -> "该用户是医生帐号，请到医生端登录！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(MedicalApp.getInstance().getCurrentUser());
    }

    @Test
    public void storedAccountLogsInByItself() throws Exception {
        LoginActivity first = logIn(Peer.patient("李四"));
        Wait.until(first::isFinishing);
        // The first login stored the password locally. A later login screen then finishes with
        // RESULT_OK on its own, and so does SkipLoginActivity.
        assertEquals("pat123", new UserDao(app).getUserInfo().getPwd());

        LoginActivity later = openLogin();
        Wait.until(later::isFinishing);
        assertEquals(RESULT_OK, shadowOf(later).getResultCode());
        SkipLoginActivity skip = Robolectric.buildActivity(SkipLoginActivity.class).setup().get();
        Wait.until(skip::isFinishing);
        assertEquals(RESULT_OK, shadowOf(skip).getResultCode());
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        String m = Peer.patient("李四").mobile;
        LoginActivity login = openLogin();
        Dialog d = loginDialog(login);
        d.findViewById(R.id.dialog_login_forget_password).performClick();
        // Runs two seconds of main-looper work so the reset fields are in place before typing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        type(d, R.id.forget_psw_mobile, m);
        // The code StubServer held before the request, kept so the wait below can tell when a new
        // one is issued.
        String registered = StubServer.smsCode(m);
        d.findViewById(R.id.forget_psw_identify_code).performClick();
        Wait.until(() -> !registered.equals(StubServer.smsCode(m)));
        type(d, R.id.forget_psw_code, StubServer.smsCode(m));
        type(d, R.id.forget_psw_pwd, "new123");
        d.findViewById(R.id.forget_psw_btn).performClick();
        // Waits for the success toast, then idles so the dialog's follow-up work runs before
        // logging in with the new password.
        Wait.until(() -> app.getString(R.string.password_modify_success).equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Peer.logIn(login, m, "new123");
        Wait.until(login::isFinishing);
        assertEquals(RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void forgotPasswordChecksThePasswordAndTheCode() {
        String m = Peer.patient("李四").mobile;
        Dialog d = loginDialog(openLogin());
        d.findViewById(R.id.dialog_login_forget_password).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        type(d, R.id.forget_psw_mobile, m);
        type(d, R.id.forget_psw_pwd, "new12");
        // A five-character password fails at once. With six characters but no code typed, the code
        // check answers 验证码错误.
        assertEquals("请输入至少6位数的密码", submit(d, R.id.forget_psw_btn));
        type(d, R.id.forget_psw_pwd, "new123");
        submit(d, R.id.forget_psw_btn);
        Wait.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateDialogDownloadsAndOpensTheInstaller() throws Exception {
        String apk = StubServer.url() + "/app/files/patient.apk";
        Peer user = Peer.patient("李四");
        // Makes StubServer answer the update check with this version info. The finally block turns
        // it off again so later tests see no update.
        StubServer.command("update {\"updateDescription\":\"新版本\",\"forcedUpdate\":\"0\",\"remark\":\"" + apk + "\"}");
        try {
            logIn(user);
            Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("新版本", shadowOf(dialog).getMessage().toString());
            dialog.onBackPressed();// back leaves the choice to the dialog's buttons
            assertTrue(dialog.isShowing());
            // The positive button queues a download of the remark URL as request 0 in the shadow
            // DownloadManager.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(app.DOWNLOAD_SERVICE)).getRequest(0);
            assertEquals(apk, shadowOf(request).getUri().toString());
            // Marks the download successful and sends the completion broadcast for id 0. The app
            // then starts the installer with the APK MIME type.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
            ShadowLooper.idleMainLooper();
            assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        } finally {
            StubServer.command("update none");
        }
    }

    @Test
    public void agreementAndPrivacyPolicyOpenTheStandInsPagesInTheBrowser() throws Exception {
        LoginActivity login = openLogin();
        // Each link's view id is paired with its title string, and with the page path at the same
        // index in paths.
        int[][] links = {{R.id.user_agreement, R.string.service_agreement}, {R.id.privacy_policy, R.string.privacy_policy}};
        String[] paths = {"/mumbaby/solid/service_agreement.html", "/licenses/privacy_policy.html"};
        for (int i = 0; i < links.length; i++) {
            login.findViewById(links[i][0]).performClick();
            Intent intent = shadowOf(login).getNextStartedActivity();
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
            assertEquals(app.getString(links[i][1]), browser.getTitle().toString());
            // The WebView's last loaded URL must be the StubServer address plus the page path.
            String url = shadowOf((WebView) browser.findViewById(R.id.browser_browser)).getLastLoadedUrl();
            assertEquals(StubServer.url() + paths[i], url);
            try (InputStream page = new URL(url).openStream()) {// the stand-in serves the page
                assertTrue(new String(page.readAllBytes(), "UTF-8").startsWith("<html>"));
            }
        }
    }

    @Test
    public void screenOnLogsInAgainAfterTheSessionEnds() throws Exception {
        Peer user = Peer.patient("李四");
        backToStartup(logIn(user));
        // Keeps the key from the first login to compare after logging in again.
        String key = NetAccess.skey;
        Robolectric.buildActivity(MainActivity.class, shadowOf(startup).getNextStartedActivity()).setup();
        // StubServer ends the session, so an in-app request gets the timeout message instead of
        // data.
        StubServer.command("expire " + user.mobile);
        assertEquals("登录超时，请重新登录", Peer.postInApp("getLetters.action", Map.of()));
        // Screen-on, with MainActivity set up, should log in again. The wait ends once requests
        // return a Map, and the key then matches the earlier one.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Wait.until(() -> Peer.postInApp("getLetters.action", Map.of()) instanceof Map);
        assertEquals(key, NetAccess.skey);
    }

    @Test
    public void signOutAsksForALoginOnTheNextStart() throws Exception {
        backToStartup(logIn(Peer.patient("李四")));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Signing out starts StartupActivity and clears both the in-memory user and the stored
        // one.
        setting.findViewById(R.id.sign_out).performClick();
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertNull(MedicalApp.getInstance().getCurrentUser());
        assertNull(new UserDao(app).getUserInfo());

        LoginActivity again = openLogin();
        // The next login dialog shows an empty mobile field, and the screen does not finish by
        // itself, unlike in storedAccountLogsInByItself.
        assertEquals("", ((TextView) loginDialog(again).findViewById(R.id.login_mobile)).getText().toString());
        assertFalse(again.isFinishing());
    }

    // ---- the user's steps

    /** a later run: StartupActivity opens the login screen for its result */
    private LoginActivity openLogin() {
        // Each call builds a new StartupActivity and overwrites startup and loginIntent, so
        // backToStartup answers the latest one.
        startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        loginIntent = shadowOf(startup).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    private static Dialog loginDialog(LoginActivity login) {
        // The latest dialog after the click is taken as the login dialog.
        login.findViewById(R.id.login_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** opens the login screen and logs the user in with his password */
    private LoginActivity logIn(Peer user) {
        LoginActivity login = openLogin();
        Peer.logIn(login, user.mobile, Peer.PASSWORD);
        return login;
    }

    private static Dialog registerDialog(LoginActivity login, String mobile) {
        login.findViewById(R.id.go_register_btn).performClick();
        Dialog reg = ShadowDialog.getLatestDialog();
        // Fills a valid name so tests can reach the checks after it.
        type(reg, R.id.name, "王五");
        type(reg, R.id.reg_mobile, mobile);
        return reg;
    }

    /** taps the button and returns the toast it shows at once */
    private static String submit(Dialog d, int button) {
        // Clears earlier toasts so only this click's toast counts. String.valueOf turns "no toast"
        // into "null".
        ShadowToast.reset();
        d.findViewById(button).performClick();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** the login result goes back to StartupActivity, which loads the friends and opens MainActivity */
    private void backToStartup(LoginActivity login) {
        Wait.until(login::isFinishing);
        // Hands the login screen's result code to StartupActivity as its activity result, with
        // null extras.
        shadowOf(startup).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        Wait.until(startup::isFinishing);
    }
}
