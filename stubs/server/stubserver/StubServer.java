/*
 * Stand-in for the app's server: HTTP actions (/app/<action>), the WebSocket /app/general.ws on the same port,
 * uploaded files (/app/files/<name>), the service agreement page and the privacy policy (/licenses/privacy_policy.html). All state lives in Store, in memory.
 * Start: java -cp <classpath> stubserver.StubServer [port]; prints "READY <port>", then "SMS <mobile> <code>" lines;
 * stdin commands: "update <json>", "update none", "expire <mobile>".
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
    private static final String AGREEMENT = "<html><head><meta charset=\"utf-8\"><title>服务协议</title></head><body>"
            + "<h3>服务协议</h3><p>使用本应用即表示您同意本服务协议。您的健康档案仅对您授权的医生可见。</p></body></html>";
    private static final String PRIVACY = "<html><head><meta charset=\"utf-8\"><title>隐私政策</title></head><body>"
            + "<h3>隐私政策</h3><p>您的资料只保存在服务器上，仅用于您与您授权的医生之间的沟通。</p></body></html>";

    final Store store = new Store(this);
    /** open WebSocket connections by userId */
    final Map<String, CopyOnWriteArrayList<Ws>> sockets = new ConcurrentHashMap<>();
    private final ServerSocket server;

    public StubServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        log("READY " + s.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF8));
        String line;
        while ((line = in.readLine()) != null) {
            s.store.command(line.trim());
        }
        Thread.currentThread().join(); // stdin closed: keep serving until killed
    }

    static void log(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String start = readLine(in);
            // The method token is never read, so GET, POST and any other method are routed the
            // same way by path alone, where an HTTP server would normally tell them apart.
            if (start == null || start.split(" ").length < 2) return;
            String target = start.split(" ")[1];
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
            }
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            Map<String, String> params = new LinkedHashMap<>();
            if (target.contains("?")) form(target.substring(target.indexOf('?') + 1), params);
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                webSocket(s, in, out, path, params, headers);
                return;
            }
            byte[] body = readBody(in, headers);
            String host = headers.getOrDefault("host", "127.0.0.1:" + port());
            if (path.startsWith("/app/files/")) {
                byte[] f = store.file(path.substring("/app/files/".length()));
                if (f == null) send(out, "404 Not Found", "text/plain", "not found".getBytes(UTF8), null);
                else send(out, "200 OK", mime(path), f, null);
            } else if (path.equals("/mumbaby/solid/service_agreement.html")) {
                send(out, "200 OK", "text/html;charset=UTF-8", AGREEMENT.getBytes(UTF8), null);
            } else if (path.equals("/licenses/privacy_policy.html")) {
                send(out, "200 OK", "text/html;charset=UTF-8", PRIVACY.getBytes(UTF8), null);
            } else if (path.startsWith("/app/") && path.endsWith(".action")) {
                Store.Upload file = null;
                String type = headers.getOrDefault("content-type", "");
                if (type.startsWith("multipart/form-data")) file = multipart(body, type, params);
                else form(new String(body, UTF8), params);
                String sid = cookie(headers.get("cookie"));
                String newSid = store.knowsSession(sid) ? null : (sid = store.newSession());
                String reply = store.handle(path.substring(5), params, sid, file, "http://" + host + "/app/files/");
                send(out, "200 OK", "application/json;charset=UTF-8", reply.getBytes(UTF8), newSid);
            } else {
                send(out, "404 Not Found", "text/plain", "not found".getBytes(UTF8), null);
            }
        } catch (Exception e) {
            // connection dropped or bad request: nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return c == -1 && b.size() == 0 ? null : b.toString(UTF8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                b.write(in.readNBytes(n));
            }
            while (!readLine(in).isEmpty()) ;
            return b.toByteArray();
        }
        String len = headers.get("content-length");
        return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len));
    }

    private static void form(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(k, UTF8), URLDecoder.decode(v, UTF8));
        }
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** plain parts go to params; the part with a filename is the upload */
    private static Store.Upload multipart(byte[] body, String type, Map<String, String> params) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Store.Upload file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, UTF8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher n = NAME.matcher(head), f = FILENAME.matcher(head);
            if (f.find()) file = new Store.Upload(f.group(1), data);
            else if (n.find()) params.put(n.group(1), new String(data, UTF8));
            pos = next;
        }
        return file;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String cookie(String header) {
        if (header != null) for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("SESSION")) return kv[1];
        }
        return null;
    }

    private static String mime(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void send(OutputStream out, String status, String type, byte[] body, String newSid) throws IOException {
        // Every response carries Connection: close and serve answers one request per socket, so
        // this stub offers no HTTP/1.1 keep-alive, even though HTTP/1.1 clients expect it by
        // default.
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + (newSid == null ? "" : "\r\nSet-Cookie: SESSION=" + newSid + "; Path=/")
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(UTF8));
        out.write(body);
        out.flush();
    }

    // ---------------------------------------------------------------- WebSocket

    /** one open socket; frames are written whole under its lock */
    static final class Ws {
        private final OutputStream out;

        Ws(OutputStream out) {
            this.out = out;
        }

        synchronized void frame(int opcode, byte[] data) {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(0x80 | opcode);
                if (data.length < 126) b.write(data.length);
                else if (data.length < 65536) b.write(new byte[]{126, (byte) (data.length >> 8), (byte) data.length});
                else {
                    b.write(127);
                    for (int i = 7; i >= 0; i--) b.write((int) ((long) data.length >> (8 * i)));
                }
                b.write(data);
                out.write(b.toByteArray());
                out.flush();
            } catch (IOException e) {
                // closed: the reader loop removes it
            }
        }
    }

    private void webSocket(Socket s, InputStream in, OutputStream out, String path, Map<String, String> params,
                           Map<String, String> headers) throws Exception {
        Store.User u = path.equals("/app/general.ws") ? store.wsUser(params.get("userId"), params.get("mobile")) : null;
        if (u == null) {
            send(out, "403 Forbidden", "text/plain", "unknown user".getBytes(UTF8), null);
            return;
        }
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF8)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(UTF8));
        out.flush();
        s.setSoTimeout(0);
        Ws ws = new Ws(out);
        sockets.computeIfAbsent(u.id, k -> new CopyOnWriteArrayList<>()).add(ws);
        store.connected(u);
        try {
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                long len = b1 & 127;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
                byte[] mask = (b1 & 128) != 0 ? in.readNBytes(4) : null;
                byte[] data = in.readNBytes((int) len);
                for (int i = 0; mask != null && i < data.length; i++) data[i] ^= mask[i % 4];
                // Unlike a full WebSocket endpoint, this loop only answers close frames (echoing
                // at most the two-byte status code) and pings (with a pong). Text, binary and
                // continuation frames from the client are read and dropped, fragments are never
                // joined, and unmasked client frames are accepted without complaint.
                int op = b0 & 15;
                if (op == 8) {
                    ws.frame(8, data.length >= 2 ? Arrays.copyOf(data, 2) : data);
                    break;
                }
                if (op == 9) ws.frame(10, data);
            }
        } finally {
            sockets.get(u.id).remove(ws);
        }
    }

    /** sends a frame to every open socket of the user, encrypted with his key; false if none is open */
    boolean push(Store.User u, String json) {
        CopyOnWriteArrayList<Ws> list = sockets.get(u.id);
        if (list == null || list.isEmpty()) return false;
        byte[] text = encrypt(json, u.key).getBytes(UTF8);
        for (Ws ws : list) ws.frame(1, text);
        return true;
    }

    // ---------------------------------------------------------------- cipher (as EDHandle)

    private static Cipher cipher(int mode, String skey) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(skey.getBytes(UTF8)), "AES"));
        return c;
    }

    static String encrypt(String text, String skey) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, skey).doFinal(text.getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** null when the text was not encrypted with this key */
    static String decrypt(String text, String skey) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, skey).doFinal(Base64.getMimeDecoder().decode(text.replace(' ', '+'))), UTF8);
        } catch (Exception e) {
            return null;
        }
    }
}
