/*
 * Stand-in for the app's backend and questionnaire service, for tests and the start example:
 * an in-process HTTP server (JDK HttpServer, org.json) answering every action of the app's
 * HttpConnection under /jdw/<group>/<name>.action, the questionnaire under /api/v1/question.ashx
 * (see Questionnaire) and the update download under /download/. State lives in memory and is
 * computed from what the app sends: accounts, captchas (printed to System.out as the SMS),
 * cookie sessions (JSESSIONID), loan orders, reminds and call-back requests.
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    /** The version sys/checkUpdate offers; its apk is served at /download/youmi-<version>.apk. */
    public static final String LATEST_VERSION = "1.1";
    private static final String APK_NAME = "youmi-" + LATEST_VERSION + ".apk";
    private static final String COOKIE = "JSESSIONID";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Set<String> NEEDS_LOGIN = Set.of("custom/getUserInfo", "custom/modifyUserInfo",
            "custom/modifyPassword", "ord/getMainOrders", "ord/getOrders", "ord/getOrderInfo",
            "ord/submitCreditReport", "ord/comment", "custom/getReminds", "custom/createRemind",
            "custom/updateRemind", "custom/deleteRemind");

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService pool;
    private final byte[] apk = buildApk();
    private final Questionnaire questionnaire = new Questionnaire();

    private final Map<String, String> captchas = new HashMap<>();               // phone -> last code
    private final Map<String, JSONObject> accounts = new HashMap<>();           // phone -> account
    private final Map<String, String> sessions = new HashMap<>();               // session id -> phone
    private final Map<String, List<JSONObject>> mainOrders = new HashMap<>();   // phone -> oldest first
    private final Map<Long, JSONObject> mainById = new HashMap<>();
    private final Map<Long, JSONObject> subById = new HashMap<>();
    private final Map<Long, String> owners = new HashMap<>();                   // main or sub id -> phone
    private final Map<Long, List<byte[]>> creditImages = new HashMap<>();       // main id -> images
    private final Map<String, List<JSONObject>> reminds = new HashMap<>();      // phone -> reminds
    private final JSONArray callbacks = new JSONArray();
    private long nextMainId = 10001;
    private long nextRemindId = 1;

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        // HttpServer's dispatcher thread inherits daemon status from the thread that starts it,
        // so starting it from a daemon thread keeps a forgotten server from holding the JVM open.
        Thread starter = new Thread(server.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        return server;
    }

    /** "127.0.0.1:<port>": the app's serverAddress. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- read-only views for tests (copies) ----

    /** The last code issued to that phone (the SMS stand-in), or null. */
    public String captchaOf(String phone) {
        synchronized (lock) { return captchas.get(phone); }
    }

    /** {phoneNumber, name, password (as sent, "" when none yet), createTime} or null. */
    public JSONObject account(String phone) {
        synchronized (lock) { return copy(accounts.get(phone)); }
    }

    /** The phone's main orders, newest first, each with its sub-orders under "orders". */
    public JSONArray mainOrders(String phone) {
        synchronized (lock) { return copy(newestFirst(phone)); }
    }

    public JSONArray reminds(String phone) {
        synchronized (lock) { return copy(new JSONArray(reminds.getOrDefault(phone, List.of()))); }
    }

    /** The evaluateFailed requests: {phoneNumber, token, time}. */
    public JSONArray callbacks() {
        synchronized (lock) { return copy(callbacks); }
    }

    /** The answers kept for an evaluation token, {"QID": CID or typed text}, or null. */
    public JSONObject answers(String token) {
        synchronized (lock) {
            try {
                return questionnaire.answers(token);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The decoded credit-report images submitted for a main order, in order. */
    public List<byte[]> creditImages(long orderMainId) {
        synchronized (lock) {
            List<byte[]> out = new ArrayList<>();
            for (byte[] b : creditImages.getOrDefault(orderMainId, List.of())) out.add(b.clone());
            return out;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String path = ex.getRequestURI().getPath();
            int status = 200;
            String type = "application/json;charset=UTF-8";
            byte[] out;
            synchronized (lock) {
                if (path.startsWith("/jdw/") && path.endsWith(".action")) {
                    String reply = action(ex, path.substring(5, path.length() - 7), body);
                    if (reply == null) {
                        status = 404;
                        reply = fail("接口不存在");
                    }
                    out = reply.getBytes(UTF_8);
                } else if (path.equals("/api/v1/question.ashx")) {
                    out = question(ex.getRequestURI().getRawQuery(), body).getBytes(UTF_8);
                } else if (path.equals("/download/" + APK_NAME)) {
                    out = apk;
                    type = "application/vnd.android.package-archive";
                } else {
                    status = 404;
                    out = fail("接口不存在").getBytes(UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private String question(String rawQuery, String body) {
        Map<String, String> q = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        try {
            switch (q.getOrDefault("act", "")) {
                case "new": return questionnaire.start(q.get("token"), Integer.parseInt(q.getOrDefault("type", "").trim()));
                case "submit": return questionnaire.submit(new JSONObject(body));
                default: return "";
            }
        } catch (NumberFormatException | JSONException e) {
            return "";   // malformed: the app shows its error dialog for an empty reply
        }
    }

    /** The reply to /jdw/<name>.action, or null for an unknown action. */
    private String action(HttpExchange ex, String name, String body) throws JSONException {
        JSONObject in;
        try {
            in = body.isBlank() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            return fail("请求格式错误");
        }
        String sid = sessionId(ex);
        String user = sid == null ? null : sessions.get(sid);
        if (NEEDS_LOGIN.contains(name) && user == null) return reply(-1, "请先登录");
        String phone = in.optString("phoneNumber").trim();
        String now = LocalDateTime.now().format(TIME);

        switch (name) {
            case "sys/getCaptcha": {
                if (!validPhone(phone)) return fail("手机号格式错误");
                String code = String.format("%06d", random.nextInt(1_000_000));
                captchas.put(phone, code);
                System.out.println("[短信] " + phone + " 验证码 " + code);
                return ok();
            }
            case "sys/validateCaptcha":
                return captchaMatches(phone, in) ? ok() : fail("验证码错误");
            case "custom/regist": {
                if (!validPhone(phone)) return fail("手机号格式错误");
                if (!captchaMatches(phone, in)) return fail("验证码错误");
                JSONObject acc = accounts.get(phone);
                if (acc != null && !acc.optString("password").isEmpty()) return fail("该手机号已注册");
                String password = in.optString("password");
                if (password.isEmpty()) return fail("密码不能为空");
                if (acc == null) accounts.put(phone, acc = newAccount(phone, "", now));
                if (!in.optString("name").isBlank()) acc.put("name", in.optString("name").trim());
                acc.put("password", password);
                return loggedIn(ex, sid, acc);
            }
            case "custom/login": {
                JSONObject acc = accounts.get(phone);
                String password = in.optString("password");
                if (acc == null || password.isEmpty() || !password.equals(acc.optString("password"))) {
                    return fail("手机号或密码错误");
                }
                return loggedIn(ex, sid, acc);
            }
            case "custom/logout":
                if (sid != null) sessions.remove(sid);
                ex.getResponseHeaders().add("Set-Cookie",
                        COOKIE + "=deleted; Path=/; Max-Age=0; Expires=Thu, 01-Jan-1970 00:00:10 GMT");
                return ok();
            case "custom/resetPassword": {
                if (!captchaMatches(phone, in)) return fail("验证码错误");
                JSONObject acc = accounts.get(phone);
                if (acc == null) return fail("该手机号未注册");
                if (in.optString("password").isEmpty()) return fail("密码不能为空");
                acc.put("password", in.optString("password"));
                return ok("msg", "密码已重置");
            }
            case "custom/modifyPassword": {
                JSONObject acc = accounts.get(user);
                if (!in.optString("oldPassword").equals(acc.optString("password"))) return fail("原密码错误");
                if (in.optString("password").isEmpty()) return fail("新密码不能为空");
                acc.put("password", in.optString("password"));
                return ok("msg", "密码修改成功");
            }
            case "custom/getUserInfo": {
                JSONObject acc = accounts.get(user);
                return ok("name", acc.optString("name"), "phoneNumber", user);
            }
            case "custom/modifyUserInfo": {
                String newName = in.optString("name").trim();
                if (newName.isEmpty()) return fail("姓名不能为空");
                accounts.get(user).put("name", newName);
                return ok("name", newName);
            }
            case "sys/generateToken": {
                String token = newToken();
                questionnaire.issue(token);
                return ok("token", token);
            }
            case "sys/checkUpdate":
                if (compareVersions(LATEST_VERSION, in.optString("version", "0")) <= 0) return fail("已是最新版本");
                return ok("version", LATEST_VERSION, "url", "http://" + address() + "/download/" + APK_NAME,
                        "size", (long) apk.length);
            case "ord/applyLoan":
                return applyLoan(ex, sid, user, phone, in, now);
            case "ord/evaluateFailed":
                if (!validPhone(phone)) return fail("手机号格式错误");
                callbacks.put(j("phoneNumber", phone, "token", in.optString("token"), "time", now));
                return ok("msg", "提交成功，我们会尽快与您联系");
            case "ord/getMainOrders": {
                int page = Math.max(0, in.optInt("page", 0));
                int size = in.optInt("pageSize", 20) > 0 ? in.optInt("pageSize", 20) : 20;
                JSONArray all = newestFirst(user), paged = new JSONArray();
                for (int i = page * size; i < all.length() && i < (page + 1) * size; i++) paged.put(all.get(i));
                return ok("orders", paged);
            }
            case "ord/getOrders": {
                JSONObject main = owned(mainById, in.optLong("mainOrderId"), user);
                return main == null ? fail("订单不存在") : ok("orders", main.getJSONArray("orders"));
            }
            case "ord/getOrderInfo": {
                JSONObject sub = owned(subById, in.optLong("orderNumber"), user);
                return sub == null ? fail("订单不存在") : ok("orderInfo", sub);
            }
            case "ord/submitCreditReport":
                return submitCreditReport(in, user, now);
            case "ord/comment": {
                JSONObject sub = owned(subById, in.optLong("orderNumber"), user);
                if (sub == null) return fail("订单不存在");
                int score = in.optInt("score", 0);
                if (score < 1 || score > 5) return fail("请选择1-5分的评分");
                if (!sub.has("score")) sub.getJSONArray("loanProgress").put(j("name", "已评价", "time", now));
                sub.put("score", score).put("comment", in.optString("comment"));
                return ok("msg", "评价成功");
            }
            case "custom/getReminds":
                return ok("reminds", new JSONArray(reminds.getOrDefault(user, List.of())));
            case "custom/createRemind": {
                if (in.optString("name").isBlank()) return fail("请填写提醒名称");
                JSONObject remind = j("id", nextRemindId++, "createTime", now);
                reminds.computeIfAbsent(user, k -> new ArrayList<>()).add(fillRemind(remind, in));
                return ok("id", remind.getLong("id"));
            }
            case "custom/updateRemind":
            case "custom/deleteRemind": {
                List<JSONObject> list = reminds.getOrDefault(user, new ArrayList<>());
                JSONObject remind = null;
                for (JSONObject r : list) if (r.getLong("id") == in.optLong("id", -1)) remind = r;
                if (remind == null) return fail("提醒不存在");
                if (name.equals("custom/deleteRemind")) {
                    list.remove(remind);
                } else {
                    if (in.optString("name").isBlank()) return fail("请填写提醒名称");
                    fillRemind(remind, in);
                }
                return ok();
            }
            default:
                return null;
        }
    }

    /**
     * Records a main order (for the session user, else for the sent phone) with one sub-order per
     * product of the sent solution. A captcha matching the sent phone's code also logs that phone
     * in (creating a password-less account if needed) and adds "token".
     */
    private String applyLoan(HttpExchange ex, String sid, String user, String phone, JSONObject in, String now)
            throws JSONException {
        String owner = user != null ? user : phone;
        if (!validPhone(owner)) return fail("手机号格式错误");
        JSONObject solution = in.optJSONObject("solution");
        JSONArray products = solution == null ? null : solution.optJSONArray("Products");
        if (products == null) products = new JSONArray();
        if (products.length() > 99) return fail("方案中的产品过多");
        String token = null;
        if (validPhone(phone) && captchaMatches(phone, in)) {
            JSONObject acc = accounts.get(phone);
            if (acc == null) accounts.put(phone, acc = newAccount(phone, in.optString("name"), now));
            token = new JSONObject(loggedIn(ex, sid, acc)).getString("token");
        }
        long id = nextMainId++;
        JSONArray subs = new JSONArray();
        int months = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            if (p == null) continue;
            String duration = p.optString("PayDuration");
            String digits = duration.replaceAll("\\D.*$", "").replaceAll("\\D", "");
            if (!digits.isEmpty() && digits.length() < 6) months = Math.max(months, Integer.parseInt(digits));
            JSONObject sub = j("orderNumber", id * 100 + i + 1, "productName", p.optString("Name"),
                    "amount", p.optDouble("Amount", 0), "status", "审核中", "rate", p.optDouble("Rate", 0),
                    "materials", new JSONArray(), "operator", "待分配", "signTime", "待预约", "signLocation", "待预约",
                    "category", p.optString("Category"), "payDuration", duration, "bank", p.optString("Bank"),
                    "applyTime", now, "loanProgress", new JSONArray().put(j("name", "提交申请", "time", now)));
            subs.put(sub);
            subById.put(sub.getLong("orderNumber"), sub);
            owners.put(sub.getLong("orderNumber"), owner);
        }
        JSONObject main = j("orderNumber", id, "status", "审核中",
                "amount", solution == null ? 0 : solution.optDouble("Amount", 0),
                "rate", solution == null ? 0 : solution.optDouble("Rate", 0),
                "applyTime", now, "payDuration", months, "orders", subs);
        mainById.put(id, main);
        owners.put(id, owner);
        mainOrders.computeIfAbsent(owner, k -> new ArrayList<>()).add(main);
        return ok("msg", "申请已提交", "orderMainId", id, "token", token);
    }

    private String submitCreditReport(JSONObject in, String user, String now) throws JSONException {
        long id = in.optLong("ordMainId");
        JSONObject main = owned(mainById, id, user);
        if (main == null) return fail("订单不存在");
        JSONArray images = in.optJSONArray("images");
        if (images == null || images.length() == 0) return fail("请上传征信报告");
        List<byte[]> decoded = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<byte[]> kept = creditImages.computeIfAbsent(id, k -> new ArrayList<>());
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            byte[] data;
            try {
                data = Base64.getMimeDecoder().decode(image == null ? "" : image.optString("data"));
            } catch (IllegalArgumentException e) {
                data = new byte[0];
            }
            if (data.length == 0) return fail("第" + (i + 1) + "张图片无法解析");
            String type = image.optString("type").isBlank() ? "jpg" : image.optString("type").trim();
            decoded.add(data);
            names.add("征信报告" + (kept.size() + decoded.size()) + "." + type);
        }
        kept.addAll(decoded);
        JSONArray subs = main.getJSONArray("orders");
        for (int i = 0; i < subs.length(); i++) {
            JSONObject sub = subs.getJSONObject(i);
            for (String n : names) sub.getJSONArray("materials").put(n);
            sub.getJSONArray("loanProgress").put(j("name", "补充征信报告", "time", now));
        }
        return ok("msg", "征信报告已提交");
    }

    // ---- helpers ----

    /** Starts a session for the account (replacing the request's old one) and replies with a token. */
    private String loggedIn(HttpExchange ex, String oldSid, JSONObject acc) throws JSONException {
        if (oldSid != null) sessions.remove(oldSid);
        String sid = newToken();
        sessions.put(sid, acc.getString("phoneNumber"));
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
        return ok("token", newToken(), "name", acc.optString("name"), "phoneNumber", acc.getString("phoneNumber"));
    }

    private static JSONObject newAccount(String phone, String name, String now) throws JSONException {
        return j("phoneNumber", phone, "name", name.trim(), "password", "", "createTime", now);
    }

    private static JSONObject fillRemind(JSONObject remind, JSONObject in) throws JSONException {
        return remind.put("name", in.optString("name").trim()).put("description", in.optString("description"))
                .put("timeInterval", in.optLong("timeInterval", 0));
    }

    private JSONObject owned(Map<Long, JSONObject> byId, long id, String user) {
        return user != null && user.equals(owners.get(id)) ? byId.get(id) : null;
    }

    private JSONArray newestFirst(String phone) {
        JSONArray out = new JSONArray();
        List<JSONObject> list = mainOrders.getOrDefault(phone, List.of());
        for (int i = list.size() - 1; i >= 0; i--) out.put(list.get(i));
        return out;
    }

    private boolean captchaMatches(String phone, JSONObject in) {
        String code = captchas.get(phone);
        return code != null && code.equals(in.optString("captcha").trim());
    }

    private static String sessionId(HttpExchange ex) {
        String found = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split("[;,]")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) found = p.substring(COOKIE.length() + 1).replace("\"", "");
            }
        }
        return found;
    }

    private static boolean validPhone(String phone) {
        return phone != null && phone.matches("\\d{11}");
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Dotted versions compared number by number ("1.10" > "1.9"); non-digits are ignored. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        String d = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return d.isEmpty() ? 0 : Long.parseLong(d.length() > 18 ? d.substring(0, 18) : d);
    }

    /** A JSONObject from key, value pairs; a null value leaves the key out. */
    private static JSONObject j(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String reply(int code, String msg) { return j("code", code, "msg", msg).toString(); }

    private static String fail(String msg) { return reply(1, msg); }

    private static String ok(Object... kv) throws JSONException { return j(kv).put("code", 0).toString(); }

    /** A deep copy of a JSONObject or JSONArray (null stays null). */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T json) {
        try {
            return json == null ? null : (T) (json instanceof JSONArray a ? new JSONArray(a.toString())
                    : new JSONObject(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small zip standing in for the update apk: a manifest line and 4 KB of filler. */
    private static byte[] buildApk() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.vallanor.youmi\" versionName=\"" + LATEST_VERSION + "\"/>\n")
                    .getBytes(UTF_8));
            zip.putNextEntry(new ZipEntry("assets/update.bin"));
            byte[] filler = new byte[4096];
            new Random(LATEST_VERSION.hashCode()).nextBytes(filler);
            zip.write(filler);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
