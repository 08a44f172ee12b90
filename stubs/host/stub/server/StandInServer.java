/*
 * Stand-in for the app's web servers, NOT the real server. One small HTTPS server on port 443 of
 * 127.0.0.1 (or of the loopback address in the system property standin.ip) answers for every made-up host name the code uses (api.service.example, service.example,
 * portal.example, health-portal.example, app-server.example, heartapp.example, files.example,
 * survey-server.example, api.example) and for the www.baidu.com online probe; a hosts file and a
 * trust store given to the JVM point those names here. Written from the app's own calls: what each
 * one sends and what its caller reads back. Every answer is computed from state built by earlier
 * calls (accounts, sessions, captchas, SMS codes, records and their bytes, schedules, device codes,
 * blood readings).
 *
 * One copy per JVM: Robolectric loads test classes again in its sandbox class loader, so every
 * public method hands over to the copy of this class that the system class loader holds.
 * HTTP/1.1 is spoken directly on a TLS server socket (one request per connection), not through
 * com.sun.net.httpserver: that one sends "Set-cookie", and the app looks for "Set-Cookie" literally.
 */
package stub.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private StandInServer() {}

    private static final String COOKIE = "SESSION";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final List<String> USER_FIELDS = List.of("account", "name", "icon", "level", "sid", "comment",
            "age", "contact", "email", "emergent_name", "emergent_tel", "money", "sex");
    private static final List<String> EDITABLE = List.of("name", "comment", "age", "contact", "email",
            "emergent_name", "emergent_tel", "sex");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RND = new SecureRandom();
    private static final Object LOCK = new Object();

    // ---- state, all guarded by LOCK ----
    private static boolean started;
    private static int seq;        // ids of accounts, records, schedule items, readings
    private static long lastTick;  // last updatetime handed out, in seconds, strictly increasing
    private static final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();   // token -> account
    private static final Map<String, String> captchas = new HashMap<>();   // captcha id -> text
    private static final Map<String, String> smsSent = new HashMap<>();    // phone -> last code sent
    private static final Map<String, String> smsUnused = new HashMap<>();  // phone -> code not yet used
    private static final List<Map<String, Object>> records = new ArrayList<>();
    private static final Map<Object, byte[]> recordBytes = new HashMap<>(); // record sid -> file bytes
    private static final List<Map<String, Object>> schedules = new ArrayList<>();
    private static final List<Map<String, Object>> readings = new ArrayList<>();
    private static final Map<String, String> deviceCodes = new HashMap<>(); // bt address -> device code
    private static final Map<String, String> releases = new HashMap<>();    // client -> latest version

    // ======================= public API (tests, start command) =======================

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() {
        if (!isRoot()) { viaRoot("start"); return; }
        synchronized (LOCK) {
            if (started) return;
            try {
                listen();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server cannot start: " + e, e);
            }
            started = true;
        }
    }

    /** The SMS code last "sent" to this phone (stand-in for the SMS gateway), or null. */
    public static String smsCode(String phone) {
        if (!isRoot()) return (String) viaRoot("smsCode", phone);
        synchronized (LOCK) { return smsSent.get(phone); }
    }

    /** The text drawn in the captcha image of this id (stand-in for reading the image), or null. */
    public static String captchaText(String id) {
        if (!isRoot()) return (String) viaRoot("captchaText", id);
        synchronized (LOCK) { return captchas.get(id); }
    }

    /** Adds an account as registering would; false if it exists. */
    public static boolean addAccount(String account, String passwd, String name) {
        if (!isRoot()) return (Boolean) viaRoot("addAccount", account, passwd, name);
        synchronized (LOCK) {
            if (accounts.containsKey(account)) return false;
            accounts.put(account, newAccount(account, passwd, name, 1, 0));
            return true;
        }
    }

    /** The account's profile as the user-detail call gives it (no password), or null if none. */
    public static Map<String, Object> user(String account) {
        if (!isRoot()) return cast(viaRoot("user", account));
        synchronized (LOCK) {
            Map<String, Object> a = accounts.get(account);
            return a == null ? null : userFields(a, false);
        }
    }

    /** Changes one profile field (as the web profile pages do); false if no such account/field. */
    public static boolean updateUser(String account, String field, String value) {
        if (!isRoot()) return (Boolean) viaRoot("updateUser", account, field, value);
        synchronized (LOCK) { return setField(account, field, value); }
    }

    /** Whether the account holds a session (logged in and not closed). */
    public static boolean isLoggedIn(String account) {
        if (!isRoot()) return (Boolean) viaRoot("isLoggedIn", account);
        synchronized (LOCK) { return accounts.containsKey(account) && sessions.containsValue(account); }
    }

    /** Adds a schedule item (memo) for the account, reminder at daytickMillis; returns its uuid. */
    public static String addSchedule(String account, String remark, long daytickMillis) {
        if (!isRoot()) return (String) viaRoot("addSchedule", account, remark, daytickMillis);
        synchronized (LOCK) {
            Map<String, Object> a = accounts.get(account);
            if (a == null) throw new IllegalArgumentException("no account " + account);
            long now = System.currentTimeMillis() / 1000;
            Map<String, Object> m = map("uuid", UUID.randomUUID().toString(), "looptype", 0, "sid", ++seq, "type", 1,
                    "begindate", daytickMillis, "enddate", daytickMillis, "daytick", daytickMillis,
                    "createtime", now, "updatetime", tick(), "remark", remark, "voice", "", "user_account", account,
                    "user_name", a.get("name"), "usersid", String.valueOf(a.get("sid")), "status", 1);
            schedules.add(m);
            return (String) m.get("uuid");
        }
    }

    /** The account's uploaded ECG records (deleted ones with status 0), without their bytes. */
    public static List<Map<String, Object>> records(String account) {
        if (!isRoot()) return cast(viaRoot("records", account));
        synchronized (LOCK) { return copies(records, r -> account.equals(r.get("account"))); }
    }

    /** The stored bytes of the live record with this fileid, or null. */
    public static byte[] recordData(String fileid) {
        if (!isRoot()) return (byte[]) viaRoot("recordData", fileid);
        synchronized (LOCK) {
            Map<String, Object> r = liveRecord(null, fileid);
            return r == null ? null : recordBytes.get(r.get("sid")).clone();
        }
    }

    /** The account's uploaded blood-pressure readings. */
    public static List<Map<String, Object>> bloodReadings(String account) {
        if (!isRoot()) return cast(viaRoot("bloodReadings", account));
        synchronized (LOCK) { return copies(readings, r -> account.equals(r.get("account"))); }
    }

    /** The device code bound to this Bluetooth address, or null. */
    public static String deviceCode(String btaddress) {
        if (!isRoot()) return (String) viaRoot("deviceCode", btaddress);
        synchronized (LOCK) { return deviceCodes.get(btaddress); }
    }

    /** Publishes the latest app version for a client ("android"), as the version call answers it. */
    public static void publishVersion(String client, String version) {
        if (!isRoot()) { viaRoot("publishVersion", client, version); return; }
        synchronized (LOCK) { releases.put(client, version); }
    }

    // ======================= the API calls (index.php?...&p=json) =======================

    private static Reply api(String call, Map<String, String> in, String me) {
        switch (call) {
            case "user/index/s_login": return login(in);
            case "wechat/interfaces/getVerCode": return sendSmsCode(in);
            case "user/index/s_add": return register(in);
            case "user/index/s_reset": return resetPassword(in);
            case "app/apk/version": return version(in);
            default: break;
        }
        if (me == null) return fail("not logged in");
        String addr = str(in, "btaddress"), code = str(in, "code");
        switch (call) {
            case "user/index/s_detail":
                return ok("user detail").put("userInfo", userFields(accounts.get(me), false));
            case "home/index/s_user_close": return closeAccount(me);
            case "schedule/index/s_list": return scheduleList(me, in);
            case "file/index/s_add": return addRecord(me, in);
            case "file/index/s_list": return listRecords(me, in);
            case "file/index/s_delbyid": return deleteRecord(me, in);
            case "file/index/s_update": return updateRecord(me, in);
            case "app/blood/s_add_bydev": return addReading(me, in);
            case "home/device/s_deviceinfo":
                if (!deviceCodes.containsKey(addr)) return fail("no device code for " + addr);
                return ok("device code found").put("code", deviceCodes.get(addr)).put("btaddress", addr);
            case "home/device/s_codeaddress":
                if (code.isEmpty() || addr.isEmpty()) return fail("device code and address needed");
                deviceCodes.put(addr, code);
                return ok("device code " + code + " saved for " + addr);
            case "home/device/s_del":
                if (!code.equals(deviceCodes.get(addr))) return fail("device code " + code + " is not bound to " + addr);
                deviceCodes.remove(addr);
                return ok("device code " + code + " deleted");
            default:
                return fail("unknown call " + call);
        }
    }

    private static Reply login(Map<String, String> in) {
        String account = str(in, "account");
        Map<String, Object> a = accounts.get(account);
        if (a == null || !a.get("passwd").equals(str(in, "passwd"))) return fail("wrong account or password");
        String token = UUID.randomUUID().toString().replace("-", "");  // random (SecureRandom) UUID
        sessions.put(token, account);
        Reply r = ok("welcome " + a.get("name")).put("user", userFields(a, true));
        r.cookie = COOKIE + "=" + token + "; path=/";
        return r;
    }

    private static Reply sendSmsCode(Map<String, String> in) {
        String expected = captchas.remove(str(in, "captchaId"));  // a captcha serves one try
        if (expected == null) return fail("captcha expired, load a new one");
        if (!expected.equalsIgnoreCase(str(in, "captcha"))) return fail("wrong captcha");
        String phone = str(in, "phone");
        if (phone.isEmpty()) return fail("phone number missing");
        String code = String.format("%06d", RND.nextInt(1_000_000));
        smsSent.put(phone, code);
        smsUnused.put(phone, code);
        return ok("SMS code sent to " + phone);
    }

    private static Reply register(Map<String, String> in) {
        String account = str(in, "account");
        if (account.isEmpty() || str(in, "passwd").isEmpty()) return fail("phone number and password needed");
        if (accounts.containsKey(account)) return fail("account " + account + " already exists");
        if (!useSmsCode(account, str(in, "verifycode"))) return fail("wrong SMS code");
        accounts.put(account, newAccount(account, str(in, "passwd"), str(in, "name"),
                (int) num(in, "type"), (int) num(in, "sex")));
        return ok("account " + account + " registered");
    }

    private static Reply resetPassword(Map<String, String> in) {
        String account = str(in, "account");
        if (!accounts.containsKey(account)) return fail("no account " + account);
        if (str(in, "passwd").isEmpty()) return fail("password needed");
        if (!useSmsCode(account, str(in, "verifycode"))) return fail("wrong SMS code");
        accounts.get(account).put("passwd", str(in, "passwd"));
        return ok("password of " + account + " changed");
    }

    /** Closing an account drops it, its sessions and all its data; it can no longer log in. */
    private static Reply closeAccount(String me) {
        accounts.remove(me);
        sessions.values().removeIf(me::equals);
        records.stream().filter(r -> me.equals(r.get("account"))).forEach(r -> recordBytes.remove(r.get("sid")));
        records.removeIf(r -> me.equals(r.get("account")));
        schedules.removeIf(m -> me.equals(m.get("user_account")));
        readings.removeIf(b -> me.equals(b.get("account")));
        return ok("account " + me + " closed").put("result", 0);
    }

    private static Reply version(Map<String, String> in) {
        String client = str(in, "client");
        String v = releases.get(client);
        if (v == null) return fail("no release published for client " + client);
        return ok("latest version of " + client).put("version", v).put("url",
                "https://files.example/sysex/index.php?m=app&c=apk&a=download&client=" + enc(client) + "&version=" + enc(v));
    }

    private static Reply scheduleList(String me, Map<String, String> in) {
        long since = num(in, "updatetime");
        long size = num(in, "pagesize") > 0 ? num(in, "pagesize") : Long.MAX_VALUE;
        List<Map<String, Object>> items = copies(schedules,
                m -> me.equals(m.get("user_account")) && (long) m.get("updatetime") > since);
        items.sort(Comparator.comparingLong(m -> (long) m.get("updatetime")));
        return ok(items.size() + " schedule items")
                .put("items", items.stream().limit(size).collect(Collectors.toList()));
    }

    private static Reply addRecord(String me, Map<String, String> in) {
        String fileid = str(in, "fileid");
        if (fileid.isEmpty()) return fail("fileid missing");
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(str(in, "filedata"));
        } catch (IllegalArgumentException e) {
            return fail("filedata is not Base64");
        }
        if (data.length == 0) return fail("filedata empty");
        Map<String, Object> r = liveRecord(me, fileid);  // the same record sent again keeps its sid
        if (r == null) {
            r = map("sid", ++seq, "account", me, "fileid", fileid, "recordinfo", "", "recordresult", "");
            records.add(r);
        }
        for (String k : List.of("title", "batid", "btaddress", "devicecode", "temperature", "comment")) {
            if (in.containsKey(k) || !r.containsKey(k)) r.put(k, str(in, k));  // a resend may carry fewer fields
        }
        r.putAll(map("begintick", num(in, "begintick"), "endtick", num(in, "endtick"), "size", data.length,
                "status", 1, "sync", 1, "updatetime", tick()));
        recordBytes.put(r.get("sid"), data);
        return ok("record " + fileid + " stored").put("sid", r.get("sid")).put("fileid", fileid);
    }

    private static Reply listRecords(String me, Map<String, String> in) {
        long since = num(in, "updatetime");
        long size = num(in, "pagesize") > 0 ? num(in, "pagesize") : 100;
        List<Map<String, Object>> items = copies(records,
                r -> me.equals(r.get("account")) && (long) r.get("updatetime") > since);
        items.sort(Comparator.comparingLong(r -> (long) r.get("updatetime")));
        if ("desc".equals(str(in, "desc"))) Collections.reverse(items);
        return ok(items.size() + " records").put("total", items.size()).put("items",
                items.stream().skip(num(in, "page") * size).limit(size).collect(Collectors.toList()));
    }

    private static Reply deleteRecord(String me, Map<String, String> in) {
        Map<String, Object> r = liveRecord(me, str(in, "fileid"));
        if (r == null) return fail("no record " + str(in, "fileid"));
        r.put("status", 0);  // kept so that s_list tells other copies of the app to drop it
        r.put("updatetime", tick());
        recordBytes.remove(r.get("sid"));
        return ok("record " + r.get("fileid") + " deleted");
    }

    private static Reply updateRecord(String me, Map<String, String> in) {
        Map<String, Object> r = liveRecord(me, str(in, "fileid"));
        if (r == null) return fail("no record " + str(in, "fileid"));
        for (String k : List.of("title", "comment", "recordinfo", "recordresult")) {
            if (in.containsKey(k)) r.put(k, str(in, k));
        }
        r.put("updatetime", tick());
        return ok("record " + r.get("fileid") + " updated").put("sid", r.get("sid"));
    }

    private static Reply addReading(String me, Map<String, String> in) {
        long high = num(in, "highval"), low = num(in, "lowhval"), rate = num(in, "rateval");
        if (high <= 0 || low <= 0 || low >= high) return fail("not a valid blood-pressure reading");
        Map<String, Object> b = map("sid", ++seq, "account", me, "begintick", num(in, "begintick"), "highval", high,
                "lowhval", low, "rateval", rate, "createtime", System.currentTimeMillis() / 1000);
        readings.add(b);
        return ok("reading " + high + "/" + low + " stored").put("sid", b.get("sid"));
    }

    // ======================= pages, files, images =======================

    /** Any page that is not an API call: a plain HTML page naming it; POST on m=app&c=my saves profile fields. */
    private static Reply page(String method, String host, String target, Map<String, String> q, byte[] body, String me) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(target)).append("</title></head><body><h1>").append(esc(host + target)).append("</h1>");
        if (me != null) {
            if ("POST".equals(method) && "app".equals(q.get("m")) && "my".equals(q.get("c"))) {
                params(body).forEach((k, v) -> setField(me, k, v));
                b.append("<p>saved</p>");
            }
            b.append("<p>signed in as ").append(esc(accounts.get(me).get("name") + " (" + me + ")")).append("</p>");
        }
        return text(200, "text/html; charset=utf-8", b.append("</body></html>").toString());
    }

    private static Reply download(Map<String, String> q) {
        Map<String, Object> r = q.containsKey("fileid") ? liveRecord(null, q.get("fileid"))
                : records.stream().filter(x -> String.valueOf(x.get("sid")).equals(q.get("sid"))
                        && (int) x.get("status") == 1).findFirst().orElse(null);
        if (r == null) return text(404, "text/plain", "no such record");
        return new Reply(200, "application/octet-stream", recordBytes.get(r.get("sid")));
    }

    private static Reply captcha(String id) {
        if (id == null || id.isEmpty()) return text(400, "text/plain", "id missing");
        String alphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) text.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        captchas.put(id, text.toString());
        return new Reply(200, "image/png", png(text.toString(), 120, 44));
    }

    private static byte[] png(String text, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF4F1E8));
        g.fillRect(0, 0, w, h);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h * 2 / 3));
        int step = w / (text.length() + 1);
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(RND.nextInt(110), RND.nextInt(110), RND.nextInt(110)));
            int dy = RND.nextInt(h / 6) - h / 12;
            g.drawString(text.substring(i, i + 1), step / 2 + i * step, h * 3 / 4 + dy);
        }
        for (int i = 0; i < 5; i++) {
            g.setColor(new Color(150 + RND.nextInt(90), 150 + RND.nextInt(90), 150 + RND.nextInt(90)));
            g.drawLine(RND.nextInt(w), RND.nextInt(h), RND.nextInt(w), RND.nextInt(h));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ======================= HTTP over TLS =======================

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;                                      // null: the JSON below
        final Map<String, Object> json = new LinkedHashMap<>();
        String cookie;                                          // Set-Cookie value, on login

        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }

        Reply put(String key, Object value) { json.put(key, value); return this; }
    }

    private static Reply ok(String message) { return json("1", message); }

    private static Reply fail(String message) { return json("0", message); }

    private static Reply json(String status, String message) {
        return new Reply(200, "application/json; charset=utf-8", null).put("status", status).put("message", message);
    }

    private static Reply text(int code, String type, String body) { return new Reply(code, type, body.getBytes(UTF_8)); }

    private static void listen() throws Exception {
        System.setProperty("java.awt.headless", "true");
        String path = System.getProperty("test.tls.keystore");
        if (path == null) throw new IllegalStateException("system property test.tls.keystore not set");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");  // default provider; forcing SunJSSE breaks under Conscrypt
        ctx.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ctx.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName(System.getProperty("standin.ip", "127.0.0.1")));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        });
    }

    /** One request per connection (answers carry Connection: close). */
    private static void serve(Socket socket) {
        // Only one request is read per connection and the socket is then closed. This happens even
        // when the client asks to keep the connection open, although HTTP/1.1 makes connections
        // persistent by default.
        try (Socket s = socket) {
            s.setSoTimeout(20_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            String[] rl = requestLine == null ? new String[0] : requestLine.split(" ");
            if (rl.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) {
                int i = l.indexOf(':');
                if (i > 0) headers.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
            }
            byte[] body = readBody(in, headers);
            Reply r;
            try {
                r = handle(rl[0], headers.getOrDefault("host", ""), rl[1], headers, body);
            } catch (RuntimeException e) {
                r = text(500, "text/plain", e.toString());
            }
            byte[] out = r.body != null ? r.body : GSON.toJson(r.json).getBytes(UTF_8);
            // Every status other than 200 and 404 goes out with the reason phrase "Error", unlike
            // the standard HTTP phrases such as "Bad Request" for 400 or "Internal Server Error"
            // for 500; clients that read only the number see no difference.
            String head = "HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : r.code == 404 ? " Not Found" : " Error") + "\r\n"
                    + "Content-Type: " + r.type + "\r\nContent-Length: " + out.length + "\r\n"
                    + (r.cookie == null ? "" : "Set-Cookie: " + r.cookie + "\r\n")  // spelled so, the app matches it
                    + "Connection: close\r\n\r\n";
            OutputStream os = s.getOutputStream();
            os.write(head.getBytes(ISO_8859_1));
            if (!"HEAD".equals(rl[0])) os.write(out);
            os.flush();
        } catch (IOException e) {
            // the client went away or the handshake failed; nothing to answer
        }
    }

    private static Reply handle(String method, String host, String target, Map<String, String> headers, byte[] body) {
        host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        // Every path and query on this host gets the same tiny fixed page with status 200, unlike
        // the real site, which serves its own content.
        if (host.equals("www.baidu.com")) return text(200, "text/html", "<html><body>online</body></html>");  // online probe
        int qi = target.indexOf('?');
        String path = qi < 0 ? target : target.substring(0, qi);
        Map<String, String> q = form(qi < 0 ? "" : target.substring(qi + 1));
        synchronized (LOCK) {
            String me = sessionAccount(headers.get("cookie"));
            if (path.equals("/sysex2/captcha")) return captcha(q.get("id"));
            String call = q.get("m") + "/" + q.get("c") + "/" + q.get("a");
            if (call.equals("file/index/s_file")) return download(q);
            if (!"json".equals(q.get("p"))) return page(method, host, target, q, body, me);
            Map<String, String> in = new HashMap<>(q);
            in.putAll(params(body));
            return api(call, in, me);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString(ISO_8859_1).replaceFirst("\r$", "");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                b.write(in.readNBytes(n));
            }
            for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) { /* trailers */ }
            return b.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    // ======================= small helpers =======================

    /** Body fields: a JSON object (as the app sends) or form-encoded; values as strings. */
    private static Map<String, String> params(byte[] body) {
        String s = new String(body, UTF_8).trim();
        if (!s.startsWith("{")) return form(s);
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(s).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (!v.isJsonNull()) m.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return m;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    private static String sessionAccount(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String c : cookieHeader.split(";")) {
            c = c.trim();
            if (c.startsWith(COOKIE + "=")) {
                String account = sessions.get(c.substring(COOKIE.length() + 1));
                if (account != null && accounts.containsKey(account)) return account;
            }
        }
        return null;
    }

    private static Map<String, Object> newAccount(String account, String passwd, String name, int type, int sex) {
        return map("account", account, "passwd", passwd, "type", type, "name", name == null || name.isEmpty() ? account : name,
                "icon", "", "level", 1, "sid", ++seq,
                "comment", "", "age", 0, "contact", account, "email", "", "emergent_name", "", "emergent_tel", "",
                "money", 0, "sex", sex);
    }

    /** The user fields the app reads: all strings in the login answer, numbers kept in the detail answer. */
    private static Map<String, Object> userFields(Map<String, Object> a, boolean asStrings) {
        Map<String, Object> u = new LinkedHashMap<>();
        for (String k : USER_FIELDS) u.put(k, asStrings ? String.valueOf(a.get(k)) : a.get(k));
        return u;
    }

    private static boolean setField(String account, String field, String value) {
        Map<String, Object> a = accounts.get(account);
        if (a == null || !EDITABLE.contains(field) || value == null) return false;
        a.put(field, field.equals("age") || field.equals("sex") ? (Object) (int) toNum(value) : value);
        return true;
    }

    private static boolean useSmsCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(smsUnused.get(phone))) return false;
        smsUnused.remove(phone);
        return true;
    }

    /** The live (status 1) record with this fileid, of this account (any account if null). */
    private static Map<String, Object> liveRecord(String account, String fileid) {
        for (Map<String, Object> r : records) {
            if (r.get("fileid").equals(fileid) && (int) r.get("status") == 1
                    && (account == null || account.equals(r.get("account")))) return r;
        }
        return null;
    }

    private static List<Map<String, Object>> copies(List<Map<String, Object>> list,
                                                    Predicate<Map<String, Object>> keep) {
        return list.stream().filter(keep).map(LinkedHashMap::new).collect(Collectors.toList());
    }

    /** Next updatetime in seconds: now, but always later than the one before (so "newer than" never misses one). */
    private static long tick() {
        lastTick = Math.max(System.currentTimeMillis() / 1000, lastTick + 1);
        return lastTick;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String str(Map<String, String> in, String key) {
        String v = in.get(key);
        return v == null ? "" : v.trim();
    }

    private static long num(Map<String, String> in, String key) { return toNum(str(in, key)); }

    private static long toNum(String s) {
        try {
            return (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ======================= one copy per JVM =======================

    private static Class<?> rootClass() {
        try {
            return Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StandInServer.class;  // not on the system class path: this copy is the only one
        }
    }

    private static boolean isRoot() { return rootClass() == StandInServer.class; }

    private static Object viaRoot(String name, Object... args) {
        for (Method m : rootClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("stand-in server: " + name, e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalStateException("stand-in server: no method " + name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) { return (T) o; }
}
