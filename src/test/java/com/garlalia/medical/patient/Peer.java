package com.garlalia.medical.patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.garlalia.medical.patient.activity.LoginActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.SkipLoginActivity;
import com.garlalia.medical.patient.activity.StartupActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.net.NetAccess;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user of the server stand-in, registered and driven over its HTTP API with his own session cookie, as his own
 * phone would; and the ways the app signs a user in.
 */
public final class Peer {
    /** every user's password, as the tests type it */
    public static final String PASSWORD = "pat123";
    public final String name, mobile, userId;
    private String key, cookie;

    private Peer(String name, String userType) {
        this.name = name;
        mobile = newMobile();
        post("getVerificationCode.action", "mobile", mobile);
        userId = post("userRegister.action", "content", encrypt("PLACEHOLDER_SKEY", json("realName", name, "password", PASSWORD,
                "mobile", mobile, "identifyingCode", StubServer.smsCode(mobile), "userType", userType)))
                .optJSONObject("body").optString("userId");
        logOn();
    }

    public static Peer patient(String name) {
        return new Peer(name, "0");
    }

    public static Peer doctor(String name) {
        return new Peer(name, "1");
    }

    /** A mobile number no user has yet: one sequence for every Robolectric sandbox of the test JVM. */
    public static String newMobile() {
        AtomicLong next = (AtomicLong) System.getProperties().computeIfAbsent("test.mobiles",
                property -> new AtomicLong(System.currentTimeMillis() % 1000000000L));
        return String.format("13%09d", next.getAndIncrement() % 1000000000L);
    }

    /** Logs this user on in his own session as the app does: userLogon, then LogonByOpenId with the key it gave. */
    public void logOn() {
        JSONObject keys = post("userLogon.action", "content", encrypt("SKEY_PLACEHOLDER", json("mobile", mobile, "password", PASSWORD)))
                .optJSONObject("body");
        key = keys.optString("key");
        post("LogonByOpenId.action", "content", encrypt(key, json("openId", keys.optString("openId"))));
    }

    /** This user asks `other` to be a friend. */
    public void ask(Peer other) {
        post("addFriendByFriendId.action", "friendId", other.userId, "note", "我是" + name, "groupName", "", "permission", "0");
    }

    /** This user asks `other` to be a friend and `other` accepts into his default group, giving a doctor access to his data. */
    public void befriend(Peer other) {
        ask(other);
        other.post("agreedToAddFriend.action", "friendId", userId, "groupName", "", "permission", "1");
    }

    /** This user's groups and their members' names as the server keeps them, e.g. [我的好友:李一,王二, 同学:] */
    public String groups() {
        JSONArray groups = post("getAllUserFriend.action", "userId", userId).optJSONArray("body");
        List<String> shown = new ArrayList<>();
        for (int group = 0; group < groups.length(); group++) {
            List<String> names = new ArrayList<>();
            JSONArray members = groups.optJSONObject(group).optJSONArray("members");
            for (int member = 0; member < members.length(); member++) {
                names.add(members.optJSONObject(member).optString("realName"));
            }
            shown.add(groups.optJSONObject(group).optString("groupName") + ":" + String.join(",", names));
        }
        return shown.toString();
    }

    /** Posts an action as this user; returns the whole reply of a "0000" one, else fails. */
    public JSONObject post(String action, String... params) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            return reply(connect(action, "application/x-www-form-urlencoded", form.toString().getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(action + ": " + e.getMessage(), e);
        }
    }

    /** Uploads a file (part "file") with uploadFile.action; returns the URL the server hands out. */
    public String upload(String fileName, byte[] data) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
        body.write(data);
        body.write("\r\n--b0--\r\n".getBytes(UTF_8));
        return reply(connect("uploadFile.action", "multipart/form-data; boundary=b0", body.toByteArray())).getJSONObject("body").getString("imgURL");
    }

    private HttpURLConnection connect(String action, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.url() + "/app/" + action).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.getOutputStream().write(body);
        return connection;
    }

    private JSONObject reply(HttpURLConnection connection) throws Exception {
        String text = new String(connection.getInputStream().readAllBytes(), UTF_8);
        if (connection.getHeaderField("Set-Cookie") != null) {
            cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        JSONObject reply = new JSONObject(text);
        if (!reply.getString("returnCode").equals("0000")) {
            throw new AssertionError(text);
        }
        return reply;
    }

    /** Opens this user's own WebSocket and returns the last item of the first "chat" frame it gets. */
    public JSONObject nextChat() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocketClient socket = new WebSocketClient(new URI("ws://" + StubServer.start() + "/app/general.ws?userId=" + userId
                + "&mobile=" + mobile + "&lastTime=0")) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
                frames.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        socket.connectBlocking();
        try {
            while (true) {
                JSONObject frame = new JSONObject(decrypt(key, frames.poll(10, TimeUnit.SECONDS)));
                if (frame.getString("tag").equals("chat")) {
                    JSONArray chat = frame.getJSONArray("chat");
                    return chat.getJSONObject(chat.length() - 1);
                }
            }
        } finally {
            socket.close();
        }
    }

    // ---- the server's encryption: AES/ECB/PKCS5Padding with the MD5 of the key, in Base64

    public static String encrypt(String key, JSONObject json) {
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, key, json.toString().getBytes(UTF_8)));
    }

    public static String decrypt(String key, String text) {
        return new String(crypt(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(text)), UTF_8);
    }

    private static byte[] crypt(int mode, String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8)), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(String... fields) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return new JSONObject(map);
    }

    // ---- the app's own session (NetAccess), as its screens use it

    /** Posts through NetAccess in the app's session; the body on success, the server's message on failure. */
    public static Object postInApp(String action, Map<String, String> params) {
        Object[] reply = new Object[1];
        NetAccess.post(action, params, new NetAccess.NetCallBack<Object>() {
            public void onSuccess(Object body) {
                reply[0] = body;
            }

            public void onFailure(HttpException error, String msg) {
                reply[0] = msg;
            }
        });
        Wait.until(() -> reply[0] != null);
        return reply[0];
    }

    /** Logs this user on in the app's session (NetAccess) with userLogon alone, as the doctor app's screens need. */
    public void logOnInApp() {
        NetAccess.skey = "SKEY_PLACEHOLDER";
        postInApp("userLogon.action", Map.of("content", encrypt("SKEY_PLACEHOLDER", json("mobile", mobile, "password", PASSWORD))));
    }

    // ---- signing in to the app

    /** On the login screen: taps 登录, types the mobile and password into the dialog and taps its login button. */
    public static void logIn(Activity login, String mobile, String password) {
        login.findViewById(R.id.login_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.login_mobile)).setText(mobile);
        ((TextView) dialog.findViewById(R.id.login_pwd)).setText(password);
        dialog.findViewById(R.id.login_login_btn).performClick();
    }

    /** Signs in through the login screen that StartupActivity opens on a later run; returns the main screen. */
    public MainActivity signIn() {
        return signIn(mobile);
    }

    /** As signIn, but types nothing: the account stored on the phone logs in by itself. */
    public static MainActivity signInStoredAccount() {
        return signIn(null);
    }

    private static MainActivity signIn(String mobile) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started before this sign-in (a sign-out's StartupActivity) are not opened
        }
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent loginIntent = shadowOf(startup).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        if (mobile != null) {
            logIn(login, mobile, PASSWORD);
        }
        Wait.until(login::isFinishing);
        shadowOf(startup).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        List<Intent> mains = new ArrayList<>(); // StartupActivity starts the main screen twice; the friends load meanwhile
        Wait.until(() -> {
            for (Intent started; (started = shadowOf(startup).getNextStartedActivity()) != null; ) {
                if (MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                    mains.add(started);
                }
            }
            return startup.isFinishing() && mains.size() == 2 && MedicalApp.getInstance().getCurrentUser().getUserIds() != null;
        });
        return Robolectric.buildActivity(MainActivity.class, mains.get(1)).setup().get();
    }

    /** As signIn; then the main screen opens its WebSocket, 5 s after it starts. */
    public MainActivity signInAndConnect() {
        MainActivity main = signIn();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Wait.until(() -> ServerLayer.getInstance().wsC.isConnected());
        return main;
    }

    /** Signs in as an account stored on the phone does at a later start (SkipLoginActivity). */
    public void signInSkippingLogin() {
        MedicalApp.getInstance().setUser(new Gson().fromJson(json("mobile", mobile, "pwd", PASSWORD).toString(), User.class));
        Robolectric.buildActivity(SkipLoginActivity.class).setup();
        Wait.until(() -> MedicalApp.getInstance().getCurrentUser().getUserId() != null);
    }
}
