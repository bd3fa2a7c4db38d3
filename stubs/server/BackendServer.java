/*
 * Replacement for the app's backend, which cannot be had here.
 *
 * A small working HTTP server on the JDK's com.sun.net.httpserver that answers every endpoint the app calls
 * (http/ApiInterface.java plus the two multipart uploads) with the same envelope: request form field "data" =
 * Base64 JSON carrying the business fields, "appid", "sign" and "token"; answer HTTP 200 JSON {code, message, data}.
 * All state lives in memory, seeded from the class path resource /server/seed.json; images under /uploads/, the
 * agreement and privacy pages at /agreement.html and /privacy.html, and a placeholder package at /app.apk (the
 * update's download address; not an installable app). Verification codes are printed to the console
 * (the stand-in for an SMS gateway). Payments stay unpaid until a payment service notice arrives at POST /notify/pay
 * (fields orderId or NO, optional type 1 WeChat / 2 Alipay). A refund request closes the order at once ("11", Refund =
 * the amount) and the refund itself (RefundStatus) stays "8" until it settles at POST /notify/refund (orderId or NO,
 * optional amount); no app code calls these two.
 *
 * Start: java -Dbackend.port=8080 -cp <classes>:<gson-2.10.1.jar> server.BackendServer
 * Tests: BackendServer s = BackendServer.start(0); ... s.baseUrl() ... s.stop();
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Keeps all data in memory and serves every path from one context. serve decodes the HTTP request,
 * call checks the signed envelope and resolves the user, and one route handler then reads and
 * changes the Seed lists directly. Each request runs inside synchronized (this), the same monitor
 * the public accessors use, so handlers and accessors never run at the same time and handlers need
 * no locking of their own.
 */
public class BackendServer {

    /**
     * page(n) returns items n*20 through n*20+19, so page 0 holds the first twenty.
     */
    static final int PAGE_SIZE = 20;
    /**
     * 900 seconds; expire() closes an unpaid order once now minus created reaches this value.
     */
    static final long PAY_WINDOW = 15 * 60;          // seconds an unpaid order stays open
    /**
     * 600 seconds, checked in useCode; a code exactly 600 seconds old is still accepted.
     */
    static final long CODE_VALIDITY = 10 * 60;       // seconds a verification code stays usable
    /**
     * Used only by appPayment type 1: the app id and partner id go out in the response, while the
     * key is appended to the string before hashing and is never sent.
     */
    static final String WX_APP_ID = "YOUR_WECHAT_APP_ID", WX_PARTNER_ID = "1900000109", WX_KEY = "replacementbackendwxpaykey000000";
    static final String ALIPAY_APP_ID = "2021000000000000";
    /**
     * HTML escaping is off, so characters such as '=', '&' and '<' stay literal in the type 2
     * biz_content, which is signed exactly as written.
     */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Formats OrderTime and the type 2 timestamp in the host's default zone, so the text depends
     * on where the server runs.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    static final SecureRandom RND = new SecureRandom();

    // ---------------------------------------------------------------- state (also the shape of seed.json)

    public static class User { public String userId, tel, password, nickName = "", realName = "", imgUrl = "", status = "1"; }
    /**
     * Status values the code acts on are "1" unpaid, "7" paid (set by a pay notice), "9" open for
     * review, and "11" closed. RefundStatus starts at "11" and is "8" only between orderRefund and
     * a refund notice.
     */
    public static class Order {
        public String Id, NO = "", userId, productId, StoreId = "", StoreName = "", ProductName = "", ServiceTime = "",
                PayableAmount = "0.00", Status = "1", Refund = "0.00", RefundStatus = "11", MobilePhone = "", payType = "", orderProductId = "";
        /**
         * Set to 1 when orderComment stores a review, which blocks a second review.
         */
        public int is_comment;
        /**
         * Times are epoch seconds. ago is a seed-only offset that load turns into created = start
         * time minus ago, so seeded items always look recent.
         */
        public long created, ago;
    }
    public static class Feedback { public String userId, content; public long created; }
    public static class Edition { public String versionName, content; public int versionCode; }
    static class City { String Name, CityNO; }
    static class Category { String id, typeId, name; }
    static class Store { String Id, Name, Logo, Address, Telephone, OpenTime, CloseTime, tag, CityNO; List<String> types = new ArrayList<>(); }
    static class Product { String Id, StoreId, Name, ServiceTime, OriginalPrice, TitlePicture; boolean recommend; }
    static class Employee { String Id, StoreId, Name, Position, FaceImage, Experience, Remark; }
    static class Banner { String url_name, img_url; }
    static class Post { String id, user_id, describe, cover_img; List<String> img_url = new ArrayList<>(); int fabulous; Set<String> likes = new LinkedHashSet<>(); }
    static class PostComment { String id, selected_id, user_id, content; int fabulous; long ago, created; Set<String> likes = new LinkedHashSet<>(); }
    static class Tag { String Id, Name; }
    /**
     * employeeId "0" means no staff member was chosen for the review.
     */
    static class Review { String orderId, userId, storeId, employeeId = "0", content; float score; List<String> tags = new ArrayList<>(), img_url = new ArrayList<>(); long ago, created; }
    /**
     * used becomes true after the first successful check, so each code works once.
     */
    static class Code { String value; long created; boolean used; }
    /**
     * Gson fills these lists by field name from seed.json, and they then serve as the live,
     * mutable store.
     */
    static class Seed {
        Edition edition; List<City> cities; List<Category> categories; List<Store> stores; List<Product> products;
        List<Employee> employees; List<Banner> banners; List<User> users; List<Post> posts; List<PostComment> postComments;
        List<Tag> tags; List<Order> orders; List<Review> reviews;
    }

    /**
     * Assigned in load; every handler reads and mutates the lists inside it.
     */
    Seed db;
    /**
     * A user can hold several tokens because each login adds one. Logout removes only the token
     * sent with it, and cancellation removes every token of that user.
     */
    final Map<String, String> tokens = new HashMap<>();        // token -> userId
    /**
     * Only the newest code per purpose and phone is kept, so sending a new code makes the earlier
     * one unusable.
     */
    final Map<String, Code> codes = new HashMap<>();           // purpose + ":" + phone -> last code sent
    /**
     * Uploaded bytes live only here and are lost when the server stops.
     */
    final Map<String, byte[]> uploads = new HashMap<>();       // file name -> bytes (served under /uploads/)
    final List<Feedback> feedbacks = new ArrayList<>();
    /**
     * Each counter is pre-incremented, so a new id is the counter plus one. nextUser, nextOrder
     * and nextComment start at the largest seeded id, nextLine ends load at the number of seeded
     * orders, and nextUpload starts at 0.
     */
    long nextUser, nextOrder, nextLine, nextComment, nextUpload;
    /**
     * Created on the first type 2 payment and reused for the life of this instance.
     */
    KeyPair alipayKey;
    HttpServer http;

    // ---------------------------------------------------------------- start / stop / accessors

    public static void main(String[] args) throws IOException {
        // Reads the port from the backend.port system property, defaulting to 8080.
        BackendServer s = start(Integer.getInteger("backend.port", 8080));
        System.out.println("Backend replacement running at " + s.baseUrl());
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer();
        // The seed loads before the socket is bound, so a missing or malformed seed throws before
        // anything listens.
        s.load();
        // Binds to loopback only. Port 0 picks a free port, and port() then reports the port
        // actually chosen.
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single root context receives every path, and serve does all dispatching.
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); }

    /** The account with this phone (the active one if there is one, else the last cancelled one), or null. */
    public synchronized User findUserByPhone(String phone) {
        // A registered user with status "1" takes priority over cancelled records that share the
        // same phone.
        User u = active(phone);
        if (u != null) return u;
        // Searches from the end, so the most recently added matching record wins.
        for (int i = db.users.size() - 1; i >= 0; i--) if (db.users.get(i).tel.equals(phone)) return db.users.get(i);
        return null;
    }
    /**
     * Runs expire first, so the caller sees orders that have already been closed by the payment
     * window.
     */
    public synchronized List<Order> ordersOf(String userId) { expire(); return filter(db.orders, o -> o.userId.equals(userId)); }
    /** purpose: "login", "register" or "reset"; null if none was sent. */
    public synchronized String lastCode(String phone, String purpose) { Code c = codes.get(purpose + ":" + phone); return c == null ? null : c.value; }
    /**
     * Returns a copy, so later requests do not change the list the caller holds.
     */
    public synchronized List<Feedback> feedbacks() { return new ArrayList<>(feedbacks); }
    public synchronized Edition edition() { return db.edition; }

    void load() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/server/seed.json")) {
            if (in == null) throw new IOException("class path resource /server/seed.json not found");
            db = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        // A single timestamp is used for every seed offset, so the relative order of seeded items
        // is kept.
        long now = now();
        for (Post p : db.posts) if (p.likes == null) p.likes = new LinkedHashSet<>();
        for (PostComment c : db.postComments) { c.created = now - c.ago; if (c.likes == null) c.likes = new LinkedHashSet<>(); }
        // Derives each display field of a seeded order from its product, store and user. The
        // referenced product, store and user must all exist, or load throws a
        // NullPointerException.
        for (Order o : db.orders) {
            Product p = product(o.productId);
            Store s = store(p.StoreId);
            o.created = now - o.ago;
            o.StoreId = s.Id; o.StoreName = s.Name; o.ProductName = p.Name; o.ServiceTime = p.ServiceTime;
            // Refund is normalised here, for example "0" becomes "0.00". refundInfo relies on that
            // exact text to tell refunds apart from plain closures.
            o.PayableAmount = money(p.OriginalPrice); o.Refund = money(o.Refund);
            // NO is built from created, so it must be computed after created is set.
            // orderProductId numbers the seeded orders 1, 2, 3 and so on in file order.
            o.MobilePhone = user(o.userId).tel; o.NO = orderNo(o); o.orderProductId = String.valueOf(++nextLine);
        }
        // Each seeded review takes its user and store from its order, so that order must exist.
        for (Review r : db.reviews) { Order o = order(r.orderId); r.userId = o.userId; r.storeId = o.StoreId; r.created = now - r.ago; }
        // Starts new ids after the largest seeded numeric id; an empty list starts at 0, so the
        // first new id is "1".
        nextUser = maxId(db.users.stream().map(u -> u.userId));
        nextOrder = maxId(db.orders.stream().map(o -> o.Id));
        nextComment = maxId(db.postComments.stream().map(c -> c.id));
    }

    // ---------------------------------------------------------------- HTTP

    interface Handler { Object run(Req q) throws Fail; }
    /**
     * needsUser makes call reject a request without a valid token using code 1000. listData
     * decides whether failure data is [] or {}.
     */
    static class Route { final boolean needsUser, listData; final Handler h; Route(boolean u, boolean l, Handler h) { needsUser = u; listData = l; this.h = h; } }
    /**
     * The stack trace is never filled (writableStackTrace is false) because Fail only carries a
     * reply. Its code becomes the JSON code field.
     */
    static class Fail extends Exception { private static final long serialVersionUID = 1; final int code; Fail(int code, String message) { super(message, null, false, false); this.code = code; } }
    static Fail fail(String message) { return new Fail(400, message); }
    static class Part { String fileName; byte[] bytes; }

    /**
     * p holds the raw form fields until call replaces them with the fields of the decoded
     * envelope.
     */
    static class Req {
        Map<String, String> p = new HashMap<>();
        Map<String, Part> files = new HashMap<>();
        /**
         * Entries here are added to the JSON root beside code, message and data.
         */
        Map<String, Object> root = new LinkedHashMap<>();   // extra root keys (nowTime)
        User user; String token = "";
        /**
         * A missing field reads as "", so handlers can trim and compare without null checks.
         */
        String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        /**
         * A page value that is not a number becomes 0, and a negative one is raised to 0.
         */
        int page() { try { return Math.max(0, Integer.parseInt(s("page").trim())); } catch (NumberFormatException e) { return 0; } }
    }

    /**
     * Keys are lowercased paths with exactly one leading slash, matching the key that serve looks
     * up.
     */
    final Map<String, Route> routes = new HashMap<>();
    {
        // These three routes share sendCode, but each stores its code under its own purpose, so a
        // code sent for login cannot be used to register or reset.
        on("/api/User/loginSendCode", false, false, q -> sendCode(q, "login"));
        on("/api/User/sendCode", false, false, q -> sendCode(q, "register"));
        on("/api/User/verifyCode", false, false, q -> sendCode(q, "reset"));
        on("/api/user/loginByPhoneAndVcode", false, false, this::loginByCode);
        on("/api/User/loginByPhoneAndPassword", false, false, this::loginByPassword);
        on("/api/User/register", false, false, this::register);
        on("/api/User/modify", false, false, this::resetPassword);
        on("/api/user/modifyPwd", true, false, this::changePassword);
        // Relative avatar paths are turned into absolute URLs by full().
        on("/api/User/getMyInfo", true, false, q -> map("user_nickname", q.user.nickName, "user_url", full(q.user.imgUrl)));
        on("/api/User/editMyInfo", true, false, this::editMyInfo);
        // Removes only the token sent with this request; other sessions of the same user remain
        // valid.
        on("/api/User/loginout", true, false, q -> { tokens.remove(q.token); return map(); });
        on("/api/User/cancellation", true, false, this::cancellation);
        // Requires no login; q.user may be null here, and feedback then records an empty userId.
        on("/api/User/feedback", false, false, this::feedback);
        on("/api/user/upLoadImage", true, false, this::uploadAvatar);
        on("/api/Public/upload_image", true, false, this::uploadPicture);
        on("/api/Index/getBanner", false, true, q -> list(db.banners, b -> map("url_name", b.url_name, "img_url", full(b.img_url))));
        // downloadUrl is built from baseUrl, so it follows the port actually bound.
        on("/api/index/getEdition", false, false, q -> map("versionName", db.edition.versionName, "versionCode", db.edition.versionCode,
                "downloadUrl", baseUrl() + "/app.apk", "content", db.edition.content));
        on("/api/index/classification", false, true, q -> list(db.categories, c -> map("id", c.id, "typeId", c.typeId, "name", c.name)));
        on("/api/index/position", false, true, q -> list(db.cities, c -> map("Name", c.Name, "CityNO", c.CityNO)));
        on("/api/index/indexProduct", false, true, this::indexProduct);
        on("/api/store/getStoreList", false, true, this::storeList);
        on("/api/Store/getStoreInfo", false, false, q -> storeJson(storeParam(q)));
        on("/api/Product/getProductList", false, true, q -> { Store s = storeParam(q);
            return list(page(filter(db.products, p -> p.StoreId.equals(s.Id)), q.page()), this::productJson); });
        on("/api/Employee/getEmployeeList", false, true, q -> { Store s = storeParam(q);
            return list(filter(db.employees, e -> e.StoreId.equals(s.Id)), this::employeeJson); });
        on("/api/Product/getProductCommentList", false, false, this::reviewList);
        on("/api/Product/getCommentTag", false, true, q -> list(db.tags, t -> map("Id", t.Id, "Name", t.Name, "isSelect", "0")));
        // No login is required, so q.user can be null, and postJson then reports is_fabulous as
        // "0".
        on("/api/selected/selectedList", false, true, q -> list(page(db.posts, q.page()), p -> postJson(p, q.user)));
        on("/api/selected/selectedCommentList", false, true, this::postComments);
        on("/api/selected/addSelectedComment", true, false, this::addPostComment);
        on("/api/selected/userFabulous", true, false, this::like);
        on("/api/Order/createOrder", true, false, this::createOrder);
        on("/api/Order/getOrderList", true, true, this::orderList);
        // This path has no leading slash; on() adds one.
        on("api/Order/getOrder", true, false, q -> orderJson(myOrder(q)));
        on("/api/order/continuePayment", true, false, q -> orderJson(unpaid(myOrder(q))));
        on("/api/Order/appPayment", true, false, this::appPayment);
        on("/api/Order/cancelOrder", true, false, this::cancelOrder);
        on("/api/Order/orderRefund", true, false, this::orderRefund);
        on("/api/Order/getOrderRefundInfo", true, false, this::refundInfo);
        on("/api/Order/orderComment", true, false, this::orderComment);
        on("/api/Order/getOrderCommentInfo", true, false, this::orderCommentInfo);
    }

    /**
     * Normalises the path: "/api/User/register" becomes "//api/…", then "/api/user/register",
     * while "api/Order/getOrder" becomes "/api/order/getorder". Lowercasing makes route lookup
     * case-insensitive.
     */
    void on(String path, boolean needsUser, boolean listData, Handler h) {
        routes.put(("/" + path).replaceAll("^//", "/").toLowerCase(Locale.ROOT), new Route(needsUser, listData, h));
    }

    void exchange(HttpExchange ex) throws IOException {
        try {
            // Serialises all handling on this instance, which is why shared maps and lists are
            // plain HashMap and ArrayList.
            synchronized (this) { serve(ex); }
        } catch (Exception e) {
            // Only unexpected exceptions reach here, such as an NPE or NumberFormatException; a
            // Fail is handled inside call and never escapes.
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(map("code", 500, "message", "服务器错误", "data", map())).getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closes the exchange on every path, including after an error reply.
            ex.close();
        }
    }

    void serve(HttpExchange ex) throws IOException {
        // path keeps its case so upload names match, and key is lowercased for route matching.
        String path = ex.getRequestURI().getPath(), key = path.toLowerCase(Locale.ROOT);
        if (key.startsWith("/uploads/")) { image(ex, path.substring("/uploads/".length())); return; }
        if (key.equals("/agreement.html") || key.equals("/privacy.html") || key.equals("/app.apk")) {
            // Static pages and the package are served from the class path resource of the same
            // name under /server.
            try (InputStream in = BackendServer.class.getResourceAsStream("/server" + key)) {
                if (in == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, key.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/html; charset=utf-8", in.readAllBytes());
            }
            return;
        }
        Req q = new Req();
        String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
        byte[] body = ex.getRequestBody().readAllBytes();
        // Multipart bodies carry the uploads; any other body is parsed as URL-encoded form data.
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) multipart(body, type, q);
        else form(new String(body, StandardCharsets.UTF_8), q.p);
        // The query string is parsed after the body, and form() keeps the first value, so a body
        // field overrides a query field with the same name.
        if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), q.p);
        // Runs on every API and notice request, so no handler ever sees an unpaid order past its
        // window.
        expire();
        Map<String, Object> root;
        // The two notice paths bypass the envelope, the signature and the token, and read plain
        // form fields.
        if (key.equals("/notify/pay") || key.equals("/notify/refund")) root = notice(key.endsWith("pay"), q);
        else {
            Route r = routes.get(key);
            // An unknown path still answers HTTP 200; the 404 appears only in the JSON code.
            if (r == null) root = map("code", 404, "message", "接口不存在", "data", map());
            else root = call(r, q);
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
    }

    Map<String, Object> call(Route r, Req q) {
        try {
            JsonObject env = envelope(q.p.get("data"));
            TreeMap<String, String> signed = new TreeMap<>();
            // The signed text is built from every envelope key except sign and token, sorted by
            // TreeMap, as k=v pairs joined by "&". For example,
            // {"phone":"13800000000","appid":"a","token":"t"} gives "appid=a&phone=13800000000",
            // and its upper-case MD5 hex must equal sign. Non-primitive values take part as their
            // JSON text.
            for (Map.Entry<String, JsonElement> e : env.entrySet()) if (!e.getKey().equals("sign") && !e.getKey().equals("token")) signed.put(e.getKey(), text(e.getValue()));
            String mixed = signed.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
            if (!md5(mixed).equals(text(env.get("sign")))) throw fail("签名错误");
            // Raw form and query fields are dropped here, so handlers see only envelope fields.
            // Multipart files in q.files stay.
            q.p.clear();
            // JSON null fields are left out, so s() returns "" for them, even though they were
            // signed as "null".
            for (Map.Entry<String, JsonElement> e : env.entrySet()) if (!e.getValue().isJsonNull()) q.p.put(e.getKey(), text(e.getValue()));
            q.token = q.s("token");
            String uid = tokens.get(q.token);
            q.user = uid == null ? null : user(uid);
            // A token belonging to a cancelled account is treated as no login at all.
            if (q.user != null && !q.user.status.equals("1")) q.user = null;
            if (r.needsUser && q.user == null) throw new Fail(1000, "请先登录");
            Object data = r.h.run(q);
            Map<String, Object> root = map("code", 200, "message", "成功", "data", data);
            // Extra root keys such as nowTime are added after code, message and data.
            root.putAll(q.root);
            return root;
        } catch (Fail f) {
            // A failing list route answers [] and any other route answers {}, so the client always
            // gets the data type it expects.
            return map("code", f.code, "message", f.getMessage(), "data", r.listData ? new ArrayList<>() : map());
        }
    }

    static JsonObject envelope(String data) throws Fail {
        if (data == null || data.isEmpty()) throw fail("缺少参数");
        // Accepts both standard and URL-safe Base64. Form decoding can turn '+' into a space, so
        // spaces go back to '+', '-' becomes '+' and '_' becomes '/'. Padding is stripped and then
        // re-added up to a multiple of four, so a 10-character string gets two '='.
        String b = data.replaceAll("[\\r\\n\\t]", "").replace(' ', '+').replace('-', '+').replace('_', '/').replace("=", "");
        while (b.length() % 4 != 0) b += "=";
        try {
            return JsonParser.parseString(new String(Base64.getDecoder().decode(b), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw fail("参数格式错误");
        }
    }

    /**
     * A missing element gives "", a JSON null gives "null", a primitive gives its plain value (1
     * becomes "1"), and arrays and objects give their JSON text.
     */
    static String text(JsonElement e) {
        if (e == null) return "";
        if (e.isJsonNull()) return "null";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static void form(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            // The first value for a key wins; a pair without '=' maps the key to "".
            into.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts go into q.p, parts with a file name into q.files. */
    static void multipart(byte[] body, String type, Req q) {
        // The boundary is read from the Content-Type parameters with any quotes removed; without a
        // boundary, nothing is parsed.
        String boundary = null;
        for (String param : type.split(";")) {
            param = param.trim();
            if (param.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = param.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte, so file bytes survive
        // Splits on "--" plus the boundary. The preamble and the closing "--" segment contain no
        // blank line and are skipped.
        for (String seg : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = seg.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = seg.substring(0, head), content = seg.substring(head + 4);
            // Drops the CRLF that comes before the next delimiter, so file bytes end where the
            // part ends.
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(headers, "name"), file = attr(headers, "filename");
            if (name == null) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            // Text parts are decoded as UTF-8; a later part with the same name overwrites an
            // earlier one.
            if (file == null) q.p.put(name, new String(bytes, StandardCharsets.UTF_8));
            else { Part part = new Part(); part.fileName = file; part.bytes = bytes; q.files.put(name, part); }
        }
    }

    static String attr(String headers, String name) {
        // Requires ';' or a space before the attribute name, so a lookup of "name" does not match
        // inside filename=.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    void image(HttpExchange ex, String name) throws IOException {
        byte[] b = uploads.get(name);
        // The class path fallback is used only for a single name made of letters, digits, '_', '.'
        // and '-', and it cannot start with '.' or '-'.
        if (b == null && name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*")) {
            try (InputStream in = BackendServer.class.getResourceAsStream("/server/uploads/" + name)) { if (in != null) b = in.readAllBytes(); }
        }
        if (b == null) { send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        // A name without a dot takes the whole name as its extension, so it is served as
        // image/jpeg, the default for any unlisted type.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        send(ex, 200, ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : ext.equals("webp") ? "image/webp" : "image/jpeg", b);
    }

    static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange that the response has no body.
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    // ---------------------------------------------------------------- account

    Object sendCode(Req q, String purpose) throws Fail {
        String phone = phone(q);
        // Registration needs a phone without an active account; login and reset need an active
        // one. The failure message also tells a cancelled account apart from an unknown phone.
        if (purpose.equals("register") && active(phone) != null) throw fail("该手机号已注册");
        if (!purpose.equals("register")) activeOrFail(phone);
        Code c = new Code();
        // Zero-padded to six digits, so a draw of 42 gives "000042".
        c.value = String.format("%06d", RND.nextInt(1_000_000));
        c.created = now();
        codes.put(purpose + ":" + phone, c);
        System.out.println("[SMS] " + phone + " " + purpose + " 验证码: " + c.value);
        return map();
    }

    void useCode(String purpose, String phone, String code) throws Fail {
        Code c = codes.get(purpose + ":" + phone);
        // A missing, already used, expired (over 600 seconds) or different code all give the same
        // error. The submitted code is trimmed first.
        if (c == null || c.used || now() - c.created > CODE_VALIDITY || !c.value.equals(code.trim())) throw fail("验证码错误或已失效");
        c.used = true;
    }

    Object loginByCode(Req q) throws Fail {
        String phone = phone(q);
        User u = activeOrFail(phone);
        useCode("login", phone, q.s("code"));
        return session(u);
    }

    Object loginByPassword(Req q) throws Fail {
        User u = activeOrFail(phone(q));
        if (!u.password.equals(q.s("password"))) throw fail("手机号或密码错误");
        return session(u);
    }

    Object register(Req q) throws Fail {
        String phone = phone(q), password = q.s("password");
        if (active(phone) != null) throw fail("该手机号已注册");
        // The password is checked before the code is consumed, so a short password does not use up
        // the code.
        if (password.length() < 6) throw fail("请输入最少六位密码");
        useCode("register", phone, q.s("code"));
        User u = new User();
        u.userId = String.valueOf(++nextUser);
        u.tel = phone;
        u.password = password;
        // phone() has already checked for 11 digits, so this takes the last four digits.
        u.nickName = "用户" + phone.substring(7);
        db.users.add(u);
        return session(u);
    }

    Object resetPassword(Req q) throws Fail {
        String phone = phone(q);
        User u = activeOrFail(phone);
        // The passwords are validated before useCode, so a mismatch leaves the code usable for
        // another try.
        newPassword(q.s("password"), q.s("password_confirm"));
        useCode("reset", phone, q.s("code"));
        u.password = q.s("password");
        return map();
    }

    Object changePassword(Req q) throws Fail {
        // The old password must match exactly before the new pair is checked.
        if (!q.user.password.equals(q.s("oldPwd"))) throw fail("原密码错误");
        newPassword(q.s("pwd"), q.s("pwdConfirmation"));
        q.user.password = q.s("pwd");
        return map();
    }

    static void newPassword(String pwd, String confirm) throws Fail {
        if (pwd.length() < 6) throw fail("密码最少六位");
        if (!pwd.equals(confirm)) throw fail("两次输入的密码不一致");
    }

    Object editMyInfo(Req q) throws Fail {
        String name = q.s("nickname").trim();
        if (name.isEmpty()) throw fail("请输入昵称");
        q.user.nickName = name;
        return map();
    }

    Object cancellation(Req q) {
        // Status "99" frees the phone for registration, because active() counts only status "1".
        // The record stays so that findUserByPhone and the "cancelled" message still find it.
        q.user.status = "99";
        // Ends every session of this user, not only the current one.
        tokens.values().removeIf(q.user.userId::equals);
        return map();
    }

    Object feedback(Req q) throws Fail {
        String text = q.s("feedback").trim();
        if (text.isEmpty()) throw fail("请输入反馈内容");
        Feedback f = new Feedback();
        f.userId = q.user == null ? "" : q.user.userId;
        f.content = text;
        f.created = now();
        feedbacks.add(f);
        return map();
    }

    Object uploadAvatar(Req q) throws Fail {
        // The file name includes the user id, for example avatar12_3.png; the stored relative path
        // is replaced on each upload.
        q.user.imgUrl = save("avatar" + q.user.userId, q.files.get("user_icon"));
        return full(q.user.imgUrl);
    }

    Object uploadPicture(Req q) throws Fail {
        return map("pic_url", full(save("pic", q.files.get("img"))));
    }

    String save(String prefix, Part part) throws Fail {
        // A missing part and an empty file fail the same way.
        if (part == null || part.bytes.length == 0) throw fail("请选择图片");
        // Keeps the extension lowercased when it is png, jpg, jpeg, gif or webp. Anything else, or
        // a name without a dot, becomes jpg, so "Photo.PNG" gives png and "x.bmp" gives jpg.
        String ext = part.fileName.contains(".") ? part.fileName.substring(part.fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        if (!List.of("png", "jpg", "jpeg", "gif", "webp").contains(ext)) ext = "jpg";
        String name = prefix + "_" + (++nextUpload) + "." + ext;
        uploads.put(name, part.bytes);
        // A relative path is stored, and full() adds the base URL when the response is built.
        return "/uploads/" + name;
    }

    Map<String, Object> session(User u) {
        // The token is a random UUID with its dashes removed, so 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.userId);
        return map("token", token, "user", map("userId", u.userId, "tel", u.tel, "nickName", u.nickName, "realName", u.realName, "imgUrl", full(u.imgUrl)));
    }

    static String phone(Req q) throws Fail {
        String phone = q.s("phone").trim();
        // Exactly eleven digits starting with 1; surrounding spaces were already trimmed.
        if (!phone.matches("1\\d{10}")) throw fail("请输入正确的手机号码");
        return phone;
    }

    User active(String phone) {
        for (User u : db.users) if (u.tel.equals(phone) && u.status.equals("1")) return u;
        return null;
    }

    User activeOrFail(String phone) throws Fail {
        User u = active(phone);
        if (u != null) return u;
        User any = findUserByPhone(phone);
        // Distinguishes a cancelled account from a phone that was never registered.
        throw fail(any != null ? "该账号已注销" : "该手机号未注册");
    }

    // ---------------------------------------------------------------- stores, services, staff, reviews

    Object indexProduct(Req q) {
        String city = q.s("cityId").trim();
        // Lists only recommended products whose store lies in the city; each product's store must
        // exist.
        return list(filter(db.products, p -> p.recommend && inCity(store(p.StoreId), city)), this::productJson);
    }

    Object storeList(Req q) {
        // "a, b,," gives {"a","b"}. An empty set means every type, and otherwise a store matches
        // if any of its types is in the set.
        Set<String> types = Arrays.stream(q.s("typeIds").split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        String city = q.s("cityId").trim();
        return list(page(filter(db.stores, s -> (types.isEmpty() || s.types.stream().anyMatch(types::contains)) && inCity(s, city)), q.page()), this::storeJson);
    }

    /**
     * A prefix match: an empty city or "0" means all cities, and city "12" matches CityNO "1201".
     */
    static boolean inCity(Store s, String city) { return city.isEmpty() || city.equals("0") || s.CityNO.startsWith(city); }

    Store storeParam(Req q) throws Fail {
        Store s = store(q.s("storeId").trim());
        if (s == null) throw fail("门店不存在");
        return s;
    }

    Object reviewList(Req q) throws Fail {
        List<Review> all;
        String employeeId = q.s("employeeId").trim();
        // employeeId takes precedence; storeId is read only when employeeId is empty.
        if (!employeeId.isEmpty()) {
            if (employee(employeeId) == null) throw fail("服务人员不存在");
            all = filter(db.reviews, r -> r.employeeId.equals(employeeId));
        } else {
            Store s = storeParam(q);
            all = filter(db.reviews, r -> r.storeId.equals(s.Id));
        }
        // Newest first, before paging.
        all.sort(Comparator.comparingLong((Review r) -> r.created).reversed());
        // score is the rounded average of all matching reviews, not just this page: 4, 5 and 5
        // average 4.67 and give 5. With no reviews it is 0.
        return map("score", Math.round(average(all)), "list", list(page(all, q.page()), r -> {
            User u = user(r.userId);
            return map("Name", u.nickName, "FaceImage", full(u.imgUrl), "score", String.valueOf(r.score), "create_time", String.valueOf(r.created),
                    "content", r.content, "img_url", list(r.img_url, this::full), "tag", String.join("|", r.tags));
        }));
    }

    static double average(List<Review> rs) { return rs.stream().mapToDouble(r -> r.score).average().orElse(0); }

    Map<String, Object> storeJson(Store s) {
        // An average of zero, which includes having no reviews, is shown as "0"; otherwise one
        // decimal place is used, so 4.666 gives "4.7".
        double avg = average(filter(db.reviews, r -> r.storeId.equals(s.Id)));
        return map("Id", s.Id, "Name", s.Name, "Logo", s.Logo, "Address", s.Address, "Telephone", s.Telephone, "OpenTime", s.OpenTime,
                "CloseTime", s.CloseTime, "tag", s.tag, "score", avg == 0 ? "0" : String.format(Locale.ROOT, "%.1f", avg), "CityNO", s.CityNO);
    }

    Map<String, Object> productJson(Product p) {
        return map("Id", p.Id, "Name", p.Name, "ServiceTime", p.ServiceTime, "OriginalPrice", money(p.OriginalPrice), "TitlePicture", p.TitlePicture, "StoreId", p.StoreId);
    }

    Map<String, Object> employeeJson(Employee e) {
        return map("Id", e.Id, "Name", e.Name, "Position", e.Position, "FaceImage", e.FaceImage, "Experience", e.Experience, "Remark", e.Remark, "isSelect", "0");
    }

    // ---------------------------------------------------------------- featured posts

    Map<String, Object> postJson(Post p, User me) {
        User author = user(p.user_id);
        // fabulous is the seeded count plus the size of the likes set. comment counts every
        // comment on the post, not just one page.
        return map("id", p.id, "user_id", p.user_id, "user_nickname", author.nickName, "userImg", full(author.imgUrl), "describe", p.describe,
                "cover_img", full(p.cover_img), "img_url", list(p.img_url, this::full), "fabulous", String.valueOf(p.fabulous + p.likes.size()),
                "is_fabulous", me != null && p.likes.contains(me.userId) ? "1" : "0",
                "comment", String.valueOf(db.postComments.stream().filter(c -> c.selected_id.equals(p.id)).count()));
    }

    Map<String, Object> commentJson(PostComment c, User me) {
        User u = user(c.user_id);
        return map("id", c.id, "userImg", full(u.imgUrl), "user_nickname", u.nickName, "content", c.content,
                "fabulous", String.valueOf(c.fabulous + c.likes.size()), "is_fabulous", me != null && c.likes.contains(me.userId) ? "1" : "0",
                "create_time", String.valueOf(c.created));
    }

    Post postParam(Req q) throws Fail {
        String id = q.s("selected_id").trim();
        for (Post p : db.posts) if (p.id.equals(id)) return p;
        throw fail("内容不存在");
    }

    Object postComments(Req q) throws Fail {
        Post p = postParam(q);
        // Newest first, and the sort happens before paging.
        List<PostComment> all = filter(db.postComments, c -> c.selected_id.equals(p.id));
        all.sort(Comparator.comparingLong((PostComment c) -> c.created).reversed());
        return list(page(all, q.page()), c -> commentJson(c, q.user));
    }

    Object addPostComment(Req q) throws Fail {
        Post p = postParam(q);
        String content = q.s("content").trim();
        if (content.isEmpty()) throw fail("请输入评论内容");
        PostComment c = new PostComment();
        c.id = String.valueOf(++nextComment);
        c.selected_id = p.id;
        c.user_id = q.user.userId;
        c.content = content;
        c.created = now();
        db.postComments.add(c);
        return commentJson(c, q.user);
    }

    Object like(Req q) throws Fail {
        String id = q.s("relation_id").trim(), type = q.s("type").trim(), status = q.s("status").trim();
        // Status 1 likes and status 2 unlikes; any other value is rejected.
        if (!status.equals("1") && !status.equals("2")) throw fail("参数错误");
        Set<String> likes = null;
        int base = 0;
        // Type 1 targets a post and type 2 a comment. If several match, the last match in the list
        // wins.
        if (type.equals("1")) { for (Post p : db.posts) if (p.id.equals(id)) { likes = p.likes; base = p.fabulous; } }
        else if (type.equals("2")) { for (PostComment c : db.postComments) if (c.id.equals(id)) { likes = c.likes; base = c.fabulous; } }
        else throw fail("参数错误");
        if (likes == null) throw fail("内容不存在");
        // Because likes is a set, repeating a like or unlike changes nothing: with base 10 and two
        // likes the reply is "12".
        if (status.equals("1")) likes.add(q.user.userId); else likes.remove(q.user.userId);
        return map("fabulous", String.valueOf(base + likes.size()), "is_fabulous", status.equals("1") ? "1" : "0");
    }

    // ---------------------------------------------------------------- orders and payment

    Map<String, Object> orderJson(Order o) {
        return map("Id", o.Id, "NO", o.NO, "StoreId", o.StoreId, "StoreName", o.StoreName, "ProductName", o.ProductName,
                "ServiceTime", o.ServiceTime, "PayableAmount", o.PayableAmount, "Status", o.Status, "Refund", o.Refund,
                "OrderTime", TIME.format(Instant.ofEpochSecond(o.created)), "MobilePhone", o.MobilePhone, "payType", o.payType, "is_comment", o.is_comment);
    }

    /** An unpaid order whose 15-minute window has passed is closed (cancelled, nothing refunded). */
    void expire() {
        long now = now();
        // Setting Refund to "0.00" stops refundInfo from treating an expired order as refunded.
        for (Order o : db.orders) if (o.Status.equals("1") && now - o.created >= PAY_WINDOW) { o.Status = "11"; o.Refund = "0.00"; }
    }

    Order myOrder(Req q) throws Fail {
        Order o = order(q.s("orderId").trim());
        // A missing order and someone else's order give the same reply.
        if (o == null || !o.userId.equals(q.user.userId)) throw fail("订单不存在");
        return o;
    }

    static Order unpaid(Order o) throws Fail {
        // Any order that is not status "1" is rejected, including paid orders and orders closed by
        // expire.
        if (!o.Status.equals("1")) throw fail("订单已关闭或已支付");
        return o;
    }

    Object createOrder(Req q) throws Fail {
        Product p = product(q.s("productId").trim());
        if (p == null) throw fail("服务不存在");
        Store s = store(p.StoreId);
        Order o = new Order();
        o.Id = String.valueOf(++nextOrder);
        o.userId = q.user.userId; o.productId = p.Id; o.StoreId = s.Id; o.StoreName = s.Name; o.ProductName = p.Name;
        o.ServiceTime = p.ServiceTime; o.PayableAmount = money(p.OriginalPrice); o.MobilePhone = q.user.tel;
        // NO is derived from created, so created must be set first. orderProductId continues the
        // seed numbering.
        o.created = now(); o.NO = orderNo(o); o.orderProductId = String.valueOf(++nextLine);
        db.orders.add(o);
        return map("orderId", o.Id, "productName", o.ProductName, "storeName", o.StoreName, "Price", o.PayableAmount, "orderProductId", o.orderProductId);
    }

    Object orderList(Req q) {
        String status = q.s("status").trim();
        // An empty status or "0" lists all of the user's orders.
        List<Order> mine = filter(db.orders, o -> o.userId.equals(q.user.userId) && (status.isEmpty() || status.equals("0") || o.Status.equals(status)));
        // Newest first; for equal created times the higher numeric Id comes first.
        mine.sort(Comparator.comparingLong((Order o) -> o.created).thenComparingLong(o -> Long.parseLong(o.Id)).reversed());
        // Adds the server time in epoch seconds to the JSON root beside data.
        q.root.put("nowTime", now());
        return list(page(mine, q.page()), this::orderJson);
    }

    Object appPayment(Req q) throws Fail {
        Order o = unpaid(myOrder(q));
        String type = q.s("type").trim();
        if (type.equals("1")) {
            // payType is recorded when payment starts; a later pay notice can overwrite it.
            o.payType = "微信";
            // TreeMap keeps keys sorted, which the signed string requires.
            Map<String, String> p = new TreeMap<>();
            p.put("appid", WX_APP_ID);
            p.put("partnerid", WX_PARTNER_ID);
            p.put("prepayid", "wx" + o.NO + hex(8));
            p.put("noncestr", hex(16));
            p.put("timestamp", String.valueOf(now()));
            p.put("package", "Sign=WXPay");
            String plain = p.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
            // sign is the upper-case MD5 of the sorted pairs plus "&key=" and the key. It is added
            // after hashing, so it is not part of its own input.
            p.put("sign", md5(plain + "&key=" + WX_KEY));
            return map("wxpay", p);
        }
        if (type.equals("2")) {
            o.payType = "支付宝";
            Map<String, String> p = new TreeMap<>();
            p.put("app_id", ALIPAY_APP_ID);
            p.put("biz_content", GSON.toJson(map("out_trade_no", o.NO, "total_amount", o.PayableAmount, "subject", o.ProductName,
                    "body", o.StoreName + " " + o.ProductName, "product_code", "QUICK_MSECURITY_PAY", "timeout_express", "15m")));
            p.put("charset", "utf-8");
            p.put("format", "json");
            p.put("method", "alipay.trade.app.pay");
            p.put("notify_url", baseUrl() + "/notify/pay");
            p.put("sign_type", "RSA2");
            p.put("timestamp", TIME.format(Instant.now()));
            p.put("version", "1.0");
            // The unencoded, sorted pairs are signed, while the reply carries URL-encoded values
            // with the encoded signature appended last. This branch returns a string rather than a
            // map.
            String plain = p.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
            String encoded = p.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
            return encoded + "&sign=" + URLEncoder.encode(rsaSign(plain), StandardCharsets.UTF_8);
        }
        throw fail("不支持的支付方式");
    }

    Object cancelOrder(Req q) throws Fail {
        Order o = myOrder(q);
        // Only unpaid orders can be cancelled; cancelling closes the order with nothing refunded.
        if (!o.Status.equals("1")) throw fail("该订单不能取消");
        o.Status = "11";
        o.Refund = "0.00";
        return map();
    }

    Object orderRefund(Req q) throws Fail {
        Order o = myOrder(q);
        // Only paid orders qualify. The order closes at once with the full amount, and the refund
        // stays pending ("8") until a refund notice arrives.
        if (!o.Status.equals("7")) throw fail("该订单不能退款");
        o.Status = "11";
        o.Refund = o.PayableAmount;
        o.RefundStatus = "8";
        return map();
    }

    Object refundInfo(Req q) throws Fail {
        Order o = myOrder(q);
        // Needs a closed order with a refund other than "0.00", which excludes cancelled and
        // expired orders.
        if (!o.Status.equals("11") || o.Refund.equals("0.00")) throw fail("该订单没有退款");
        return map("Id", o.Id, "Status", o.RefundStatus, "PayableAmount", o.PayableAmount, "payType", o.payType, "Refund", o.Refund);
    }

    Object orderComment(Req q) throws Fail {
        Order o = myOrder(q);
        if (!o.Status.equals("9")) throw fail("该订单还不能评价");
        if (o.is_comment == 1) throw fail("该订单已评价");
        String content = q.s("content").trim(), employeeId = q.s("employee_id").trim();
        if (content.isEmpty()) throw fail("请输入评价内容");
        float score;
        // A score that is not a number becomes 0 and is then rejected; the accepted range is above
        // 0 up to 5.
        try { score = Float.parseFloat(q.s("score").trim()); } catch (NumberFormatException e) { score = 0; }
        if (!(score > 0 && score <= 5)) throw fail("请选择评分");
        // "0" means no staff member; any other id must be an employee of the order's own store.
        if (employeeId.isEmpty()) employeeId = "0";
        Employee e = employee(employeeId);
        if (!employeeId.equals("0") && (e == null || !e.StoreId.equals(o.StoreId))) throw fail("服务人员不存在");
        Review r = new Review();
        r.orderId = o.Id; r.userId = o.userId; r.storeId = o.StoreId; r.employeeId = employeeId; r.score = score; r.content = content; r.created = now();
        // Tag ids are mapped to names; unknown ids are silently dropped.
        for (String id : q.s("tag").split(",")) for (Tag t : db.tags) if (t.Id.equals(id.trim())) r.tags.add(t.Name);
        for (String url : q.s("img_url").split(",")) if (!url.trim().isEmpty()) r.img_url.add(url.trim());
        db.reviews.add(r);
        o.is_comment = 1;
        return map();
    }

    Object orderCommentInfo(Req q) throws Fail {
        Order o = myOrder(q);
        // Returns the first review stored for this order.
        for (Review r : db.reviews) {
            if (!r.orderId.equals(o.Id)) continue;
            Employee e = employee(r.employeeId);
            return map("score", r.score, "content", r.content, "tag", String.join("|", r.tags), "img_url", list(r.img_url, this::full),
                    "EmployeeName", e == null ? "" : e.Name, "EmployeeFaceImage", e == null ? "" : e.FaceImage);
        }
        throw fail("该订单还没有评价");
    }

    /** Payment service notices (server side; only tests send them): paid -> "7", refund settled -> RefundStatus "11" with Refund. */
    Map<String, Object> notice(boolean pay, Req q) {
        // The order number is taken from NO, or from out_trade_no when NO is empty.
        String id = q.s("orderId").trim(), no = q.s("NO").isEmpty() ? q.s("out_trade_no").trim() : q.s("NO").trim();
        Order o = null;
        // Matches on either Id or NO; if several orders match, the last one in the list wins.
        for (Order x : db.orders) if (x.Id.equals(id) || x.NO.equals(no)) o = x;
        if (o == null) return map("code", 400, "message", "订单不存在", "data", map());
        if (pay) {
            if (!o.Status.equals("1")) return map("code", 400, "message", "订单不是待付款状态", "data", map());
            String type = q.s("type").trim();
            // Type 1 or 2 sets the payment label. Otherwise an earlier label is kept, and if there
            // is none the type 1 label is used.
            if (type.equals("1")) o.payType = "微信";
            else if (type.equals("2")) o.payType = "支付宝";
            else if (o.payType.isEmpty()) o.payType = "微信";
            o.Status = "7";
        } else {
            if (!o.Status.equals("11") || !o.RefundStatus.equals("8")) return map("code", 400, "message", "订单不是退款中状态", "data", map());
            String amount = q.s("amount").trim();
            try {
                // An empty amount means the full payable amount; others are rounded to cents, so
                // "12.345" gives "12.35".
                amount = amount.isEmpty() ? o.PayableAmount : money(amount);
            } catch (NumberFormatException e) {
                return map("code", 400, "message", "金额错误", "data", map());
            }
            // The amount must be above zero and no more than the payable amount, so with "30.00"
            // payable an amount of "40" is rejected.
            if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) <= 0 || new BigDecimal(amount).compareTo(new BigDecimal(o.PayableAmount)) > 0)
                return map("code", 400, "message", "金额错误", "data", map());
            o.RefundStatus = "11";
            o.Refund = amount;
        }
        return map("code", 200, "message", "成功", "data", orderJson(o));
    }

    String rsaSign(String plain) {
        try {
            // The key pair is made on first use for this instance only; a new instance signs with
            // a new key, and the public key is never sent out.
            if (alipayKey == null) { KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); alipayKey = g.generateKeyPair(); }
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(alipayKey.getPrivate());
            sig.update(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sig.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    static long now() { return System.currentTimeMillis() / 1000; }

    static String orderNo(Order o) {
        // A yyyyMMddHHmmss stamp of created plus the Id modulo 10000 in four digits, so Id 7 ends
        // in "0007" and Id 12345 ends in "2345". Id must be numeric.
        return DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(o.created)) + String.format("%04d", Long.parseLong(o.Id) % 10000);
    }

    /**
     * Rounds half up to two places, so "30" gives "30.00" and "9.995" gives "10.00". A non-numeric
     * value throws NumberFormatException, which only notice catches.
     */
    static String money(String s) { return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    /**
     * null or "" gives "", a path starting with "/" is prefixed with this server's base URL, and
     * any other value is returned unchanged.
     */
    String full(String path) { return path == null || path.isEmpty() ? "" : path.startsWith("/") ? baseUrl() + path : path; }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            // "%02X" on a byte gives two upper-case digits even for negative bytes, which the sign
            // comparisons depend on.
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02X", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns twice as many lowercase hex characters as the random bytes requested.
     */
    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }

    /**
     * Every id must parse as a long; an empty stream gives 0.
     */
    static long maxId(java.util.stream.Stream<String> ids) { return ids.mapToLong(Long::parseLong).max().orElse(0); }

    /**
     * Takes alternating String keys and values and keeps insertion order, which sets the field
     * order of the JSON; it needs an even number of arguments.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    interface Fn<T> { Object apply(T t); }
    /**
     * Maps in order into a new list; the input is not changed.
     */
    static <T> List<Object> list(List<T> items, Fn<T> f) { List<Object> out = new ArrayList<>(); for (T t : items) out.add(f.apply(t)); return out; }
    /**
     * Returns a mutable ArrayList so callers can sort the result.
     */
    static <T> List<T> filter(List<T> items, Predicate<T> keep) { return items.stream().filter(keep).collect(Collectors.toCollection(ArrayList::new)); }
    static <T> List<T> page(List<T> items, int page) {
        // The start index is computed as a long so that large page numbers cannot overflow int;
        // any start past the end gives an empty list.
        long from = (long) page * PAGE_SIZE;
        return from >= items.size() ? new ArrayList<>() : new ArrayList<>(items.subList((int) from, (int) Math.min(items.size(), from + PAGE_SIZE)));
    }

    /**
     * The lookups below scan their list in order, return the first match and give null when
     * nothing matches; callers check for that null.
     */
    User user(String id) { for (User u : db.users) if (u.userId.equals(id)) return u; return null; }
    Store store(String id) { for (Store s : db.stores) if (s.Id.equals(id)) return s; return null; }
    Product product(String id) { for (Product p : db.products) if (p.Id.equals(id)) return p; return null; }
    Employee employee(String id) { for (Employee e : db.employees) if (e.Id.equals(id)) return e; return null; }
    Order order(String id) { for (Order o : db.orders) if (o.Id.equals(id)) return o; return null; }
}
