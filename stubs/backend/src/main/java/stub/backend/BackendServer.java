/*
 * Stand-in for the app's own server, written for this project. It implements the HTTP paths that
 * network.ApiService and network.FeedbackApi call (sign-in, profile, heartbeat, plans, orders and
 * payment verification, reviews, feedback), with all data held in memory:
 *   - billing always answers unpaid: profiles are never VIP and never on trial, orders are recorded
 *     but stay "unpaid", and payment verification always answers success=false;
 *   - sign-in is a plain stand-in: phone + password accounts, any non-empty WeChat code, random
 *     bearer tokens;
 *   - reviews and feedback (multipart, with images) are stored and listed for real.
 * Errors are a non-2xx status with {"detail": "<text>"}: 400 bad input, 401 missing or unknown
 * token, 404 unknown path.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class BackendServer {

    /** Largest request body accepted (feedback images included). */
    private static final int MAX_BODY = 20 * 1024 * 1024;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** Display plans: type -> {name, price}. */
    private static final Map<String, Object[]> PLANS = new LinkedHashMap<>();

    static {
        PLANS.put("monthly", new Object[] {"月度会员", 18.0});
        PLANS.put("quarterly", new Object[] {"季度会员", 45.0});
        PLANS.put("yearly", new Object[] {"年度会员", 128.0});
        PLANS.put("lifetime", new Object[] {"终身会员", 298.0});
    }

    /** Feedback as stored, readable by tests. */
    public static final class StoredFeedback {
        public final String id;
        public final String userId;
        public final String type;
        public final String content;
        public final List<String> imageNames;
        public final List<byte[]> images;
        final String createdAt;

        StoredFeedback(String id, String userId, String type, String content,
                       List<String> imageNames, List<byte[]> images, String createdAt) {
            this.id = id;
            this.userId = userId;
            this.type = type;
            this.content = content;
            this.imageNames = Collections.unmodifiableList(imageNames);
            this.images = Collections.unmodifiableList(images);
            this.createdAt = createdAt;
        }

        public int imageCount() {
            return images.size();
        }
    }

    private static final class User {
        final String id;
        String phone;
        String password;
        String account;
        String wechatCode;
        String wechatId;
        String nickname;

        User(String id) {
            this.id = id;
        }

        /** Name shown on reviews. */
        String displayName() {
            if (nickname != null && !nickname.isEmpty()) return nickname;
            if (phone != null && !phone.isEmpty()) return phone;
            if (account != null && !account.isEmpty()) return account;
            return "匿名用户";
        }
    }

    private static final class Order {
        String id;
        String userId;
        String planType;
        double amount;
        String payMethod;
        String createdAt;
    }

    private static final class Review {
        String id;
        String userName;
        int rating;
        String content;
        String createdAt;
    }

    /** Thrown by handlers to answer a non-2xx status with {"detail": message}. */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    private final Object lock = new Object();

    // All below guarded by lock.
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();         // token -> user id
    private final Map<String, Integer> heartbeats = new HashMap<>();    // token -> count
    private final List<Order> orders = new ArrayList<>();              // newest first
    private final List<Review> reviews = new ArrayList<>();            // newest first
    private final List<StoredFeedback> feedback = new ArrayList<>();   // newest first

    private final HttpServer server;
    private final ExecutorService executor;

    private BackendServer(HttpServer server) {
        this.server = server;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 on a free port. */
    public static BackendServer start() throws IOException {
        return start(0);
    }

    static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendServer backend = new BackendServer(http);
        http.start();
        return backend;
    }

    /** "http://127.0.0.1:&lt;port&gt;", usable as ApiService.BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Manual run: {@code java stub.backend.BackendServer [port]} (default 8000). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        BackendServer backend = start(port);
        System.out.println("Stand-in backend listening on " + backend.baseUrl());
    }

    // ==================== read accessors for tests ====================

    /** Stored feedback, newest first. */
    public List<StoredFeedback> feedback() {
        synchronized (lock) {
            return new ArrayList<>(feedback);
        }
    }

    /** Heartbeats received with this token. */
    public int heartbeatCount(String token) {
        synchronized (lock) {
            return heartbeats.getOrDefault(token, 0);
        }
    }

    // ==================== dispatch ====================

    private void handle(HttpExchange ex) throws IOException {
        int status;
        Object answer;
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            byte[] body = readBody(ex.getRequestBody());
            synchronized (lock) {
                answer = route(ex, method, path, body);
            }
            status = 200;
        } catch (HttpError e) {
            status = e.status;
            answer = detail(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = detail("服务器内部错误: " + e);
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String method, String path, byte[] body) throws HttpError {
        String expected;
        switch (path) {
            case "/api/auth/login":
            case "/api/auth/register":
            case "/api/auth/wechat_login":
            case "/api/user/heartbeat":
            case "/api/user/deactivate":
            case "/api/user/bind_account":
            case "/api/payment/alipay_order":
            case "/api/payment/wechat_order":
            case "/api/payment/mock_order":
            case "/api/payment/alipay_verify":
            case "/api/review/submit":
            case "/api/feedback/submit":
                expected = "POST";
                break;
            case "/api/user/profile":
            case "/api/app/config":
            case "/api/vip/plans":
            case "/api/payment/orders":
            case "/api/review/list":
            case "/api/feedback/list":
                expected = "GET";
                break;
            default:
                throw new HttpError(404, "Not Found");
        }
        if (!expected.equals(method)) {
            throw new HttpError(405, "Method Not Allowed");
        }
        switch (path) {
            case "/api/auth/login": return login(json(body));
            case "/api/auth/register": return register(json(body));
            case "/api/auth/wechat_login": return wechatLogin(json(body));
            case "/api/user/profile": return profile(requireUser(ex));
            case "/api/user/heartbeat": return heartbeat(ex);
            case "/api/user/deactivate": return deactivate(requireUser(ex));
            case "/api/user/bind_account": return bindAccount(requireUser(ex), json(body));
            case "/api/app/config": return appConfig();
            case "/api/vip/plans": return plans();
            case "/api/payment/alipay_order": return createOrder(requireUser(ex), json(body), "alipay");
            case "/api/payment/wechat_order": return createOrder(requireUser(ex), json(body), "wechat");
            case "/api/payment/mock_order": return createOrder(requireUser(ex), json(body), "mock");
            case "/api/payment/alipay_verify": return verify(requireUser(ex), json(body));
            case "/api/payment/orders": return listOrders(requireUser(ex));
            case "/api/review/list": return listReviews(query(ex));
            case "/api/review/submit": return submitReview(requireUser(ex), json(body));
            case "/api/feedback/list": return listFeedback(requireUser(ex), query(ex));
            case "/api/feedback/submit": return submitFeedback(ex, body);
            default: throw new HttpError(404, "Not Found");
        }
    }

    // ==================== auth ====================

    private Object register(JsonObject req) throws HttpError {
        String phone = trimmed(req, "phone");
        String password = string(req, "password");
        requireCredentials(phone, password, "手机号");
        if (findByLogin(phone) != null) {
            throw new HttpError(409, "该手机号已注册，请直接登录");
        }
        User user = newUser();
        user.phone = phone;
        user.password = password;
        return authResponse(user);
    }

    private Object login(JsonObject req) throws HttpError {
        String phone = trimmed(req, "phone");
        String password = string(req, "password");
        requireCredentials(phone, password, "手机号");
        User user = findByLogin(phone);
        if (user == null) {
            throw new HttpError(401, "账号不存在，请先注册");
        }
        if (!password.equals(user.password)) {
            throw new HttpError(401, "密码错误");
        }
        return authResponse(user);
    }

    private Object wechatLogin(JsonObject req) throws HttpError {
        String code = trimmed(req, "code");
        if (code == null || code.isEmpty()) {
            throw new HttpError(400, "缺少微信授权码");
        }
        User user = null;
        for (User u : users.values()) {
            if (code.equals(u.wechatCode)) {
                user = u;
                break;
            }
        }
        if (user == null) {
            user = newUser();
            user.wechatCode = code;
            user.wechatId = "wx_" + user.id;
            user.nickname = "微信用户" + user.id.substring(user.id.length() - 4);
        }
        return authResponse(user);
    }

    private Object bindAccount(User user, JsonObject req) throws HttpError {
        String account = trimmed(req, "account");
        String password = string(req, "password");
        requireCredentials(account, password, "账号");
        User other = findByLogin(account);
        if (other != null && other != user) {
            throw new HttpError(409, "该账号已被其他用户使用");
        }
        user.account = account;
        user.password = password;
        return profile(user);
    }

    private Object deactivate(User user) {
        users.remove(user.id);
        tokens.values().removeIf(user.id::equals);
        orders.removeIf(o -> o.userId.equals(user.id));
        return ok();
    }

    private Object heartbeat(HttpExchange ex) throws HttpError {
        requireUser(ex);
        String token = bearer(ex);
        heartbeats.merge(token, 1, Integer::sum);
        return ok();
    }

    private User newUser() {
        User user = new User("u" + ids.incrementAndGet());
        users.put(user.id, user);
        return user;
    }

    /** A user whose phone or bound account is this login name. */
    private User findByLogin(String login) {
        for (User u : users.values()) {
            if (login.equals(u.phone) || login.equals(u.account)) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> authResponse(User user) {
        String token = newToken();
        tokens.put(token, user.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", token);
        m.put("user_id", user.id);
        m.put("nickname", user.nickname);
        m.put("avatar_url", null);
        m.put("wechat_id", user.wechatId);
        m.putAll(unpaidMembership());
        return m;
    }

    private Map<String, Object> profile(User user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", user.id);
        m.put("nickname", user.nickname);
        m.put("account", user.account != null ? user.account : user.phone);
        m.put("avatar_url", null);
        m.putAll(unpaidMembership());
        return m;
    }

    private static Map<String, Object> unpaidMembership() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("is_vip", false);
        m.put("vip_expire_date", null);
        m.put("trial_active", false);
        m.put("trial_expire_date", null);
        return m;
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder("st_");
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ==================== config and plans ====================

    private Object appConfig() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("show_trial_status", true);
        m.put("allow_username_login", true);
        return m;
    }

    private Object plans() {
        Map<String, Object> plans = new LinkedHashMap<>();
        for (Map.Entry<String, Object[]> e : PLANS.entrySet()) {
            plans.put(e.getKey(), planInfo(e.getKey()));
        }
        return Collections.singletonMap("plans", plans);
    }

    private static Map<String, Object> planInfo(String type) {
        Object[] p = PLANS.get(type);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", p[0]);
        m.put("price", p[1]);
        return m;
    }

    // ==================== payment (always unpaid) ====================

    private Object createOrder(User user, JsonObject req, String payMethod) throws HttpError {
        String planType = trimmed(req, "plan_type");
        if (planType == null || !PLANS.containsKey(planType)) {
            throw new HttpError(400, "无效的套餐类型: " + planType);
        }
        Order order = new Order();
        order.id = "ORD" + System.currentTimeMillis() + ids.incrementAndGet();
        order.userId = user.id;
        order.planType = planType;
        order.amount = (Double) PLANS.get(planType)[1];
        order.payMethod = payMethod;
        order.createdAt = now();
        orders.add(0, order);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("order_id", order.id);
        if (payMethod.equals("wechat")) {
            m.put("appid", "WECHAT_APP_ID_PLACEHOLDER");
            m.put("partnerid", "STUB_PARTNER_ID");
            m.put("prepayid", "stub_prepay_" + order.id);
            m.put("package", "Sign=WXPay");
            m.put("noncestr", newToken().substring(3, 35));
            m.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            m.put("sign", "STUB_UNSIGNED");
        } else {
            m.put("order_string", "stub_unsigned_order&out_trade_no=" + order.id + "&plan_type=" + planType);
            m.put("plan_info", planInfo(planType));
        }
        return m;
    }

    private Object verify(User user, JsonObject req) {
        String orderId = string(req, "order_id");
        boolean known = false;
        for (Order o : orders) {
            if (o.id.equals(orderId) && o.userId.equals(user.id)) {
                known = true;
                break;
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("message", known ? "订单未支付：测试服务器不处理真实支付" : "订单不存在或未支付");
        m.put("is_vip", false);
        m.put("vip_expire_date", null);
        return m;
    }

    private Object listOrders(User user) {
        List<Object> list = new ArrayList<>();
        for (Order o : orders) {
            if (!o.userId.equals(user.id)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("order_id", o.id);
            m.put("plan_type", o.planType);
            m.put("amount", o.amount);
            m.put("status", "unpaid");
            m.put("pay_method", o.payMethod);
            m.put("created_at", o.createdAt);
            m.put("paid_at", null);
            list.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("orders", list);
        m.put("total", list.size());
        return m;
    }

    // ==================== reviews ====================

    private Object submitReview(User user, JsonObject req) throws HttpError {
        JsonElement r = req.get("rating");
        int rating;
        try {
            if (r == null || !r.isJsonPrimitive() || !r.getAsJsonPrimitive().isNumber()) throw new NumberFormatException();
            double d = r.getAsDouble();
            rating = (int) d;
            if (rating != d) throw new NumberFormatException();
        } catch (RuntimeException e) {
            throw new HttpError(400, "评分必须是1-5之间的整数");
        }
        if (rating < 1 || rating > 5) {
            throw new HttpError(400, "评分必须是1-5之间的整数");
        }
        Review review = new Review();
        review.id = "r" + ids.incrementAndGet();
        review.userName = user.displayName();
        review.rating = rating;
        review.content = string(req, "content");
        review.createdAt = now();
        reviews.add(0, review);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("message", "评价提交成功");
        m.put("review_id", review.id);
        return m;
    }

    private Object listReviews(Map<String, String> q) throws HttpError {
        int[] paging = paging(q);
        List<Object> page = new ArrayList<>();
        for (Review r : slice(reviews, paging)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.id);
            m.put("user_name", r.userName);
            m.put("avatar_url", null);
            m.put("rating", r.rating);
            m.put("content", r.content);
            m.put("created_at", r.createdAt);
            page.add(m);
        }
        return pageAnswer("reviews", page, reviews.size(), paging);
    }

    // ==================== feedback ====================

    private Object submitFeedback(HttpExchange ex, byte[] body) throws HttpError {
        // The form sends "Bearer " when signed out, so feedback is accepted without a user; a
        // token that is given must be known.
        String userId = bearer(ex) == null ? null : requireUser(ex).id;

        String boundary = Multipart.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) {
            throw new HttpError(400, "请求必须是 multipart/form-data");
        }
        List<Multipart.Part> parts;
        try {
            parts = Multipart.parse(body, boundary);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "表单格式错误: " + e.getMessage());
        }
        String type = null;
        String content = null;
        List<String> names = new ArrayList<>();
        List<byte[]> images = new ArrayList<>();
        for (Multipart.Part p : parts) {
            if (p.name.equals("images") && p.isFile()) {
                names.add(p.filename);
                images.add(p.data);
            } else if (p.name.equals("type") && !p.isFile()) {
                type = p.text().trim();
            } else if (p.name.equals("content") && !p.isFile()) {
                content = p.text().trim();
            }
        }
        if (type == null || type.isEmpty()) {
            throw new HttpError(400, "缺少反馈类型");
        }
        if (content == null || content.isEmpty()) {
            throw new HttpError(400, "反馈内容不能为空");
        }
        StoredFeedback fb = new StoredFeedback("f" + ids.incrementAndGet(), userId == null ? "" : userId,
                type, content, names, images, now());
        feedback.add(0, fb);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("message", "提交成功，感谢您的反馈！");
        m.put("feedback_id", fb.id);
        return m;
    }

    /** The signed-in user's own feedback, newest first. */
    private Object listFeedback(User user, Map<String, String> q) throws HttpError {
        List<StoredFeedback> mine = new ArrayList<>();
        for (StoredFeedback f : feedback) {
            if (f.userId.equals(user.id)) mine.add(f);
        }
        int[] paging = paging(q);
        List<Object> page = new ArrayList<>();
        for (StoredFeedback f : slice(mine, paging)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", f.id);
            m.put("user_id", f.userId);
            m.put("type", f.type);
            m.put("content", f.content);
            m.put("images", f.imageNames);
            m.put("status", "pending");
            m.put("created_at", f.createdAt);
            m.put("phone", user.phone);
            m.put("wechat_id", user.wechatId);
            page.add(m);
        }
        return pageAnswer("feedbacks", page, mine.size(), paging);
    }

    // ==================== helpers ====================

    private User requireUser(HttpExchange ex) throws HttpError {
        String token = bearer(ex);
        if (token == null) {
            throw new HttpError(401, "未登录，请先登录");
        }
        String userId = tokens.get(token);
        User user = userId == null ? null : users.get(userId);
        if (user == null) {
            throw new HttpError(401, "登录已失效，请重新登录");
        }
        return user;
    }

    /** The token of an "Authorization: Bearer &lt;token&gt;" header, or null if there is none. */
    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        h = h.trim();
        if (h.length() < 7 || !h.substring(0, 7).equalsIgnoreCase("Bearer ")) return null;
        String token = h.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    private static void requireCredentials(String login, String password, String what) throws HttpError {
        if (login == null || login.isEmpty()) {
            throw new HttpError(400, what + "不能为空");
        }
        if (password == null || password.isEmpty()) {
            throw new HttpError(400, "密码不能为空");
        }
    }

    /** The body as a JSON object; an empty body counts as {}. */
    private static JsonObject json(byte[] body) throws HttpError {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // fall through
        }
        throw new HttpError(400, "请求体必须是JSON对象");
    }

    /** A string member, or null when it is missing, null or not a primitive. */
    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String trimmed(JsonObject o, String key) {
        String s = string(o, key);
        return s == null ? null : s.trim();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** {page, page_size} from the query: page 1-based (default 1), page_size 1-100 (default 20). */
    private static int[] paging(Map<String, String> q) throws HttpError {
        int page = intParam(q, "page", 1);
        int size = intParam(q, "page_size", 20);
        if (page < 1 || size < 1 || size > 100) {
            throw new HttpError(400, "分页参数无效");
        }
        return new int[] {page, size};
    }

    private static int intParam(Map<String, String> q, String key, int dflt) throws HttpError {
        String v = q.get(key);
        if (v == null || v.isEmpty()) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "分页参数无效: " + key);
        }
    }

    private static <T> List<T> slice(List<T> all, int[] paging) {
        long from = (long) (paging[0] - 1) * paging[1];
        if (from >= all.size()) return Collections.emptyList();
        int to = (int) Math.min(all.size(), from + paging[1]);
        return all.subList((int) from, to);
    }

    private static Map<String, Object> pageAnswer(String key, List<Object> items, int total, int[] paging) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, items);
        m.put("total", total);
        m.put("page", paging[0]);
        m.put("page_size", paging[1]);
        return m;
    }

    private static Map<String, Object> ok() {
        return Collections.singletonMap("ok", true);
    }

    private static Map<String, Object> detail(String message) {
        return Collections.singletonMap("detail", message);
    }

    private static String now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(TIME);
    }

    private static byte[] readBody(InputStream in) throws IOException, HttpError {
        try (InputStream is = in) {
            byte[] data = is.readNBytes(MAX_BODY + 1);
            if (data.length > MAX_BODY) {
                throw new HttpError(413, "请求体过大");
            }
            return data;
        }
    }
}
