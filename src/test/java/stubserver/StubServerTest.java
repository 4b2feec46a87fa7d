package stubserver;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Server rules that no screen of the patient build reaches: a doctor reading self records, chats kept for offline users. */
public class StubServerTest {

    private static StubServer server;
    private static long nextMobile = 13700000000L + System.nanoTime() % 1000000 * 100;

    @BeforeClass
    public static void start() throws Exception {
        server = new StubServer(0);
    }

    private static final class Client {
        String sid, id, key, mobile;

        JsonObject post(String action, String... kv) throws Exception {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/app/" + action))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
            if (sid != null) r.header("Cookie", "SESSION=" + sid);
            HttpResponse<String> res = HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
            res.headers().firstValue("Set-Cookie").ifPresent(c -> sid = c.split(";")[0].substring("SESSION=".length()));
            return JsonParser.parseString(res.body()).getAsJsonObject();
        }
    }

    private static Client register(String name, String userType) throws Exception {
        Client c = new Client();
        c.mobile = String.valueOf(nextMobile++);
        c.post("getVerificationCode.action", "mobile", c.mobile);
        String reg = String.format("{\"realName\":\"%s\",\"password\":\"123456\",\"identifyingCode\":\"%s\",\"mobile\":\"%s\",\"userType\":\"%s\"}",
                name, server.store.codes.get(c.mobile), c.mobile, userType);
        c.id = c.post("userRegister.action", "content", StubServer.encrypt(reg, "PLACEHOLDER_SKEY"))
                .getAsJsonObject("body").get("userId").getAsString();
        JsonObject step1 = c.post("userLogon.action", "content",
                StubServer.encrypt("{\"mobile\":\"" + c.mobile + "\",\"password\":\"123456\"}", "SKEY_PLACEHOLDER")).getAsJsonObject("body");
        c.key = step1.get("key").getAsString();
        c.post("LogonByOpenId.action", "content", StubServer.encrypt("{\"openId\":\"" + step1.get("openId").getAsString() + "\"}", c.key));
        return c;
    }

    /** the doctor asks, the patient accepts without opening his records */
    private static void befriend(Client doctor, Client patient) throws Exception {
        doctor.post("addFriendByFriendId.action", "friendId", patient.id, "groupName", "我的好友", "note", "你好", "permission", "0");
        patient.post("agreedToAddFriend.action", "userId", patient.id, "friendId", doctor.id, "groupName", "我的医生", "permission", "0");
    }

    @Test
    public void doctorReadsSelfRecordsOnlyAfterThePatientGrantsAccess() throws Exception {
        Client patient = register("王五", "0"), doctor = register("赵医生", "1");
        befriend(doctor, patient);
        patient.post("saveUserHealthRecords.action", "userId", patient.id, "content", "今天血压正常");

        JsonObject refused = doctor.post("findUserHealthRecords.action", "pageNo", "1", "userId", patient.id);
        assertEquals("0001", refused.get("returnCode").getAsString());

        patient.post("saveUserDataAccess.action", "friendId", doctor.id, "permission", "1");
        JsonObject body = doctor.post("findUserHealthRecords.action", "pageNo", "1", "userId", patient.id).getAsJsonObject("body");
        assertEquals("今天血压正常", body.getAsJsonArray("List").get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void chatSentWhileOfflineArrivesEncryptedWhenTheFriendConnects() throws Exception {
        Client patient = register("孙六", "0"), doctor = register("钱医生", "1");
        befriend(doctor, patient);
        doctor.post("sendMsg.action", "friendId", patient.id, "content", "{\"txt\":\"明天来复诊\"}");

        BlockingQueue<String> frames = new ArrayBlockingQueue<>(10);
        WebSocketClient ws = new WebSocketClient(new URI("ws://127.0.0.1:" + server.port() + "/app/general.ws?userId="
                + patient.id + "&mobile=" + patient.mobile + "&lastTime=" + System.currentTimeMillis())) {
            public void onOpen(ServerHandshake h) {
            }

            public void onMessage(String m) {
                frames.add(StubServer.decrypt(m, patient.key));
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        ws.connectBlocking();
        JsonObject frame = JsonParser.parseString(frames.poll(5, TimeUnit.SECONDS)).getAsJsonObject();
        ws.closeBlocking();

        assertEquals("chat", frame.get("tag").getAsString());
        JsonObject item = frame.getAsJsonArray("chat").get(0).getAsJsonObject();
        assertEquals(doctor.id, item.get("friendId").getAsString());
        assertEquals("明天来复诊", item.getAsJsonObject("content").get("txt").getAsString());
    }
}
