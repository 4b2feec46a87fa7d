package com.garlalia.medical.patient.contacts;

import com.garlalia.medical.patient.StubServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Another user of the server stand-in, registered and driven over its HTTP API as his own phone would. */
final class Peer {
    static final String PWD = "abc123";
    private static long next = System.currentTimeMillis() % 100000000L;
    final String name, mobile, id;
    private String cookie;

    Peer(String name, boolean doctor) throws Exception {
        this.name = name;
        mobile = String.format("158%08d", next++ % 100000000L);
        post("getVerificationCode.action", "mobile", mobile);
        post("userRegister.action", "content", enc("PLACEHOLDER_SKEY", "realName", name, "password", PWD, "mobile", mobile,
                "identifyingCode", StubServer.smsCode(mobile), "userType", doctor ? "1" : "0"));
        JSONObject keys = post("userLogon.action", "content", enc("SKEY_PLACEHOLDER", "mobile", mobile, "password", PWD)).getJSONObject("body");
        id = post("LogonByOpenId.action", "content", enc(keys.getString("key"), "openId", keys.getString("openId")))
                .getJSONObject("body").getString("userId");
    }

    /** this user asks `to` and `to` accepts: both list each other in their default groups */
    void befriend(Peer to) throws Exception {
        ask(to);
        to.post("agreedToAddFriend.action", "userId", to.id, "friendId", id, "groupName", "", "permission", "0");
    }

    void ask(Peer to) throws Exception {
        post("addFriendByFriendId.action", "friendId", to.id, "note", "我是" + name, "groupName", "", "permission", "0");
    }

    /** this user's groups and their members' names as the server keeps them, e.g. [我的好友:李一,王二, 同学:] */
    String groups() {
        try {
            JSONArray groups = post("getAllUserFriend.action", "userId", id).getJSONArray("body");
            List<String> shown = new ArrayList<>();
            for (int g = 0; g < groups.length(); g++) {
                List<String> names = new ArrayList<>();
                JSONArray members = groups.getJSONObject(g).getJSONArray("members");
                for (int m = 0; m < members.length(); m++) {
                    names.add(members.getJSONObject(m).getString("realName"));
                }
                shown.add(groups.getJSONObject(g).getString("groupName") + ":" + String.join(",", names));
            }
            return shown.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject post(String action, String... params) {
        try {
            return send(action, params);
        } catch (Exception e) {
            throw new IllegalStateException(action + ": " + e.getMessage(), e);
        }
    }

    private JSONObject send(String action, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.url() + "/app/" + action).openConnection();
        c.setDoOutput(true);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(form.toString().getBytes(UTF_8));
        if (c.getHeaderField("Set-Cookie") != null) {
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
        if (!reply.getString("returnCode").equals("0000")) {
            throw new IllegalStateException(reply.toString());
        }
        return reply;
    }

    private static String enc(String key, String... fields) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            json.put(fields[i], fields[i + 1]);
        }
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(json.toString().getBytes(UTF_8)));
    }
}
