/*
 * StubServer: a small in-memory stand-in for the app's account / parse / media / update server,
 * for local runs and tests. Nothing is stored on disk; every answer is computed from the in-memory
 * state and the request. It binds 127.0.0.1 only.
 *
 *   java stubs/wfdstub/StubServer.java [--port 8787] [flags]      (single-file source launch)
 *   StubServer s = StubServer.start(0, "--watch-wait-ms", "500");  (in-process, e.g. from tests)
 *
 * Protocol: every /v1 path is a POST with a JSON body and answers JSON; errors are
 * {"ok": false, "message": "..."}. Parse answers carry "status" (processing / completed / failed /
 * unknown). Verification codes ("mail"), redeem codes and other events go to the log (stdout unless
 * --quiet; always readable through log()). Media is generated from its file name
 * (/files/<platform>-<id>/<name>.png|wav|mp4, also plain GET); the update manifest is at
 * GET /version.json and the package it names at GET /wfd-<version>.apk.
 *
 * Flags: --port N (8787)  --points N (starting balance, 100)  --watch-wait-ms N (25000)
 *   --parse-delay-ms N (0; the first parse answer is always "processing", later queries resolve it
 *   once the delay has passed)  --throttle BYTES_PER_S (0 = unlimited)  --video-kib N (512)
 *   --base-url URL (host used in media links)  --maintenance TEXT  --min-version V
 *   --announcement TEXT  --redeem CODE=VALUE (repeatable)  --update-version V (9.9.9)
 *   --update-notes TEXT  --update-kib N (256)  --update-key PEM_PATH  --tamper-update (corrupts the
 *   manifest signature)  --update-oversize (package 64 KiB bigger than the manifest says)  --quiet
 */
package wfdstub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

public final class StubServer {
    public static final int PARSE_COST = 5;
    private static final Set<String> BOOL_FLAGS = Set.of("tamper-update", "update-oversize", "quiet", "help");
    private static final Pattern FILE = Pattern.compile("/files/([a-z]+-[A-Za-z0-9_-]{1,64})/([A-Za-z0-9_-]{1,40})\\.(png|wav|mp4)");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public static void main(String[] args) throws Exception {
        Map<String, String> o = flags(args, null);
        if (o.containsKey("help")) { System.out.println("flags: see the comment at the top of StubServer.java"); return; }
        StubServer s = start(Integer.parseInt(o.getOrDefault("port", "8787")), args);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the flags described above. */
    public static StubServer start(int port, String... flags) throws IOException { return new StubServer(port, flags); }

    // ---- state (guarded by this) ----
    private static final class Account {
        String email, salt, hash, banReason = ""; long created, lastLogin; int points, revision; boolean disabled;
        final List<Map<String, Object>> ledger = new ArrayList<>(), favorites = new ArrayList<>(), tickets = new ArrayList<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
    }
    /** One login: its token, the account it belongs to and what the devices list shows. */
    private static final class Device { String id, token, email, label, client; long created, lastSeen; }
    private static final class Parse { String id, url, state, message = ""; long readyAt; boolean charged; Map<String, Object> chargeRow, result; }
    private static final class Work { String platform, id, error; }
    private static final class Fail extends Exception { private static final long serialVersionUID = 1L; final int http; Fail(int http, String message) { super(message); this.http = http; } }
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, String> opt;
    private final List<String> extraRedeem = new ArrayList<>(), logLines = new ArrayList<>();
    private final String base;
    private final long watchWaitMs, parseDelayMs, throttle;
    private final int startPoints, videoKib;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> sessions = new HashMap<>();           // token -> login
    private final Map<String, String[]> codes = new HashMap<>();           // purpose|email -> {code, expiry seconds}
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Integer> redeem = new LinkedHashMap<>();
    private final Set<String> redeemed = new HashSet<>();
    private final Map<String, Parse> parses = new HashMap<>();             // email|request_id -> parse
    private final SecureRandom rnd = new SecureRandom();
    private String maintenance, minVersion, announcement;
    private int seq, redeemSeq;
    private volatile boolean stopped;

    private StubServer(int port, String[] args) throws IOException {
        opt = flags(args, extraRedeem);
        watchWaitMs = Long.parseLong(opt.getOrDefault("watch-wait-ms", "25000"));
        parseDelayMs = Long.parseLong(opt.getOrDefault("parse-delay-ms", "0"));
        throttle = Long.parseLong(opt.getOrDefault("throttle", "0"));
        startPoints = Integer.parseInt(opt.getOrDefault("points", "100"));
        videoKib = Integer.parseInt(opt.getOrDefault("video-kib", "512"));
        setConfig(opt.get("maintenance"), opt.get("min-version"), opt.get("announcement"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = opt.getOrDefault("base-url", baseUrl()).replaceAll("/+$", "");
        for (int value : new int[] {10, 50, 100}) redeem.put(newRedeemCode(), value);
        for (String spec : extraRedeem) { String[] kv = spec.split("=", 2); redeem.put(kv[0].trim().toUpperCase(Locale.ROOT), Integer.parseInt(kv[1].trim())); }
        say("stand-in server listening on " + baseUrl() + " (media links use " + base + ")");
        redeem.forEach((c, v) -> say("[redeem] code=" + c + " value=" + v));
    }

    private static Map<String, String> flags(String[] args, List<String> repeated) {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; args != null && i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            String name = args[i].substring(2), value;
            int eq = name.indexOf('=');
            if (eq >= 0) { value = name.substring(eq + 1); name = name.substring(0, eq); }
            else if (BOOL_FLAGS.contains(name)) value = "true";
            else if (i + 1 < args.length) value = args[++i];
            else throw new IllegalArgumentException("flag --" + name + " needs a value");
            if (name.equals("redeem") && repeated != null) repeated.add(value); else o.put(name, value);
        }
        return o;
    }

    // ---- public API for tests ----
    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() {
        if (stopped) return;
        stopped = true;
        synchronized (this) { notifyAll(); }
        http.stop(0);
        pool.shutdownNow();
    }
    /** The last verification code (register or reset) "mailed" to this address, or null. */
    public synchronized String lastCode(String email) { return lastCodes.get(norm(email)); }
    /** Redeem codes not used yet, in creation order; redeemValue gives what one is worth. */
    public synchronized List<String> redeemCodes() { List<String> out = new ArrayList<>(redeem.keySet()); out.removeAll(redeemed); return out; }
    public synchronized Integer redeemValue(String code) { return redeem.get(code.trim().toUpperCase(Locale.ROOT)); }
    public List<String> log() { synchronized (logLines) { return new ArrayList<>(logLines); } }
    public String logText() { return String.join("\n", log()); }
    /** Current balance, or -1 for an unknown address. */
    public synchronized int points(String email) { Account a = accounts.get(norm(email)); return a == null ? -1 : a.points; }
    public synchronized void adjustPoints(String email, int delta) { ledger(must(email), delta, "admin_adjustment", "completed", ""); }
    /** Bans the account: profile and watch then report disabled/ban_reason, other calls answer "账户已封禁". */
    public synchronized void ban(String email, String reason) { Account a = must(email); a.disabled = true; a.banReason = reason == null ? "" : reason; bump(a); say("[admin] banned " + a.email); }
    public synchronized void unban(String email) { Account a = must(email); a.disabled = false; a.banReason = ""; bump(a); }
    /** Drops every login of the account (its tokens then answer "登录已失效"). */
    public synchronized void revokeSessions(String email) { Account a = must(email); for (String id : new ArrayList<>(a.devices.keySet())) dropDevice(a, id); }
    /** Forgets stored parse results: completed answers then come without "result" (cache expired). */
    public synchronized void expireResults() { for (Parse p : parses.values()) p.result = null; }
    public synchronized void setConfig(String maintenance, String minVersion, String announcement) {
        this.maintenance = Objects.toString(maintenance, ""); this.minVersion = Objects.toString(minVersion, ""); this.announcement = Objects.toString(announcement, "");
    }
    /** The package bytes the manifest describes (without the --update-oversize extra). */
    public byte[] updatePackage() { return updateBytes(); }
    private Account must(String email) {
        Account a = accounts.get(norm(email));
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }
    private void say(String line) {
        String l = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line;
        synchronized (logLines) { logLines.add(l); }
        if (!opt.containsKey("quiet")) System.out.println(l);
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        try (ex) {
            if (path.startsWith("/v1/")) {
                if (!method.equals("POST")) { sendJson(ex, 405, obj("ok", false, "message", "请使用 POST")); return; }
                Object parsed;
                try { parsed = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); } catch (RuntimeException e) { parsed = null; }
                if (!(parsed instanceof Map)) { sendJson(ex, 400, obj("ok", false, "message", "请求格式错误")); return; }
                @SuppressWarnings("unchecked") Map<String, Object> q = (Map<String, Object>) parsed;
                if (path.equals("/v1/media")) { media(ex, q); return; }
                try {
                    String body, status;
                    synchronized (this) { // written under the lock: the rows are live state
                        Map<String, Object> answer = api(path, q);
                        status = String.valueOf(answer.getOrDefault("status", "ok"));
                        body = Json.write(answer);
                    }
                    say(path + " " + str(q, "email") + " -> " + status);
                    send(ex, 200, body);
                } catch (Fail f) {
                    say(path + " " + str(q, "email") + " -> " + f.http + " " + f.getMessage());
                    sendJson(ex, f.http, obj("ok", false, "message", f.getMessage()));
                }
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                sendJson(ex, 405, obj("ok", false, "message", "不支持的请求方法"));
            } else if (path.equals("/version.json")) {
                manifest(ex);
            } else if (path.equals("/" + updateFile())) {
                byte[] pkg = updateBytes();
                serveBytes(ex, opt.containsKey("update-oversize") ? Arrays.copyOf(pkg, pkg.length + 65536) : pkg, "application/vnd.android.package-archive");
            } else if (FILE.matcher(path).matches()) {
                serveBytes(ex, fileBytes(path), contentType(path));
            } else {
                sendJson(ex, 404, obj("ok", false, "message", "找不到该地址"));
            }
        } catch (IOException e) {
            // the client went away (pause / cancel); nothing to answer
        } catch (Exception e) {
            say("error on " + path + ": " + e);
            try { sendJson(ex, 500, obj("ok", false, "message", "服务器内部错误")); } catch (Exception ignored) { }
        }
    }

    private static void sendJson(HttpExchange ex, int code, Map<String, Object> body) throws IOException { send(ex, code, Json.write(body)); }
    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    /** Serves bytes with a strong ETag, Accept-Ranges and Range / If-Range handling; throttled if asked. */
    private void serveBytes(HttpExchange ex, byte[] bytes, String type) throws IOException {
        Headers rq = ex.getRequestHeaders(), rs = ex.getResponseHeaders();
        String etag = "\"" + hex(sha256(bytes)).substring(0, 32) + "\"";
        rs.set("ETag", etag); rs.set("Accept-Ranges", "bytes"); rs.set("Content-Type", type);
        long len = bytes.length, start = 0, end = len - 1; int code = 200;
        String range = rq.getFirst("Range"), ifRange = rq.getFirst("If-Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        // If-Range with another validator means the copy changed: the whole file is sent with 200.
        if (m.matches() && !(m.group(1) + m.group(2)).isEmpty() && (ifRange == null || ifRange.trim().equals(etag))) {
            try {
                if (m.group(1).isEmpty()) start = Math.max(0, len - Long.parseLong(m.group(2)));
                else { start = Long.parseLong(m.group(1)); if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2))); }
            } catch (NumberFormatException e) { start = len; }
            if (start >= len || start > end) { rs.set("Content-Range", "bytes */" + len); ex.sendResponseHeaders(416, -1); return; }
            code = 206;
            rs.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        long count = end - start + 1;
        if (ex.getRequestMethod().equals("HEAD")) { rs.set("Content-Length", String.valueOf(count)); ex.sendResponseHeaders(code, -1); return; }
        ex.sendResponseHeaders(code, count);
        OutputStream out = ex.getResponseBody();
        int chunk = throttle > 0 ? (int) Math.max(1, Math.min(16384, throttle / 20)) : 65536;
        long t0 = System.nanoTime(), sent = 0;
        while (sent < count && !stopped) {
            int n = (int) Math.min(chunk, count - sent);
            out.write(bytes, (int) (start + sent), n);
            sent += n;
            if (throttle > 0) {
                out.flush();
                long ahead = sent * 1000 / throttle - (System.nanoTime() - t0) / 1_000_000;
                if (ahead > 0) try { Thread.sleep(ahead); } catch (InterruptedException e) { return; }
            }
        }
    }

    private void media(HttpExchange ex, Map<String, Object> q) throws IOException {
        String path;
        try {
            synchronized (this) { auth(q, false); }
            try { path = URI.create(str(q, "url").trim()).getPath(); } catch (IllegalArgumentException e) { path = null; }
            if (path == null || !FILE.matcher(path).matches()) throw new Fail(404, "媒体地址无效或已过期，请重新解析");
        } catch (Fail f) {
            say("/v1/media " + str(q, "email") + " -> " + f.http + " " + f.getMessage());
            sendJson(ex, f.http, obj("ok", false, "message", f.getMessage()));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        say("/v1/media " + str(q, "email") + " " + path + (range == null ? "" : " " + range));
        serveBytes(ex, fileBytes(path), contentType(path));
    }

    // ---- JSON API ----
    private synchronized Map<String, Object> api(String path, Map<String, Object> q) throws Fail {
        switch (path) {
            case "/v1/send_code": return sendCode(q, "register");
            case "/v1/send_reset_code": return sendCode(q, "reset");
            case "/v1/register": return register(q);
            case "/v1/login": return login(q);
            case "/v1/session": { Device d = auth(q, false); Account a = accounts.get(d.email);
                return obj("ok", true, "email", a.email, "device_id", d.id, "points", a.points, "revision", a.revision); }
            case "/v1/logout": { Device d = auth(q, true); dropDevice(accounts.get(d.email), d.id); return obj("ok", true); }
            case "/v1/watch": return watch(q);
            case "/v1/profile": return profile(accounts.get(auth(q, true).email));
            case "/v1/change_password": return changePassword(q);
            case "/v1/reset_password": return resetPassword(q);
            case "/v1/account/delete": return deleteAccount(q);
            case "/v1/spend": return spend(q);
            case "/v1/refund": return refund(q);
            case "/v1/confirm": return confirm(q);
            case "/v1/parse": return parse(q, true);
            case "/v1/parse_status": return parse(q, false);
            case "/v1/transactions": return transactions(q);
            case "/v1/redeem": return redeemCode(q);
            case "/v1/devices": return devices(q);
            case "/v1/devices/revoke": return revoke(q, false);
            case "/v1/devices/revoke_others": return revoke(q, true);
            case "/v1/favorites/list": return favorites(q);
            case "/v1/favorites/save": return saveFavorite(q);
            case "/v1/favorites/delete": return deleteFavorites(q);
            case "/v1/feedback/create": return feedback(q);
            case "/v1/feedback/list": return feedbackList(q);
            case "/v1/config": return obj("ok", true,
                    "maintenance", obj("enabled", !maintenance.isBlank(), "message", maintenance),
                    "min_version", obj("android", minVersion),
                    "announcement", obj("enabled", !announcement.isBlank(), "text", announcement));
            default: throw new Fail(404, "找不到该接口");
        }
    }

    /** Checks email + token. The wording matters: the app returns to Login on "找不到这个账户", "登录已失效" and "封禁". */
    private Device auth(Map<String, Object> q, boolean allowBanned) throws Fail {
        Account a = accounts.get(norm(str(q, "email")));
        if (a == null) throw new Fail(404, "找不到这个账户，请重新登录");
        Device d = sessions.get(str(q, "token"));
        if (d == null || !d.email.equals(a.email)) throw new Fail(401, "登录已失效，请重新登录");
        if (a.disabled && !allowBanned) throw new Fail(403, "账户已封禁" + (a.banReason.isBlank() ? "" : "：" + a.banReason));
        d.lastSeen = now();
        return d;
    }

    private Account account(Map<String, Object> q) throws Fail { return accounts.get(auth(q, false).email); }
    private Map<String, Object> profile(Account a) {
        return obj("ok", true, "email", a.email, "created", date(a.created), "last_login", a.lastLogin == 0 ? "" : date(a.lastLogin),
                "disabled", a.disabled, "ban_reason", a.banReason, "points", a.points, "revision", a.revision);
    }

    /** Every profile change moves the revision and wakes the long-polling watch calls. */
    private void bump(Account a) { a.revision++; notifyAll(); }
    private Map<String, Object> ledger(Account a, int delta, String reason, String status, String requestId) {
        a.points += delta;
        Map<String, Object> row = obj("id", "tx-" + (++seq), "created", now(), "delta", delta, "balance", a.points,
                "reason", reason, "status", status, "request_id", requestId);
        a.ledger.add(row);
        bump(a);
        return row;
    }

    // ---- accounts ----
    private Map<String, Object> sendCode(Map<String, Object> q, String purpose) throws Fail {
        String email = norm(str(q, "email")), code = String.format("%06d", rnd.nextInt(1_000_000));
        if (!EMAIL.matcher(email).matches()) throw new Fail(400, "请输入有效邮箱");
        if (purpose.equals("register") && accounts.containsKey(email)) throw new Fail(409, "该邮箱已注册，请直接登录");
        if (purpose.equals("reset") && !accounts.containsKey(email)) throw new Fail(404, "找不到这个账户");
        codes.put(purpose + "|" + email, new String[] {code, String.valueOf(now() + 600)});
        lastCodes.put(email, code);
        say("[mail] to=" + email + " code=" + code + " (" + purpose + ")");
        return obj("ok", true, "expires_in", 600);
    }
    private void useCode(String purpose, String email, String code) throws Fail {
        String[] c = codes.get(purpose + "|" + email);
        if (c == null || Long.parseLong(c[1]) < now() || !c[0].equals(code.replaceAll("\\D", ""))) throw new Fail(400, "验证码错误或已过期");
        codes.remove(purpose + "|" + email);
    }
    private static void checkPassword(String password, String confirm) throws Fail {
        if (password.length() < 6 || password.length() > 64) throw new Fail(400, "密码长度需为 6 到 64 位");
        if (!password.equals(confirm)) throw new Fail(400, "两次输入的密码不一致");
    }
    private Map<String, Object> register(Map<String, Object> q) throws Fail {
        String email = norm(str(q, "email")), password = str(q, "password");
        if (!EMAIL.matcher(email).matches()) throw new Fail(400, "请输入有效邮箱");
        if (accounts.containsKey(email)) throw new Fail(409, "该邮箱已注册，请直接登录");
        checkPassword(password, str(q, "confirm"));
        useCode("register", email, str(q, "code"));
        Account a = new Account();
        a.email = email; a.created = now(); setPassword(a, password);
        accounts.put(email, a);
        if (startPoints != 0) ledger(a, startPoints, "registration_bonus", "completed", "");
        say("[account] registered " + email);
        return obj("ok", true, "email", email);
    }
    private void setPassword(Account a, String password) { byte[] salt = new byte[16]; rnd.nextBytes(salt); a.salt = hex(salt); a.hash = digest(a, password); }
    private static String digest(Account a, String password) { return hex(sha256((a.salt + ":" + password).getBytes(StandardCharsets.UTF_8))); }
    private static boolean passwordOk(Account a, String password) { return MessageDigest.isEqual(a.hash.getBytes(), digest(a, password).getBytes()); }
    private Map<String, Object> login(Map<String, Object> q) throws Fail {
        Account a = accounts.get(norm(str(q, "email")));
        if (a == null) throw new Fail(404, "找不到这个账户");
        if (!passwordOk(a, str(q, "password"))) throw new Fail(401, "邮箱或密码错误");
        if (a.disabled) throw new Fail(403, "账户已封禁" + (a.banReason.isBlank() ? "" : "：" + a.banReason));
        Device d = new Device();
        byte[] t = new byte[32]; rnd.nextBytes(t);
        d.id = "dev-" + (++seq); d.token = hex(t); d.email = a.email; d.created = d.lastSeen = now();
        d.label = str(q, "device_label").isBlank() ? "未知设备" : str(q, "device_label");
        d.client = str(q, "client").isBlank() ? "unknown" : str(q, "client");
        a.devices.put(d.id, d);
        sessions.put(d.token, d);
        a.lastLogin = now(); bump(a);
        Map<String, Object> out = profile(a);
        out.put("token", d.token); out.put("device_id", d.id);
        return out;
    }
    /** Long poll: answers once the revision differs from the one sent, or after --watch-wait-ms. */
    private Map<String, Object> watch(Map<String, Object> q) throws Fail {
        Account a = accounts.get(auth(q, true).email);
        long rev = num(q, "revision", -1), deadline = System.currentTimeMillis() + watchWaitMs;
        while (!stopped && a.revision == rev && accounts.get(a.email) == a && sessions.containsKey(str(q, "token"))) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) break;
            try { wait(left); } catch (InterruptedException e) { break; }
        }
        return profile(accounts.get(auth(q, true).email));
    }
    private Map<String, Object> changePassword(Map<String, Object> q) throws Fail {
        Device d = auth(q, false); Account a = accounts.get(d.email);
        if (!passwordOk(a, str(q, "old"))) throw new Fail(400, "当前密码错误");
        checkPassword(str(q, "new"), str(q, "confirm"));
        setPassword(a, str(q, "new"));
        return obj("ok", true, "revoked", dropOthers(a, d.id));
    }
    private Map<String, Object> resetPassword(Map<String, Object> q) throws Fail {
        String email = norm(str(q, "email"));
        Account a = accounts.get(email);
        if (a == null) throw new Fail(404, "找不到这个账户");
        checkPassword(str(q, "password"), str(q, "confirm"));
        useCode("reset", email, str(q, "code"));
        setPassword(a, str(q, "password"));
        return obj("ok", true, "revoked", dropOthers(a, null));
    }
    private Map<String, Object> deleteAccount(Map<String, Object> q) throws Fail {
        Account a = accounts.get(auth(q, true).email);
        if (!passwordOk(a, str(q, "password"))) throw new Fail(400, "密码错误");
        dropOthers(a, null);
        accounts.remove(a.email);
        parses.keySet().removeIf(k -> k.startsWith(a.email + "|"));
        say("[account] deleted " + a.email);
        return obj("ok", true, "deleted", true);
    }
    private void dropDevice(Account a, String id) {
        Device d = a.devices.remove(id);
        if (d != null) sessions.remove(d.token);
        notifyAll();
    }
    private int dropOthers(Account a, String keep) {
        int n = 0;
        for (String id : new ArrayList<>(a.devices.keySet())) if (!id.equals(keep)) { dropDevice(a, id); n++; }
        notifyAll();
        return n;
    }
    // ---- points ----
    private Map<String, Object> spend(Map<String, Object> q) throws Fail {
        Account a = account(q);
        int amount = (int) num(q, "amount", PARSE_COST);
        if (amount < 1 || amount > 1000) throw new Fail(400, "扣费数额无效");
        if (a.points < amount) throw new Fail(402, "积分不足，需要 " + amount + " 积分");
        ledger(a, -amount, "legacy_charge", "processing", "spend-" + (seq + 1));
        return obj("ok", true, "points", a.points);
    }
    /** Refunds the newest unconfirmed spend (at most its amount). */
    private Map<String, Object> refund(Map<String, Object> q) throws Fail {
        Account a = account(q);
        for (int i = a.ledger.size() - 1; i >= 0; i--) {
            Map<String, Object> row = a.ledger.get(i);
            if (!"legacy_charge".equals(row.get("reason")) || !"processing".equals(row.get("status"))) continue;
            int amount = (int) Math.min(num(q, "amount", PARSE_COST), -((Number) row.get("delta")).longValue());
            if (amount < 1) throw new Fail(400, "退款数额无效");
            row.put("status", "refunded");
            ledger(a, amount, "parse_refund", "completed", String.valueOf(row.get("request_id")));
            return obj("ok", true, "points", a.points, "refunded", amount);
        }
        throw new Fail(409, "没有可退回的扣费");
    }
    private Map<String, Object> confirm(Map<String, Object> q) throws Fail {
        Account a = account(q);
        int n = 0;
        for (Map<String, Object> row : a.ledger)
            if ("legacy_charge".equals(row.get("reason")) && "processing".equals(row.get("status"))) { row.put("status", "completed"); n++; }
        if (n > 0) bump(a);
        return obj("ok", true, "points", a.points, "confirmed", n);
    }
    private Map<String, Object> redeemCode(Map<String, Object> q) throws Fail {
        Account a = account(q);
        String code = str(q, "code").trim().toUpperCase(Locale.ROOT);
        Integer value = redeem.get(code);
        if (value == null) throw new Fail(404, "卡密无效");
        if (!redeemed.add(code)) throw new Fail(409, "卡密已被使用");
        ledger(a, value, "redeem_code", "completed", "redeem-" + (++redeemSeq));
        say("[redeem] " + a.email + " used " + code + " (+" + value + ")");
        return obj("ok", true, "added", value, "points", a.points);
    }
    private String newRedeemCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder("CARD-");
        for (int i = 0; i < 8; i++) { if (i == 4) b.append('-'); b.append(abc.charAt(rnd.nextInt(abc.length()))); }
        return b.toString();
    }
    /** Newest first; from/to are inclusive epoch seconds, reason and request_id exact matches. */
    private Map<String, Object> transactions(Map<String, Object> q) throws Fail {
        Account a = account(q);
        long from = num(q, "from", Long.MIN_VALUE), to = num(q, "to", Long.MAX_VALUE);
        String reason = str(q, "reason").trim(), rid = str(q, "request_id").trim();
        List<Object> match = new ArrayList<>();
        for (int i = a.ledger.size() - 1; i >= 0; i--) {
            Map<String, Object> row = a.ledger.get(i);
            long created = (Long) row.get("created");
            if (created < from || created > to || !reason.isEmpty() && !reason.equals(row.get("reason"))
                    || !rid.isEmpty() && !rid.equals(row.get("request_id"))) continue;
            match.add(row);
        }
        return page(q, match, 50, "rows", obj("points", a.points));
    }
    private static Map<String, Object> page(Map<String, Object> q, List<Object> all, int defLimit, String alias, Map<String, Object> extra) {
        int offset = (int) Math.max(0, num(q, "offset", 0)), limit = (int) Math.max(1, Math.min(100, num(q, "limit", defLimit)));
        List<Object> rows = all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
        Map<String, Object> out = obj("ok", true, "rows", rows, "total", all.size(), "offset", offset, "limit", limit);
        out.put(alias, rows);
        out.putAll(extra);
        return out;
    }

    // ---- parse ----
    /** parse and parse_status: keyed by request_id per account, charged once, same outcome every time. */
    private Map<String, Object> parse(Map<String, Object> q, boolean submit) throws Fail {
        Account a = account(q);
        String rid = str(q, "request_id").trim(), url = str(q, "url").trim();
        if (rid.isEmpty() || rid.length() > 128) throw new Fail(400, "缺少有效请求编号");
        Parse p = parses.get(a.email + "|" + rid);
        if (p == null && !submit)
            return obj("ok", false, "status", "unknown", "request_id", rid, "points", a.points, "message", "找不到这个请求，可使用原编号重新提交");
        if (p == null) {
            if (url.isEmpty()) throw new Fail(400, "缺少作品链接");
            p = new Parse(); p.id = rid; p.url = url;
            parses.put(a.email + "|" + rid, p);
            if (a.points < PARSE_COST) { p.state = "failed"; p.message = "积分不足，每次解析需要 " + PARSE_COST + " 积分"; return answer(p, a); }
            p.state = "processing"; p.charged = true; p.readyAt = System.currentTimeMillis() + parseDelayMs;
            p.chargeRow = ledger(a, -PARSE_COST, "parse_charge", "processing", rid);
            say("[parse] " + a.email + " " + rid + " " + url);
            return answer(p, a);
        }
        if (p.state.equals("processing") && System.currentTimeMillis() >= p.readyAt) {
            Work w = readLink(p.url);
            if (w.error != null) {
                p.state = "failed"; p.message = w.error + "，已退回 " + PARSE_COST + " 积分";
                p.chargeRow.put("status", "refunded");
                ledger(a, PARSE_COST, "parse_refund", "completed", p.id);
            } else {
                p.state = "completed"; p.result = result(w);
                p.chargeRow.put("status", "completed");
                bump(a);
            }
        }
        return answer(p, a);
    }

    private Map<String, Object> answer(Parse p, Account a) {
        Map<String, Object> out = obj("ok", !p.state.equals("failed"), "status", p.state, "request_id", p.id, "points", a.points);
        if (p.state.equals("processing")) out.put("message", "已受理，正在解析");
        else if (p.state.equals("failed")) { out.put("message", p.message); out.put("refunded", p.charged ? PARSE_COST : 0); }
        else { out.put("charged", PARSE_COST); if (p.result != null) out.put("result", p.result); else out.put("expired", true); }
        return out;
    }

    private static String platformOf(String host) {
        String[][] table = {{"douyin", "douyin.com", "iesdouyin.com"}, {"kuaishou", "kuaishou.com", "gifshow.com", "chenzhongtech.com", "kwai.com"},
                {"twitter", "twitter.com", "x.com", "fxtwitter.com", "vxtwitter.com", "fixupx.com"}, {"xiaohongshu", "xiaohongshu.com", "xhslink.com"},
                {"bilibili", "bilibili.com", "b23.tv"}, {"weibo", "weibo.com", "weibo.cn"}};
        for (String[] row : table) for (int i = 1; i < row.length; i++) if (host.equals(row[i]) || host.endsWith("." + row[i])) return row[0];
        return null;
    }

    /** Platform from the host, work id from the path (X: /status/<digits>; douyin also ?modal_id=). */
    private static Work readLink(String url) {
        Work w = new Work();
        URI u;
        try { u = new URI(url); } catch (Exception e) { w.error = "没有识别到有效链接"; return w; }
        String scheme = String.valueOf(u.getScheme()).toLowerCase(Locale.ROOT), host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || host.isEmpty()) { w.error = "没有识别到有效链接"; return w; }
        w.platform = platformOf(host);
        if (w.platform == null) { w.error = "暂不支持该平台的链接"; return w; }
        String path = Objects.toString(u.getPath(), "");
        Set<String> pages = Set.of("user", "users", "profile", "live", "search");
        Set<String> words = Set.of("video", "note", "photo", "short-video", "explore", "discovery", "item", "status", "share", "detail", "i", "web");
        for (String seg : path.split("/")) {
            if (pages.contains(seg.toLowerCase(Locale.ROOT))) { w.error = "不支持主页、直播或搜索页，请分享具体作品"; return w; }
            if (seg.matches("[A-Za-z0-9_-]{4,64}") && !words.contains(seg.toLowerCase(Locale.ROOT))) w.id = seg;
        }
        if (w.platform.equals("twitter")) { Matcher m = Pattern.compile("/status/(\\d+)").matcher(path); w.id = m.find() ? m.group(1) : null; }
        Matcher modal = Pattern.compile("(?:^|&)modal_id=(\\d{4,32})").matcher(Objects.toString(u.getRawQuery(), ""));
        if (w.platform.equals("douyin") && modal.find()) w.id = modal.group(1);
        if (w.id == null) w.error = "链接中没有作品编号，请分享具体作品";
        return w;
    }

    /** Deterministic from platform + id: 1-3 posts (1-4 on twitter), each a video, an image set or a video+audio pair. */
    private Map<String, Object> result(Work w) {
        byte[] h = sha256((w.platform + ":" + w.id).getBytes(StandardCharsets.UTF_8));
        String dir = base + "/files/" + w.platform + "-" + w.id + "/";
        int posts = 1 + (h[0] & 0xff) % (w.platform.equals("twitter") ? 4 : 3);
        List<Object> items = new ArrayList<>();
        for (int p = 0; p < posts; p++) {
            int kind = (h[1 + p] & 0xff) % 3;
            if (kind == 0) {
                items.add(obj("type", "video", "url", dir + p + "-0.mp4", "cover", dir + p + "-cover.png", "title", "视频 " + (p + 1)));
            } else if (kind == 1) {
                List<Object> pieces = new ArrayList<>();
                for (int i = 0, n = 1 + (h[5 + p] & 0xff) % 4; i < n; i++) pieces.add(obj("type", "image", "url", dir + p + "-" + i + ".png", "cover", "", "title", ""));
                items.add(obj("type", "image", "url", "", "cover", dir + p + "-0.png", "title", "图集 " + (p + 1), "pieces", pieces));
            } else {
                items.add(obj("type", "video", "url", "", "cover", dir + p + "-cover.png", "title", "视频与音频 " + (p + 1), "pieces", List.of(
                        obj("type", "video", "url", dir + p + "-0.mp4", "cover", dir + p + "-cover.png", "title", ""),
                        obj("type", "audio", "url", dir + p + "-1.wav", "cover", "", "title", ""))));
            }
        }
        String page = w.platform.equals("twitter") ? "https://x.com/i/status/" + w.id
                : w.platform.equals("douyin") ? "https://www.douyin.com/video/" + w.id
                : w.platform.equals("kuaishou") ? "https://www.kuaishou.com/short-video/" + w.id : "https://www." + w.platform + ".com/" + w.id;
        return obj("id", w.id, "platform", w.platform, "title", "示例作品 " + w.id,
                "author", "创作者" + (1000 + ((h[10] & 0xff) << 8 | (h[11] & 0xff)) % 9000),
                "cover", dir + "cover.png", "avatar", dir + "avatar.png", "page_url", page, "items", items);
    }

    // ---- devices, favorites, feedback ----
    private Map<String, Object> devices(Map<String, Object> q) throws Fail {
        Device me = auth(q, false);
        List<Object> rows = new ArrayList<>();
        for (Device d : accounts.get(me.email).devices.values())
            rows.add(0, obj("id", d.id, "name", d.label, "label", d.label, "model", d.label, "platform", d.client, "client", d.client,
                    "created", d.created, "last_seen", d.lastSeen, "current", d == me));
        return obj("ok", true, "rows", rows, "devices", rows, "total", rows.size(), "current_id", me.id);
    }
    private Map<String, Object> revoke(Map<String, Object> q, boolean others) throws Fail {
        Device me = auth(q, false); Account a = accounts.get(me.email);
        if (others) return obj("ok", true, "revoked", dropOthers(a, me.id), "revoked_current", false);
        String id = str(q, "device_id");
        if (!a.devices.containsKey(id)) throw new Fail(404, "找不到这个设备");
        dropDevice(a, id);
        return obj("ok", true, "revoked", 1, "revoked_current", id.equals(me.id));
    }
    private Map<String, Object> favorites(Map<String, Object> q) throws Fail {
        Account a = account(q);
        List<Object> rows = new ArrayList<>(a.favorites), tags = new ArrayList<>();
        Collections.reverse(rows);
        Map<String, Integer> counts = new TreeMap<>();
        for (Map<String, Object> f : a.favorites) for (Object t : (List<?>) f.get("tags")) counts.merge((String) t, 1, Integer::sum);
        counts.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).forEach(e -> tags.add(List.of(e.getKey(), e.getValue())));
        return obj("ok", true, "rows", rows, "tags", tags, "total", rows.size());
    }
    /** Upsert keyed by source + media_selector; fields missing from the row (e.g. a tags-only save) are kept. */
    private Map<String, Object> saveFavorite(Map<String, Object> q) throws Fail {
        Account a = account(q);
        if (!(q.get("row") instanceof Map)) throw new Fail(400, "收藏内容无效");
        @SuppressWarnings("unchecked") Map<String, Object> row = (Map<String, Object>) q.get("row");
        String source = str(row, "source").trim(), selector = str(row, "media_selector").trim();
        if (source.isEmpty() || source.length() > 2048) throw new Fail(400, "收藏缺少作品链接");
        if (!selector.isEmpty() && !selector.matches("\\d{1,4}:\\d{1,4}")) throw new Fail(400, "媒体位置无效");
        List<Object> tags = null;
        if (row.get("tags") instanceof List) {
            LinkedHashSet<Object> set = new LinkedHashSet<>();
            for (Object t : (List<?>) row.get("tags")) if (!String.valueOf(t).isBlank()) set.add(String.valueOf(t).trim());
            if (set.size() > 8 || set.stream().anyMatch(t -> ((String) t).length() > 16)) throw new Fail(400, "标签最多 8 个，每个不超过 16 字");
            tags = new ArrayList<>(set);
        }
        Map<String, Object> fav = null;
        for (Map<String, Object> f : a.favorites) if (f.get("source").equals(source) && f.get("media_selector").equals(selector)) fav = f;
        if (fav == null) {
            fav = obj("id", "fav-" + (++seq), "source", source, "media_selector", selector, "title", "", "author", "", "platform", "",
                    "kind", "favorite", "tags", new ArrayList<>(), "created", now(), "updated", now());
            a.favorites.add(fav);
        }
        for (String k : List.of("title", "author", "platform")) if (row.containsKey(k)) fav.put(k, str(row, k));
        if (row.containsKey("kind")) fav.put("kind", "watch".equals(str(row, "kind")) ? "watch" : "favorite");
        if (tags != null) fav.put("tags", tags);
        fav.put("updated", now());
        return obj("ok", true, "row", fav);
    }
    private Map<String, Object> deleteFavorites(Map<String, Object> q) throws Fail {
        Account a = account(q);
        Set<String> ids = new HashSet<>();
        if (q.get("ids") instanceof List) for (Object o : (List<?>) q.get("ids")) ids.add(String.valueOf(o));
        int before = a.favorites.size();
        a.favorites.removeIf(f -> ids.contains((String) f.get("id")));
        return obj("ok", true, "deleted", before - a.favorites.size());
    }
    /** The same client_request_id returns the ticket it created the first time. */
    private Map<String, Object> feedback(Map<String, Object> q) throws Fail {
        Account a = account(q);
        String text = str(q, "text").trim(), client = str(q, "client_request_id").trim();
        if (text.isEmpty() || text.length() > 2000) throw new Fail(400, "请填写反馈内容（不超过 2000 字）");
        if (client.isEmpty() || client.length() > 128) throw new Fail(400, "缺少提交编号");
        for (Map<String, Object> t : a.tickets) if (client.equals(t.get("client_request_id"))) return obj("ok", true, "ticket", t, "duplicate", true);
        Map<String, Object> t = obj("id", "fb-" + (++seq), "text", text, "request_id", str(q, "request_id").trim(), "client_request_id", client,
                "status", "open", "reply", "", "created", now(), "updated", now());
        a.tickets.add(t);
        say("[feedback] " + a.email + " " + t.get("id") + ": " + text);
        return obj("ok", true, "ticket", t, "duplicate", false);
    }
    private Map<String, Object> feedbackList(Map<String, Object> q) throws Fail {
        List<Object> all = new ArrayList<>(account(q).tickets);
        Collections.reverse(all);
        return page(q, all, 20, "tickets", obj());
    }

    // ---- update ----
    private String updateVersion() { return opt.getOrDefault("update-version", "9.9.9"); }
    private String updateFile() { return "wfd-" + updateVersion() + ".apk"; }
    private byte[] updateBytes() {
        byte[] b = new byte[Integer.parseInt(opt.getOrDefault("update-kib", "256")) * 1024];
        new Random(seed("update:" + updateVersion())).nextBytes(b);
        System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, b, 0, 4);
        return b;
    }
    /** {"signed": "<manifest JSON text>", "signature": "<Base64 SHA256withRSA over its UTF-8 bytes>"}. */
    private void manifest(HttpExchange ex) throws Exception {
        PrivateKey key = loadKey();
        if (key == null) { sendJson(ex, 500, obj("ok", false, "message", "找不到更新签名私钥（--update-key）")); return; }
        byte[] pkg = updateBytes();
        String signed = Json.write(obj("android", obj("version", updateVersion(), "file", updateFile(), "sha256", hex(sha256(pkg)),
                "size", pkg.length, "notes", opt.getOrDefault("update-notes", "测试更新 " + updateVersion()))));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(signed.getBytes(StandardCharsets.UTF_8));
        byte[] sig = s.sign();
        if (opt.containsKey("tamper-update")) sig[sig.length / 2] ^= 0x5a;
        sendJson(ex, 200, obj("signed", signed, "signature", Base64.getEncoder().encodeToString(sig)));
    }
    /** --update-key, else update_private_key.pem or stubs/update_private_key.pem near the source, the classes or the working dir. */
    private PrivateKey loadKey() throws Exception {
        List<Path> tries = new ArrayList<>(), roots = new ArrayList<>();
        if (opt.containsKey("update-key")) tries.add(Path.of(opt.get("update-key")));
        String src = System.getProperty("jdk.launcher.sourcefile");
        if (src != null) roots.add(Path.of(src).toAbsolutePath().getParent());
        try { roots.add(Path.of(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception ignored) { }
        roots.add(Path.of("").toAbsolutePath());
        for (Path r : roots) for (Path p = r; p != null && r.getNameCount() - p.getNameCount() < 8; p = p.getParent()) {
            tries.add(p.resolve("update_private_key.pem")); tries.add(p.resolve("stubs/update_private_key.pem"));
        }
        for (Path p : tries) {
            if (!Files.isRegularFile(p)) continue;
            String pem = Files.readString(p).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
        return null;
    }

    // ---- generated media ----
    private static String contentType(String path) { return path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/x-wav" : "video/mp4"; }
    private byte[] fileBytes(String path) {
        byte[] h = sha256(path.getBytes(StandardCharsets.UTF_8));
        if (path.endsWith(".png")) return png(64, 64, (h[0] & 0xff) << 16 | (h[1] & 0xff) << 8 | (h[2] & 0xff));
        if (path.endsWith(".wav")) return wav(220 + ((h[0] & 0xff) << 8 | (h[1] & 0xff)) % 660);
        byte[] b = new byte[videoKib * 1024 + (h[2] & 0x0f) * 1024];
        new Random(seed(path)).nextBytes(b);
        byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, b, 0, Math.min(ftyp.length, b.length));
        return b;
    }
    /** A real w x h RGB PNG of one colour. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) { z.write(0); for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); } }
            }
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t); out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
    /** One second of an 8 kHz 8-bit mono sine tone as a WAV file. */
    static byte[] wav(int hz) {
        int n = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + (int) (90 * Math.sin(2 * Math.PI * hz * i / 8000.0))));
        return b.array();
    }

    // ---- small helpers ----
    private static long now() { return System.currentTimeMillis() / 1000; }
    private static String date(long sec) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sec * 1000)); }
    private static String norm(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }
    private static long seed(String s) { return ByteBuffer.wrap(sha256(s.getBytes(StandardCharsets.UTF_8))).getLong(); }
    private static String str(Map<String, Object> q, String k) { Object v = q.get(k); return v == null ? "" : String.valueOf(v); }
    private static long num(Map<String, Object> q, String k, long def) {
        Object v = q.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return v instanceof String ? Long.parseLong(((String) v).trim()) : def; } catch (NumberFormatException e) { return def; }
    }
    /** An ordered JSON object from key, value pairs (Integers become Longs). */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] instanceof Integer ? Long.valueOf((Integer) kv[i + 1]) : kv[i + 1]);
        return m;
    }
    static byte[] sha256(byte[] b) { try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); } }
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    /** A tiny JSON reader (objects, arrays, strings, numbers as Long or Double, true/false/null) and writer. */
    public static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String s; private int i;
        private Json(String s) { this.s = s; }
        public static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value(); j.ws();
            if (j.i != j.s.length()) throw j.err();
            return v;
        }
        private RuntimeException err() { return new IllegalArgumentException("bad JSON at " + i); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw err(); }
        private Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                i++; Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}'); return m;
            }
            if (c == '[') {
                i++; List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']'); return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w.equals("true")); }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw err();
            i = m.end();
            if (m.group(2) == null && m.group(3) == null) try { return Long.parseLong(m.group()); } catch (NumberFormatException ignored) { }
            return Double.parseDouble(m.group());
        }
        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw err();
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') { i++; return b.toString(); }
                if (c < 0x20 || c == '\\' && i + 1 >= s.length()) throw err();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(++i);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, Math.min(i + 5, s.length())), 16)); i += 4; }
                else if ("\"\\/".indexOf(e) >= 0) b.append(e);
                else if ("bfnrt".indexOf(e) >= 0) b.append("\b\f\n\r\t".charAt("bfnrt".indexOf(e)));
                else throw err();
            }
            throw err();
        }
        public static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }
        private static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{'); String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) { b.append(sep); sep = ","; write(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue()); }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('['); String sep = "";
                for (Object o : (Collection<?>) v) { b.append(sep); sep = ","; write(b, o); }
                b.append(']');
            } else if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                b.append(Double.isFinite(d) ? String.valueOf(d) : "null");
            } else b.append(v); // Long, Integer, Boolean
        }
    }
}
