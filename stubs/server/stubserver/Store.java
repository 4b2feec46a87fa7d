/*
 * The server stand-in's state and actions: users, sessions, SMS codes, friends in named groups, friend requests,
 * chats, records with dated entries and comments, self records, reminders, data-access permissions, quick replies,
 * feedback, uploads and the update config. Every reply is computed from what the app sent. See StubServer.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * All users, sessions, uploads, records, reminders and chats live only in memory and are lost when
 * the process stops, unlike a server that stores them.
 */
class Store {

    static final class Upload {
        final String name;
        final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    static final class User {
        String id, mobile, pwd, key, openId, userType, realName, nickName = "", sex = "", birthday = "";
        String province = "", city = "", district = "", head = "", status = "1";
        final Map<String, String> doctor = new LinkedHashMap<>();
        final LinkedHashMap<String, LinkedHashSet<String>> groups = new LinkedHashMap<>();
        /** doctorId -> permission this user granted him ("0"/"1") */
        final Map<String, String> perms = new HashMap<>();
        /** requesterId -> request {groupName, note, permission} */
        final LinkedHashMap<String, Map<String, String>> requests = new LinkedHashMap<>();
        final List<Map<String, Object>> quick = new ArrayList<>(), unsentChats = new ArrayList<>(), recordNotes = new ArrayList<>();

        boolean doctor() {
            return "1".equals(userType);
        }

        String groupOf(String friendId) {
            for (Map.Entry<String, LinkedHashSet<String>> g : groups.entrySet()) if (g.getValue().contains(friendId)) return g.getKey();
            return null;
        }
    }

    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final String[] DOC_FIELDS = {"title", "academicDegree", "hospital", "dept", "educationBg", "academicAch", "deptSurvey"};
    private static final String[] INFO_FIELDS = {"realName", "nickName", "sex", "birthday", "province", "city", "district"};
    private static final int PAGE = 10;

    private final StubServer net;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> codes = new HashMap<>(); // mobile -> last SMS code
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Map<String, Object>> records = new ArrayList<>(), health = new ArrayList<>(), bespoke = new ArrayList<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private JsonElement update;
    private int nextUser = 10001, nextId = 1;
    private long lastChat;

    Store(StubServer net) {
        this.net = net;
    }

    // ---------------------------------------------------------------- console, sessions, files

    synchronized void command(String line) {
        if (line.equals("update none")) update = null;
        else if (line.startsWith("update ")) update = JsonParser.parseString(line.substring(7));
        else if (line.startsWith("expire ")) {
            User u = byMobile(line.substring(7).trim());
            if (u != null) sessions.replaceAll((sid, uid) -> uid.equals(u.id) ? "" : uid);
        }
    }

    synchronized boolean knowsSession(String sid) {
        return sid != null && sessions.containsKey(sid);
    }

    synchronized String newSession() {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, "");
        return sid;
    }

    synchronized byte[] file(String name) {
        return files.get(name);
    }

    synchronized User wsUser(String userId, String mobile) {
        User u = users.get(userId);
        return u != null && u.mobile.equals(mobile) ? u : null;
    }

    /** a new socket gets what waited for it: pending friend requests, unsent chats, unread record entries */
    synchronized void connected(User u) {
        if (!u.requests.isEmpty()) pushRequests(u);
        if (!u.unsentChats.isEmpty() && net.push(u, frame("chat", u.unsentChats))) u.unsentChats.clear();
        if (!u.recordNotes.isEmpty()) net.push(u, frame("record", u.recordNotes));
    }

    // ---------------------------------------------------------------- actions

    synchronized String handle(String action, Map<String, String> p, String sid, Upload file, String fileBase) {
        Object body;
        String code = "0000", msg = "成功";
        try {
            body = act(action, p, sid, file, fileBase);
        } catch (Fail f) {
            body = "";
            code = f.code;
            msg = f.getMessage();
        } catch (RuntimeException e) { // a request this stand-in does not understand: say so instead of hanging up
            StubServer.log("ERROR " + action + " " + e);
            body = "";
            code = "0001";
            msg = "服务器错误：" + e;
        }
        return gson.toJson(map("returnCode", code, "returnMsg", msg, "body", body));
    }

    private Object act(String action, Map<String, String> p, String sid, Upload file, String fileBase) {
        switch (action) {
            case "getVerificationCode.action": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(need(p, "mobile"), code);
                StubServer.log("SMS " + p.get("mobile") + " " + code);
                return new LinkedHashMap<>();
            }
            case "userRegister.action": {
                JsonObject c = content(p.get("content"), "PLACEHOLDER_SKEY", "SKEY_PLACEHOLDER");
                String mobile = str(c, "mobile");
                if (mobile.isEmpty()) throw fail("手机号不能为空");
                if (byMobile(mobile) != null) throw fail("该手机号已注册");
                checkCode(mobile, str(c, "identifyingCode"));
                User u = new User();
                u.id = String.valueOf(nextUser++);
                u.mobile = mobile;
                u.pwd = str(c, "password");
                u.realName = str(c, "realName");
                u.userType = "1".equals(str(c, "userType")) ? "1" : "0";
                u.key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                u.openId = UUID.randomUUID().toString();
                for (String f : DOC_FIELDS) if (u.doctor()) u.doctor.put(f, "");
                users.put(u.id, u);
                return info(u);
            }
            case "userLogon.action": {
                JsonObject c = content(p.get("content"), "SKEY_PLACEHOLDER");
                User u = byMobile(str(c, "mobile"));
                if (u == null) throw new Fail("9999", "该用户不存在");
                if (!u.pwd.equals(str(c, "password"))) throw fail("密码错误");
                sessions.put(sid, u.id);
                return map("key", u.key, "openId", u.openId);
            }
            case "LogonByOpenId.action": {
                User self = users.get(sessions.get(sid));
                List<String> keys = new ArrayList<>();
                if (self != null) keys.add(self.key);
                for (User u : users.values()) keys.add(u.key);
                JsonObject c = content(p.get("content"), keys.toArray(new String[0]));
                for (User u : users.values()) {
                    if (u.openId.equals(str(c, "openId"))) {
                        sessions.put(sid, u.id);
                        return info(u);
                    }
                }
                throw fail("登录失败，请重新登录");
            }
            case "getBackPassword.action": {
                User u = byMobile(need(p, "mobile"));
                if (u == null) throw new Fail("9999", "该用户不存在");
                checkCode(u.mobile, p.getOrDefault("vCode", ""));
                u.pwd = need(p, "password");
                return new LinkedHashMap<>();
            }
            case "getAppVersion.action":
                return update == null ? "" : update;
            case "querySessionStatus.action":
                return map("status", users.containsKey(sessions.get(sid)) ? "yes" : "no");
            case "logout.action":
                sessions.put(sid, "");
                return new LinkedHashMap<>();
            default:
        }
        User me = users.get(sessions.get(sid));
        if (me == null) throw new Fail("1000", "登录超时，请重新登录");
        switch (action) {
            case "getLetters.action": {
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                int n = 0;
                for (Map<String, Object> b : bespoke) {
                    if (today.equals(b.get("effectDate")) && (me.id.equals(b.get("userId")) || me.id.equals(b.get("doctorId")))) n++;
                }
                return map("content", map("remindNum", n));
            }
            case "getAllUserFriend.action": {
                List<Object> groups = new ArrayList<>();
                for (Map.Entry<String, LinkedHashSet<String>> g : me.groups.entrySet()) {
                    List<Object> members = new ArrayList<>();
                    for (String fid : g.getValue()) {
                        Map<String, Object> m = info(users.get(fid));
                        m.put("groupName", g.getKey());
                        m.put("permission", me.perms.getOrDefault(fid, "0"));
                        members.add(m);
                    }
                    groups.add(map("groupName", g.getKey(), "members", members));
                }
                return groups;
            }
            case "findUserInfoByMobile.action": {
                String key = p.getOrDefault("mobile", "").trim();
                User u = byMobile(key);
                if (u == null) u = users.get(key);
                if (u == null) throw new Fail("9999", "未有该用户！");
                Map<String, Object> m = info(u);
                m.put("isFriend", String.valueOf(me.groupOf(u.id) != null));
                return m;
            }
            case "addFriendByFriendId.action": {
                User f = user(p.get("friendId"));
                if (f == me) throw fail("不能添加自己为好友");
                if (me.groupOf(f.id) != null) throw fail("对方已经是您的好友");
                f.requests.remove(me.id);
                f.requests.put(me.id, strMap("groupName", p.getOrDefault("groupName", ""), "note", p.getOrDefault("note", ""),
                        "permission", p.getOrDefault("permission", "0")));
                pushRequests(f);
                return new LinkedHashMap<>();
            }
            case "agreedToAddFriend.action": {
                User f = user(p.get("friendId"));
                Map<String, String> req = me.requests.remove(f.id);
                if (req == null) throw fail("该好友请求已处理");
                if ("1".equals(p.get("action"))) return new LinkedHashMap<>();
                addTo(me, f, p.get("groupName"));
                addTo(f, me, req.get("groupName"));
                f.requests.remove(me.id);
                if (f.doctor()) me.perms.put(f.id, "1".equals(p.get("permission")) ? "1" : "0");
                if (me.doctor()) f.perms.put(me.id, "1".equals(req.get("permission")) ? "1" : "0");
                chat(me, f, map("newFriend", "0", "txt", "我已经同意了你的好友请求，现在可以开始聊天了"));
                return new LinkedHashMap<>();
            }
            case "delUserFriendByUserId.action": {
                User f = user(p.get("friendId"));
                for (User[] pair : new User[][]{{me, f}, {f, me}}) {
                    for (Set<String> g : pair[0].groups.values()) g.remove(pair[1].id);
                    pair[0].perms.remove(pair[1].id);
                }
                return new LinkedHashMap<>();
            }
            case "movingFriendToGroup.action": {
                User f = friend(me, p.get("friendId"));
                String group = need(p, "groupName");
                me.groups.get(me.groupOf(f.id)).remove(f.id);
                me.groups.computeIfAbsent(group, k -> new LinkedHashSet<>()).add(f.id);
                return new LinkedHashMap<>();
            }
            case "addGroup.action": {
                String group = need(p, "groupName").trim();
                if (me.groups.containsKey(group)) throw fail("该分组已存在");
                me.groups.put(group, new LinkedHashSet<>());
                return new LinkedHashMap<>();
            }
            case "delGroup.action": {
                Set<String> g = me.groups.get(need(p, "groupName"));
                if (g == null) throw fail("该分组不存在");
                if (!g.isEmpty()) throw fail("该分组下还有好友，不能删除");
                me.groups.remove(p.get("groupName"));
                return new LinkedHashMap<>();
            }
            case "sendMsg.action": {
                User f = friend(me, p.get("friendId"));
                String text = need(p, "content");
                Object content;
                try {
                    content = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    content = map("txt", text);
                }
                Map<String, Object> item = chat(me, f, content);
                return map("chatId", item.get("chatId"), "date", item.get("date"));
            }
            case "uptUserInfo.action": {
                for (String f : INFO_FIELDS) {
                    if (p.containsKey(f)) {
                        try {
                            User.class.getDeclaredField(f).set(me, p.get(f));
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                if (file != null) me.head = store(file, fileBase);
                return info(me);
            }
            case "uploadFile.action":
                if (file == null) throw fail("没有上传文件");
                return map("imgURL", store(file, fileBase));
            case "findUserRecords.action": {
                List<Object> list = new ArrayList<>();
                for (int i = records.size() - 1; i >= 0; i--) {
                    Map<String, Object> r = records.get(i);
                    if (me.id.equals(r.get(me.doctor() ? "doctorId" : "userId"))) list.add(recordInfo(r));
                }
                if (!me.doctor()) me.recordNotes.clear();
                return map("List", list);
            }
            case "saveTorecentRecordsCourse.action": {
                User patient = user(p.get("userId"));
                User doctor = p.containsKey("doctorId") ? user(p.get("doctorId")) : me;
                Map<String, Object> r = byId(records, "recordsId", p.get("recordsId"));
                if (r == null) r = pairRecord(patient.id, doctor.id);
                if (r == null) {
                    r = map("recordsId", id(), "userId", patient.id, "doctorId", doctor.id, "createDate", now(), "entries", new ArrayList<>());
                    records.add(r);
                }
                Map<String, Object> e = map("seqId", id(), "createDate", now(), "report", p.getOrDefault("report", ""),
                        "diagnosis", p.getOrDefault("diagnosis", ""), "suggestion", p.getOrDefault("suggestion", ""),
                        "photo", photos(p.get("photo")), "comment", new ArrayList<>());
                entries(r).add(e);
                User owner = users.get((String) r.get("userId"));
                owner.recordNotes.add(map("recordsId", r.get("recordsId"), "seqId", e.get("seqId"), "doctorId", r.get("doctorId"),
                        "doctorName", users.get((String) r.get("doctorId")).realName, "createDate", e.get("createDate")));
                net.push(owner, frame("record", owner.recordNotes));
                return map("recordsId", r.get("recordsId"), "seqId", e.get("seqId"));
            }
            case "loadUserRecordsDate.action": {
                String userId = p.getOrDefault("userId", me.id), doctorId = p.getOrDefault("doctorId", me.id);
                TreeSet<String> dates = new TreeSet<>();
                for (Map<String, Object> r : records) {
                    if (userId.equals(r.get("userId")) && doctorId.equals(r.get("doctorId"))) {
                        for (Map<String, Object> e : entries(r)) dates.add(((String) e.get("createDate")).substring(0, 10));
                    }
                }
                List<Object> list = new ArrayList<>();
                for (String d : dates) list.add(map("cdate", d));
                return map("List", list);
            }
            case "getUserRecordsById.action": {
                Map<String, Object> r = byId(records, "recordsId", p.get("recordsId"));
                if (r == null) throw fail("该档案不存在");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> e : entries(r)) {
                    if (((String) e.get("createDate")).startsWith(p.getOrDefault("createDate", ""))) list.add(out(e));
                }
                return map("List", list.isEmpty() ? "" : list);
            }
            case "saveCommentRecord.action":
                return comment(me, entry(p.get("seqId")), p);
            case "findUserHealthRecords.action": {
                User owner = p.containsKey("userId") ? user(p.get("userId")) : me;
                if (owner != me && !"1".equals(owner.perms.get(me.id))) throw fail("您没有查看该用户健康档案的权限");
                List<Map<String, Object>> mine = new ArrayList<>();
                for (int i = health.size() - 1; i >= 0; i--) if (owner.id.equals(health.get(i).get("userId"))) mine.add(health.get(i));
                int pageCount = Math.max(1, (mine.size() + PAGE - 1) / PAGE);
                int pageNo = Math.min(Math.max(1, num(p.get("pageNo"))), pageCount);
                List<Object> list = new ArrayList<>();
                for (int i = (pageNo - 1) * PAGE; i < Math.min(mine.size(), pageNo * PAGE); i++) list.add(out(mine.get(i)));
                return map("pageNo", String.valueOf(pageNo), "pageCount", String.valueOf(pageCount),
                        "nextPageNo", String.valueOf(Math.min(pageNo + 1, pageCount)), "List", list.isEmpty() ? "" : list);
            }
            case "saveUserHealthRecords.action": {
                Map<String, Object> h = map("seqDataId", id(), "userId", me.id, "createDate", now(),
                        "content", p.getOrDefault("content", ""), "photo", photos(p.get("photo")), "comment", new ArrayList<>());
                health.add(h);
                return out(h);
            }
            case "saveCommentHealthRecord.action": {
                Map<String, Object> h = byId(health, "seqDataId", p.get("seq_data_id"));
                if (h == null) throw fail("该记录不存在");
                return comment(me, h, p);
            }
            case "bespokeQueue.action": {
                User patient = user(p.get("userId"));
                User doctor = p.containsKey("doctorId") ? user(p.get("doctorId")) : me;
                Map<String, Object> b = map("bespokeId", id(), "userId", patient.id, "doctorId", doctor.id,
                        "effectDate", need(p, "effectDate"), "note", p.getOrDefault("note", ""), "status", "1");
                bespoke.add(b);
                return b;
            }
            case "findBespokeQueue.action": {
                boolean byDoctor = p.containsKey("doctorId");
                String who = byDoctor ? p.get("doctorId") : p.getOrDefault("userId", me.id);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> b : bespoke) {
                    if (!who.equals(b.get(byDoctor ? "doctorId" : "userId"))) continue;
                    Map<String, Object> m = new LinkedHashMap<>(b);
                    User d = users.get((String) b.get("doctorId")), u = users.get((String) b.get("userId"));
                    m.put("doctorName", d.realName);
                    m.put("userName", u.realName);
                    m.put("head", byDoctor ? u.head : d.head);
                    list.add(m);
                }
                list.sort((a, b) -> ((String) a.get("effectDate")).compareTo((String) b.get("effectDate")));
                return map("List", list);
            }
            case "getUserDataAccess.action": {
                List<Object> list = new ArrayList<>();
                for (Set<String> g : me.groups.values()) {
                    for (String fid : g) {
                        User f = users.get(fid);
                        if (f.doctor()) list.add(map("friendId", Long.parseLong(fid), "permission", me.perms.getOrDefault(fid, "0"), "realName", f.realName));
                    }
                }
                return map("List", list);
            }
            case "saveUserDataAccess.action": {
                User f = friend(me, p.get("friendId"));
                if (!f.doctor()) throw fail("只能给医生设置访问权限");
                me.perms.put(f.id, "1".equals(p.get("permission")) ? "1" : "0");
                return new LinkedHashMap<>();
            }
            case "getQuickReplyByUserId.action":
                return map("List", me.quick);
            case "saveQuickReply.action": {
                String text = p.getOrDefault("conten", "").trim();
                if (text.isEmpty()) throw fail("内容不能为空");
                Map<String, Object> q = map("quickId", id(), "conten", text);
                me.quick.add(q);
                return q;
            }
            case "delQuickReply.action":
                me.quick.removeIf(q -> q.get("quickId").equals(p.get("quickId")));
                return new LinkedHashMap<>();
            case "saveFeedback.action":
                if (p.getOrDefault("content", "").trim().isEmpty()) throw fail("内容不能为空");
                feedback.add(map("userId", me.id, "content", p.get("content"), "createDate", now()));
                return new LinkedHashMap<>();
            case "getDoctorInfoById.action": {
                String id = p.getOrDefault("doctorId", p.getOrDefault("userId", me.id));
                User d = user(id);
                if (!d.doctor()) throw fail("该用户不是医生");
                Map<String, Object> m = info(d);
                m.putAll(d.doctor);
                return m;
            }
            case "saveDoctorInfo.action": {
                if (!me.doctor()) throw fail("该用户不是医生");
                for (String f : DOC_FIELDS) if (p.containsKey(f)) me.doctor.put(f, p.get(f));
                return new LinkedHashMap<>(me.doctor);
            }
            default:
                throw fail("未知的接口：" + action);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Fail fail(String msg) {
        return new Fail("0001", msg);
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw fail("缺少参数" + name);
        return v;
    }

    private static int num(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** decrypts `content` with the first key that yields a JSON object */
    private static JsonObject content(String content, String... keys) {
        for (String key : keys) {
            String plain = content == null ? null : StubServer.decrypt(content, key);
            try {
                if (plain != null) return JsonParser.parseString(plain).getAsJsonObject();
            } catch (RuntimeException e) {
                // not this key
            }
        }
        throw fail("数据解密失败");
    }

    private void checkCode(String mobile, String code) {
        if (code.isEmpty() || !code.trim().equals(codes.get(mobile))) throw fail("验证码错误");
        codes.remove(mobile);
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    private User user(String id) {
        User u = id == null ? null : users.get(id.trim().replaceAll("\\.0$", ""));
        if (u == null) throw new Fail("9999", "未有该用户！");
        return u;
    }

    private User friend(User me, String id) {
        User f = user(id);
        if (me.groupOf(f.id) == null) throw fail("对方不是您的好友");
        return f;
    }

    private static void addTo(User owner, User friend, String group) {
        if (owner.groupOf(friend.id) != null) return;
        if (group == null || group.trim().isEmpty()) group = friend.doctor() ? "我的医生" : "我的好友";
        owner.groups.computeIfAbsent(group, k -> new LinkedHashSet<>()).add(friend.id);
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> strMap(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private String frame(String tag, Object list) {
        return gson.toJson(map("tag", tag, tag, list));
    }

    /** the user as the app's User/UserFriend beans read him */
    private static Map<String, Object> info(User u) {
        Map<String, Object> m = map("userId", u.id, "mobile", u.mobile, "realName", u.realName, "nickName", u.nickName,
                "userType", u.userType, "sex", u.sex, "birthday", u.birthday, "age", age(u.birthday),
                "province", u.province, "city", u.city, "district", u.district, "head", u.head);
        if (u.doctor()) {
            m.put("status", u.status);
            m.put("doctorInfo", new LinkedHashMap<>(u.doctor));
        }
        return m;
    }

    private static String age(String birthday) {
        try {
            Calendar b = Calendar.getInstance(), now = Calendar.getInstance();
            b.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
            int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            return String.valueOf(now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? age - 1 : age);
        } catch (Exception e) {
            return "";
        }
    }

    private void pushRequests(User u) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> r : u.requests.entrySet()) {
            Map<String, Object> m = info(users.get(r.getKey()));
            m.put("allow", r.getValue().get("note"));
            m.put("onlineStatus", "0");
            list.add(m);
        }
        net.push(u, frame("newfriend", list));
    }

    /** a chat item from `from` to `to`, pushed now or kept until `to` connects */
    private Map<String, Object> chat(User from, User to, Object content) {
        lastChat = Math.max(System.currentTimeMillis() / 1000 * 1000, lastChat + 1000); // one message a second: the app keys chats by date
        Map<String, Object> item = info(from);
        item.put("friendId", from.id);
        item.put("chatId", id());
        item.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastChat)));
        item.put("content", content);
        if (!net.push(to, frame("chat", new ArrayList<>(List.of(item))))) to.unsentChats.add(item);
        return item;
    }

    private String store(Upload file, String base) {
        String name = nextId++ + "_" + file.name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, file.data);
        return base + name;
    }

    private static List<String> photos(String json) {
        List<String> list = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return list;
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) list.add(e.getAsString());
        } catch (RuntimeException e) {
            list.add(json.trim());
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> record) {
        return (List<Map<String, Object>>) record.get("entries");
    }

    private static Map<String, Object> byId(List<Map<String, Object>> list, String key, String id) {
        for (Map<String, Object> m : list) if (m.get(key).equals(id)) return m;
        return null;
    }

    private Map<String, Object> pairRecord(String userId, String doctorId) {
        for (Map<String, Object> r : records) if (r.get("userId").equals(userId) && r.get("doctorId").equals(doctorId)) return r;
        return null;
    }

    private Map<String, Object> entry(String seqId) {
        for (Map<String, Object> r : records) {
            Map<String, Object> e = byId(entries(r), "seqId", seqId);
            if (e != null) return e;
        }
        throw fail("该记录不存在");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> comment(User me, Map<String, Object> target, Map<String, String> p) {
        Map<String, Object> c = map("commentId", id(), "userId", me.id, "createDate", now(), "content", need(p, "content"));
        ((List<Object>) target.get("comment")).add(c);
        return c;
    }

    /** an entry as the app reads it: "" in place of an empty photo or comment list */
    private static Map<String, Object> out(Map<String, Object> e) {
        Map<String, Object> m = new LinkedHashMap<>(e);
        for (String k : new String[]{"photo", "comment"}) if (((List<?>) m.get(k)).isEmpty()) m.put(k, "");
        return m;
    }

    private Map<String, Object> recordInfo(Map<String, Object> r) {
        User u = users.get((String) r.get("userId")), d = users.get((String) r.get("doctorId"));
        return map("recordsId", r.get("recordsId"), "userId", u.id, "doctorId", d.id, "userName", u.realName, "head", u.head,
                "sex", u.sex, "age", age(u.birthday), "doctorName", d.realName, "doctorHead", d.head, "createDate", r.get("createDate"));
    }
}
