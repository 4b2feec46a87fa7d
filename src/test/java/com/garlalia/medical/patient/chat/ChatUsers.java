package com.garlalia.medical.patient.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.StubServer;
import com.garlalia.medical.patient.Wait;
import com.garlalia.medical.patient.activity.LoginActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.StartupActivity;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.EDHandle;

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
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** A user of the chat tests: registered and driven over the stand-in's HTTP API with its own session. */
final class ChatUsers {
    private static long next = System.currentTimeMillis() % 10000000;
    final String name, mobile, userId, key;
    private String cookie;

    private ChatUsers(String name) throws Exception {
        this.name = name;
        mobile = String.format("1380%07d", next++ % 10000000);
        post("getVerificationCode.action", "mobile", mobile);
        post("userRegister.action", "content", encrypt("PLACEHOLDER_SKEY", new JSONObject().put("realName", name)
                .put("password", "123456").put("identifyingCode", StubServer.smsCode(mobile)).put("mobile", mobile).put("userType", "0")));
        JSONObject keys = post("userLogon.action", "content", encrypt("SKEY_PLACEHOLDER",
                new JSONObject().put("mobile", mobile).put("password", "123456").put("channel", "A2").put("jpushId", "")));
        key = keys.getString("key");
        userId = post("LogonByOpenId.action", "content", encrypt(key,
                new JSONObject().put("openId", keys.getString("openId")).put("channel", "A2").put("jpushId", ""))).getString("userId");
    }

    static ChatUsers register(String name) throws Exception {
        StubServer.start();
        return new ChatUsers(name);
    }

    static String encrypt(String key, JSONObject json) throws Exception {
        String saved = NetAccess.skey;
        NetAccess.skey = key;
        try {
            return EDHandle.encryption(json);
        } finally {
            NetAccess.skey = saved;
        }
    }

    static String decrypt(String key, String text) throws Exception {
        String saved = NetAccess.skey;
        NetAccess.skey = key;
        try {
            return EDHandle.decrypt(text);
        } finally {
            NetAccess.skey = saved;
        }
    }

    /** Opens this user's own WebSocket and returns the last item of the first "chat" frame it gets. */
    JSONObject nextChat() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocketClient ws = new WebSocketClient(new URI("ws://" + StubServer.start() + "/app/general.ws?userId=" + userId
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
        ws.connectBlocking();
        try {
            while (true) {
                JSONObject frame = new JSONObject(decrypt(key, frames.poll(10, TimeUnit.SECONDS)));
                if (frame.getString("tag").equals("chat")) {
                    JSONArray chat = frame.getJSONArray("chat");
                    return chat.getJSONObject(chat.length() - 1);
                }
            }
        } finally {
            ws.close();
        }
    }

    /** Posts an action as this user; returns the body of a "0000" reply (null when it is no object), else fails. */
    JSONObject post(String action, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return reply(connect(action, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Uploads a file (part "file") with uploadFile.action; returns the URL the server hands out. */
    String upload(String fileName, byte[] data) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        return reply(connect("uploadFile.action", "multipart/form-data; boundary=b0", body.toByteArray())).getString("imgURL");
    }

    private HttpURLConnection connect(String action, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.url() + "/app/" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.getOutputStream().write(body);
        return c;
    }

    private JSONObject reply(HttpURLConnection c) throws Exception {
        String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (c.getHeaderField("Set-Cookie") != null) {
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        JSONObject reply = new JSONObject(text);
        if (!reply.getString("returnCode").equals("0000")) {
            throw new AssertionError(text);
        }
        return reply.optJSONObject("body");
    }

    /** This user asks `other` to be a friend and `other` accepts. */
    void befriend(ChatUsers other) throws Exception {
        post("addFriendByFriendId.action", "friendId", other.userId, "note", "hi");
        other.post("agreedToAddFriend.action", "friendId", userId, "groupName", "我的好友");
    }

    /** Logs this user in in the app as a user does (startup, login dialog) and returns the main screen, its socket open. */
    MainActivity logInApp() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent toLogin = shadowOf(startup).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        login.findViewById(R.id.login_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_mobile)).setText(mobile);
        ((EditText) dialog.findViewById(R.id.login_pwd)).setText("123456");
        dialog.findViewById(R.id.login_login_btn).performClick();
        Wait.until(login::isFinishing);
        shadowOf(startup).receiveResult(toLogin, Activity.RESULT_OK, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(startup).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Wait.until(() -> ServerLayer.getInstance().wsC.isConnected());
        return main;
    }
}
