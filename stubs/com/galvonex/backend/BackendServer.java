/*
 * Stand-in for the app's backend, which can't be had here: JSON over HTTP on loopback (JDK HttpServer).
 * The app's base-URL string resources (res/values/server.xml) point here; the first path segment names the
 * base (api, my, sys, notify, ...) and every base is served by the same routes. Accounts, devices, tab bar and
 * usage come from the data file backend/backend-data.json; tokens and one-time codes are issued and checked in
 * memory. JSON goes out as UTF-8 WITHOUT a charset in Content-Type, as the app re-decodes bodies that Volley
 * read as ISO-8859-1. The shared cipher lives in BackendCrypto.
 */
package com.galvonex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class BackendServer {

    public static final int DEFAULT_PORT = 18080;
    /** First path segments that name a base URL of the app (server.xml). */
    private static final List<String> BASES = List.of("api", "api-dev", "my", "member", "sys", "sys-test",
            "notify", "notify-test", "s104");
    private static final int MAX_LOGIN_FAILURES = 5;
    private static final int MAX_SMS_TRIES = 3;
    private static final long AUTH_TOKEN_MILLIS = 10 * 60_000L;
    private static final long LOCK_MILLIS = 15 * 60_000L;
    private static final long SMS_CODE_MILLIS = 2 * 60_000L;
    private static final long MEMBER_SESSION_MILLIS = 8 * 3600_000L;
    private static final long SMS_SESSION_MILLIS = 2 * 3600_000L;

    /** A server key pair handed out by AuthTokenEN: the authtoken and the cipher key `en`, for one device. */
    private static final class AuthToken {
        String token, en, identifier;
        long issued;
    }

    /** A signed-in device: member login (member set) or SMS login (mobile set). */
    private static final class Session {
        JsonObject member;
        String mobile, identifier, authToken;
        long expires;
    }

    private static final class SmsCode {
        String code, identifier;
        long expires;
        int tries;
    }

    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, AuthToken> authTokens = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> bearerTokens = new ConcurrentHashMap<>();
    /** uid -> {failed tries, time of the last one}; the count lapses LOCK_MILLIS after the last failure. */
    private final Map<String, long[]> loginFailures = new ConcurrentHashMap<>();
    private final Map<String, SmsCode> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> smsVerified = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;

    public BackendServer() {
        this(readData());
    }

    public BackendServer(JsonObject data) {
        this.data = data;
    }

    static JsonObject readData() {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/backend-data.json")) {
            if (in == null) throw new IllegalStateException("backend/backend-data.json is not on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void start(int port) throws IOException {
        if (http != null) return;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public synchronized int port() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** The last SMS code sent to a number (the stand-in's "SMS" is this and a line on stdout). */
    public String lastSmsCode(String mobile) {
        SmsCode c = smsCodes.get(mobile);
        return c == null ? null : c.code;
    }

    /** Uploaded fake-cell-site records, in arrival order. */
    public List<String> uploads() {
        return new ArrayList<>(uploads);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("backend stand-in on http://127.0.0.1:" + server.port() + "/");
    }

    // ---------------------------------------------------------------------------------------------- requests

    private static final class Req {
        HttpExchange ex;
        String route;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        JsonObject json;

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v.trim();
        }

        String param(String name) {
            String v = form.get(name);
            return v == null ? "" : v.trim();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.ex = ex;
            String path = ex.getRequestURI().getPath();
            List<String> segments = new ArrayList<>(List.of(path.replaceAll("^/+", "").split("/")));
            if (segments.size() > 1 && BASES.contains(segments.get(0))) segments.remove(0);
            r.route = String.join("/", segments).toLowerCase();
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && type != null && type.contains("json")) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) r.json = e.getAsJsonObject();
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), r.form);
            }
            route(r);
        } catch (Exception e) {
            JsonObject o = basic("0", "伺服器錯誤：" + e);
            send(ex, 500, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        if (r.route.startsWith("img/")) {
            image(r);
            return;
        }
        switch (r.route) {
            case "robots.txt": text(r, 200, "text/plain", "User-agent: *\nDisallow: /\n"); return;
            case "tabinfo/navbar": json(r, navBar(r)); return;
            case "profile/profilestatus": json(r, profileStatus(r)); return;
            case "profile/register": json(r, register(r)); return;
            case "service/server/notification/registration": json(r, notificationRegistration(r)); return;
            case "pushservice/setnotificationisfetched": json(r, notificationFetched(r)); return;
            case "chtmember/chtmemberauthtokenen": json(r, authTokenEN(r)); return;
            case "chtmember/chtmemberlogingatewayen": json(r, loginGatewayEN(r)); return;
            case "chtmember/chtmemberauthinfo": json(r, authInfo(r)); return;
            case "chtmember/chtmemberinfoen": json(r, memberInfoEN(r)); return;
            case "chtmember/devicemenu": json(r, deviceMenu(r)); return;
            case "chtmember/chtvip_indivisual": json(r, vipIndividual(r)); return;
            case "chtmember/chtviplevel": json(r, vipLevel(r)); return;
            case "chtmember/appssohostrequest": ssoHostRequest(r); return;
            case "smsauth/getotp": json(r, getOtp(r)); return;
            case "smsauth/verifyotp": json(r, verifyOtp(r)); return;
            case "smsauth/renewaltoken": json(r, renewalToken(r)); return;
            case "service/server/auth/token": authTokenForService(r); return;
            case "bill/billquotaforwidget": json(r, billQuotaForWidget(r)); return;
            case "mobile/uploadspeedtestdata": json(r, uploadSpeedTest(r)); return;
            case "mobile/fakebaselog": json(r, fakeBaseLog(r)); return;
            default: text(r, 404, "text/plain", "no such path: " + r.ex.getRequestURI().getPath());
        }
    }

    // ---------------------------------------------------------------------------------------------- tab bar

    private JsonObject navBar(Req r) {
        String zone = r.query.getOrDefault("zone", "");
        List<JsonObject> tabs = new ArrayList<>();
        String base = "http://" + r.header("Host") + "/";
        for (JsonElement e : data.getAsJsonArray("tabs")) {
            JsonObject t = e.getAsJsonObject();
            if (!contains(t.getAsJsonArray("zones"), zone)) continue;
            JsonObject tab = t.deepCopy();
            tab.remove("zones");
            String name = t.get("icon").getAsString();
            tab.addProperty("icon", base + "img/" + hex(t, "color") + "/" + name + ".png");
            tab.addProperty("iconFocus", base + "img/" + hex(t, "colorFocus") + "/" + name + ".png");
            tab.addProperty("start", str(t, "twStartTime"));
            tab.addProperty("end", str(t, "twEndTime"));
            tab.addProperty("headerButtonImage", "");
            tab.addProperty("headerButtonUrl", "");
            tab.addProperty("headerLeftButtonImage", t.get("isShowHeaderLeftButton").getAsBoolean()
                    ? base + "img/" + hex(t, "headerTitleColor") + "/back.png" : "");
            tabs.add(tab);
        }
        if (tabs.isEmpty()) return basic("0", "查無此區域的頁籤設定：" + zone);
        tabs.sort((a, b) -> Integer.compare(Integer.parseInt(str(a, "rank")), Integer.parseInt(str(b, "rank"))));
        JsonObject o = basic("1", "成功");
        o.addProperty("status", "1");
        o.addProperty("AccountType", "");
        JsonArray list = new JsonArray();
        tabs.forEach(list::add);
        o.add("list", list);
        return o;
    }

    /** A plain placeholder icon: a 48x48 square of the colour named in the path (img/RRGGBB/name.png). */
    private void image(Req r) throws IOException {
        String[] parts = r.route.split("/");
        if (parts.length != 3 || !parts[1].matches("[0-9a-f]{6}") || !parts[2].endsWith(".png")) {
            text(r, 404, "text/plain", "no such image");
            return;
        }
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        int rgb = new Color(Integer.parseInt(parts[1], 16)).getRGB();
        for (int y = 4; y < 44; y++) for (int x = 4; x < 44; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(r.ex, 200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------------------------------------- profile, push

    private JsonObject profileStatus(Req r) {
        String identifier = r.header("identifier");
        if (identifier.isEmpty()) return basic("0", "缺少裝置識別碼。");
        String otpw = r.header("otpw");
        if (!otpw.isEmpty() && session(otpw) == null) return basic("0", "認證失敗。");
        Map<String, String> p = profiles.get(identifier);
        String deviceNo = r.header("deviceno");
        boolean registered = p != null && p.getOrDefault("PushId", "").equals(r.header("pushId"))
                && (deviceNo.isEmpty() || List.of(p.getOrDefault("Numbers", "").split(",")).contains(deviceNo));
        return basic("1", registered ? "已註冊" : "未註冊");
    }

    /** Stores the device's profile; answers in the encrypted envelope that utilitys.decryptResponse opens. */
    private JsonObject register(Req r) {
        String identifier = r.param("identifier").isEmpty() ? r.header("identifier") : r.param("identifier");
        if (identifier.isEmpty()) return basic("0", "缺少裝置識別碼。");
        if (!r.param("DeviceType").equals("Android") && !r.param("DeviceType").equals("iOS"))
            return basic("0", "裝置類型錯誤。");
        String otpw = r.header("otpw");
        if (!otpw.isEmpty() && session(otpw) == null) return basic("0", "認證失敗。");
        profiles.put(identifier, new HashMap<>(r.form));
        JsonObject answer = basic("1", "註冊成功");
        JsonObject o = new JsonObject();
        o.addProperty("Encrypted", "true");
        o.addProperty("Data", BackendCrypto.encrypt(answer.toString(),
                BackendCrypto.envelopeKey(str(data, "packageName")), BackendCrypto.deviceIv(identifier)));
        return o;
    }

    private JsonObject notificationRegistration(Req r) {
        String device = r.param("device"), token = r.param("token");
        if (device.isEmpty() || token.isEmpty()) return basic("0", "缺少 device 或 token。");
        pushTokens.put(device, token);
        return basic("1", "成功");
    }

    private JsonObject notificationFetched(Req r) {
        if (r.param("msgkey").isEmpty()) return basic("0", "缺少 msgkey。");
        uploads.add("fetched:" + r.param("pushid") + "," + r.param("msgkey") + "," + r.param("actid"));
        return basic("1", "成功");
    }

    // ---------------------------------------------------------------------------------------------- member login

    private JsonObject authTokenEN(Req r) {
        String identifier = r.header("identifier");
        if (identifier.isEmpty()) return basic("0", "缺少裝置識別碼。");
        AuthToken a = new AuthToken();
        a.token = randomHex(32);
        a.en = randomKey(32);
        a.identifier = identifier;
        a.issued = System.currentTimeMillis();
        authTokens.put(a.token, a);
        JsonObject d = new JsonObject();
        d.addProperty("siteid", str(data, "siteId"));
        d.addProperty("authtoken", a.token);
        d.addProperty("en", a.en);
        JsonObject o = basic("1", "成功");
        o.add("data", d);
        return o;
    }

    private JsonObject loginGatewayEN(Req r) {
        AuthToken a = authTokens.get(r.param("authtoken"));
        String identifier = r.header("identifier");
        if (a == null || System.currentTimeMillis() - a.issued > AUTH_TOKEN_MILLIS || !a.identifier.equals(identifier))
            return gateway("-92", "驗證失敗", null);
        if (r.param("uid").isEmpty() || r.param("pw").isEmpty()) return gateway("-91", "資料輸入錯誤", null);
        String iv = identifier; // the app encrypts uid/pw with ANDROID_ID as the IV as it is (CryptoHelper pads or cuts it)
        String uid = BackendCrypto.decrypt(r.param("uid"), a.en, iv);
        String pw = BackendCrypto.decrypt(r.param("pw"), a.en, iv);
        if (uid == null || pw == null) return gateway("-94", "驗證錯誤", null);
        if (uid.isEmpty() || pw.isEmpty()) return gateway("-91", "資料輸入錯誤", null);
        long now = System.currentTimeMillis();
        long[] tries = loginFailures.get(uid);
        int failures = tries == null || now - tries[1] > LOCK_MILLIS ? 0 : (int) tries[0];
        if (failures >= MAX_LOGIN_FAILURES) return gateway("1032", "帳號已鎖定", null);
        JsonObject m = member(uid);
        if (m == null || !str(m, "password").equals(pw)) {
            loginFailures.put(uid, new long[]{failures + 1, now});
            return failures + 1 >= MAX_LOGIN_FAILURES ? gateway("1033", "帳號已鎖定", null)
                    : gateway("-93", "帳號或密碼錯誤", null);
        }
        if (!m.get("isMember").getAsBoolean()) return gateway("1028", "尚未成為會員", null);
        loginFailures.remove(uid);
        Session s = new Session();
        s.member = m;
        s.identifier = identifier;
        s.authToken = a.token;
        s.expires = System.currentTimeMillis() + MEMBER_SESSION_MILLIS;
        String otpw = randomHex(40);
        sessions.put(otpw, s);
        return gateway("1", "成功", otpw);
    }

    private static JsonObject gateway(String code, String msg, String otpw) {
        JsonObject d = new JsonObject();
        d.addProperty("result", code);
        d.addProperty("msg", msg);
        d.addProperty("otpw", otpw == null ? "" : otpw);
        JsonObject o = basic(otpw == null ? "0" : "1", msg);
        o.add("data", d);
        return o;
    }

    private JsonObject authInfo(Req r) {
        Session s = session(r.header("otpw"));
        if (s == null) return basic("0", "認證失敗。");
        JsonObject d = new JsonObject();
        d.addProperty("Account", s.member != null ? str(s.member, "account") : s.mobile);
        JsonObject o = basic("1", "成功");
        o.add("data", d);
        return o;
    }

    /** Member data encrypted with the login's key `en` and the device IV (utilitys.decryptMemberInfo). */
    private JsonObject memberInfoEN(Req r) {
        Session s = session(r.header("otpw"));
        if (s == null || s.member == null || !r.param("authtoken").equals(s.authToken)) return basic("0", "認證失敗。");
        AuthToken a = authTokens.get(s.authToken);
        if (a == null) return basic("0", "認證失敗。");
        JsonObject m = s.member;
        String identifier = r.header("identifier").isEmpty() ? s.identifier : r.header("identifier");
        JsonObject info = new JsonObject();
        info.addProperty("Sn", str(m, "sn"));
        info.addProperty("Userid", str(m, "uid"));
        info.addProperty("Account", str(m, "account"));
        info.addProperty("Nickname", str(m, "nickname"));
        info.addProperty("Birthday", str(m, "birthday"));
        info.addProperty("Mobile", str(m, "mobile"));
        info.addProperty("City", str(m, "city"));
        info.addProperty("Town", str(m, "town"));
        info.addProperty("Email", str(m, "email"));
        info.addProperty("Gender", str(m, "gender"));
        info.addProperty("IsMobileVIP", Integer.parseInt(str(m.getAsJsonObject("vip"), "level")) > 0);
        info.addProperty("Identifier", identifier);
        info.addProperty("CustomerId", str(m, "account"));
        info.addProperty("UserType", 1);
        info.addProperty("MemberType", m.get("memberType").getAsInt());
        info.addProperty("MobileLogin", str(m, "uid").matches("09\\d{8}") ? "Y" : "N");
        info.addProperty("Name", str(m, "name"));
        info.addProperty("IsCHTMember", true);
        info.addProperty("IsValidUser", true);
        info.addProperty("result", "1");
        info.addProperty("msg", "成功");
        JsonObject d = new JsonObject();
        d.addProperty("ChtMemberInfoEN", BackendCrypto.encrypt(info.toString(), a.en, BackendCrypto.deviceIv(identifier)));
        JsonObject o = basic("1", "成功");
        o.add("data", d);
        return o;
    }

    /** The session's devices, encrypted with a fresh key and the 100-second time key the app derives. */
    private JsonObject deviceMenu(Req r) {
        Session s = session(r.header("otpw"));
        if (s == null) return basicInt(0, "認證失敗。");
        JsonArray list = new JsonArray();
        String pidHash = sha256(s.member != null ? str(s.member, "pid").toUpperCase() : "");
        int index = 0;
        for (JsonObject dev : devices(s)) {
            JsonObject d = new JsonObject();
            String no = str(dev, "deviceNo");
            d.addProperty("deviceNo", no);
            d.addProperty("deviceType", str(dev, "deviceType"));
            d.addProperty("AliasOfCustom", str(dev, "alias"));
            d.addProperty("AliasOfDefault", str(dev, "aliasDefault"));
            d.addProperty("AttachedNo", "");
            d.addProperty("BindingType", s.member != null ? "member" : "sms");
            d.addProperty("contractRate", str(dev, "contractRate"));
            d.addProperty("index", index++);
            d.addProperty("NoAreaDeviceNo", str(dev, "deviceType").equals("市內電話") && no.startsWith("0")
                    ? no.substring(2) : no);
            d.addProperty("PidHash", pidHash);
            d.addProperty("show", true);
            list.add(d);
        }
        String key = randomKey(32);
        JsonObject d = new JsonObject();
        d.addProperty("result", "1");
        d.addProperty("msg", "成功");
        d.addProperty("key", key);
        d.addProperty("list", BackendCrypto.encrypt(list.toString(), key, BackendCrypto.timeKey(System.currentTimeMillis())));
        JsonObject o = basicInt(1, "成功");
        o.add("data", d);
        return o;
    }

    private JsonObject vipIndividual(Req r) {
        Session s = session(r.header("otpw"));
        if (s == null) return basicInt(0, "認證失敗。");
        JsonObject vip = vipOf(s);
        JsonObject d = new JsonObject();
        d.addProperty("_customerId", s.member != null ? str(s.member, "account") : s.mobile);
        d.addProperty("vipLevel", str(vip, "level"));
        d.addProperty("nextVipLevel", str(vip, "next"));
        d.addProperty("avgAmt", vip.get("avgAmt").getAsFloat());
        d.addProperty("amtExpectedForNextVipLevel", vip.get("amtForNext").getAsFloat());
        JsonObject o = basicInt(1, "成功");
        o.addProperty("status", 1);
        o.addProperty("AccountType", s.member != null ? "Member" : "SMS");
        o.add("data", d);
        return o;
    }

    private JsonObject vipLevel(Req r) {
        Session s = session(r.header("otpw"));
        if (s == null) return basicInt(0, "認證失敗。");
        JsonObject dev = device(s, r.header("deviceno"));
        if (dev == null) return basicInt(0, "查無此設備。");
        JsonObject vip = vipOf(s);
        JsonObject d = new JsonObject();
        d.addProperty("VIPLevel", str(vip, "level"));
        d.addProperty("VIPFlag_ForChatService", vip.get("chatFlag").getAsInt());
        JsonObject o = basicInt(1, "成功");
        o.addProperty("status", 1);
        o.addProperty("AccountType", s.member != null ? "Member" : "SMS");
        o.add("data", d);
        o.addProperty("設備種類", str(dev, "deviceType"));
        o.addProperty("設備號碼", str(dev, "deviceNo"));
        return o;
    }

    /** Single sign-on into a web page: checks the otpw packed (hex of UTF-8) into `intention`, then redirects. */
    private void ssoHostRequest(Req r) throws IOException {
        Map<String, String> intention = new HashMap<>();
        try {
            byte[] b = new BigInteger(r.query.getOrDefault("intention", "0"), 16).toByteArray();
            int from = b.length > 0 && b[0] == 0 ? 1 : 0;
            parseForm(new String(b, from, b.length - from, StandardCharsets.UTF_8), intention);
        } catch (NumberFormatException e) {
            // falls through to the refusal below
        }
        Session s = session(intention.getOrDefault("otpw", ""));
        String uid = intention.getOrDefault("uid", "");
        String target = intention.getOrDefault("channelurl", "");
        boolean sameUser = s != null && (s.member != null
                ? uid.equals(str(s.member, "account")) || uid.equals(str(s.member, "uid")) : uid.equals(s.mobile));
        if (!sameUser || !target.matches("https?://.*")) {
            text(r, 403, "text/html", "<html><body><p>認證失敗。</p></body></html>");
            return;
        }
        r.ex.getResponseHeaders().set("Location", target);
        send(r.ex, 302, "text/plain", new byte[0]);
    }

    // ---------------------------------------------------------------------------------------------- SMS login

    private JsonObject getOtp(Req r) {
        String mobile = r.param("mobileno");
        if (!mobile.matches("09\\d{8}")) return basic("0", "行動電話號碼格式錯誤。");
        if (r.param("pid").isEmpty()) return basic("0", "請輸入身分證字號。");
        if (!smsPidMatches(mobile, r.param("pid"))) return basic("0", "門號與身分證字號不符。");
        SmsCode c = new SmsCode();
        c.code = String.format("%04d", random.nextInt(10000));
        c.identifier = r.param("identifier");
        c.expires = System.currentTimeMillis() + SMS_CODE_MILLIS;
        smsCodes.put(mobile, c);
        System.out.println("[backend] SMS to " + mobile + ": login code " + c.code);
        return basic("1", "簡訊登入碼已發送");
    }

    private JsonObject verifyOtp(Req r) {
        String mobile = r.param("mobileno");
        SmsCode c = smsCodes.get(mobile);
        if (c == null) return smsAnswer(0, "請先取得簡訊登入碼。", mobile, "");
        if (System.currentTimeMillis() > c.expires || c.tries >= MAX_SMS_TRIES) {
            smsCodes.remove(mobile);
            return smsAnswer(0, "簡訊登入碼已失效，請重新取得。", mobile, "");
        }
        if (!c.code.equals(r.param("smsotp")) || !c.identifier.equals(r.param("identifier"))) {
            c.tries++;
            return smsAnswer(0, "簡訊登入碼錯誤。", mobile, "");
        }
        smsCodes.remove(mobile);
        smsVerified.put(mobile, r.param("identifier"));
        return smsAnswer(1, "成功", mobile, newSmsSession(mobile, r.param("identifier")));
    }

    private JsonObject renewalToken(Req r) {
        String mobile = r.param("mobileno");
        if (!smsPidMatches(mobile, r.param("pid")) || !r.param("identifier").equals(smsVerified.get(mobile)))
            return smsAnswer(0, "認證失敗。", mobile, "");
        sessions.values().removeIf(s -> mobile.equals(s.mobile) && r.param("identifier").equals(s.identifier));
        return smsAnswer(1, "成功", mobile, newSmsSession(mobile, r.param("identifier")));
    }

    private String newSmsSession(String mobile, String identifier) {
        Session s = new Session();
        s.mobile = mobile;
        s.identifier = identifier;
        s.expires = System.currentTimeMillis() + SMS_SESSION_MILLIS;
        String token = randomHex(40);
        sessions.put(token, s);
        return token;
    }

    private static JsonObject smsAnswer(int result, String msg, String mobile, String token) {
        JsonObject o = basicInt(result, msg);
        o.addProperty("mobileno", mobile);
        o.addProperty("clienttoken", token);
        return o;
    }

    private boolean smsPidMatches(String mobile, String pid) {
        for (JsonElement e : data.getAsJsonArray("smsNumbers")) {
            JsonObject n = e.getAsJsonObject();
            if (str(n, "mobileno").equals(mobile)) return str(n, "pid").equalsIgnoreCase(pid);
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------- other services

    /** The service token (servsys): needs a valid otpw; a held Bearer token is replaced by the new one. */
    private void authTokenForService(Req r) throws IOException {
        Session s = session(r.param("otpw"));
        if (s == null) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "invalid_otpw");
            o.addProperty("message", "認證失敗。");
            send(r.ex, 401, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String auth = r.header("Authorization");
        if (auth.startsWith("Bearer ")) bearerTokens.remove(auth.substring(7).trim());
        String token = randomHex(48);
        bearerTokens.put(token, s);
        JsonObject user = new JsonObject();
        user.addProperty("id", s.member != null ? str(s.member, "account") : s.mobile);
        user.addProperty("name", s.member != null ? str(s.member, "name") : "");
        user.addProperty("email", s.member != null ? str(s.member, "email") : "");
        user.addProperty("phone", s.member != null ? str(s.member, "mobile") : s.mobile);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("refreshToken", randomHex(48));
        o.addProperty("tokenType", "Bearer");
        o.addProperty("expiresIn", 3600);
        o.add("user", user);
        json(r, o);
    }

    private JsonObject billQuotaForWidget(Req r) {
        Session s = session(r.header("otpw"));
        if (s == null) return basic("0", "認證失敗。");
        JsonObject dev = device(s, r.header("deviceno"));
        if (dev == null || !str(dev, "deviceType").equals("行動電話")) return basic("0", "尚未將此門號設定為常用門號。");
        JsonObject o = basic("1", "成功");
        o.addProperty("通訊類型", str(dev, "deviceType"));
        JsonElement usage = data.getAsJsonObject("usage").get(str(dev, "deviceNo"));
        if (usage != null) usage.getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue().deepCopy()));
        return o;
    }

    /** speedTestData: comma-separated record whose ninth field is the device number. */
    private JsonObject uploadSpeedTest(Req r) {
        String[] fields = r.param("speedTestData").split(",", -1);
        if (fields.length < 9 || fields[0].isEmpty() || fields[8].isEmpty()) return basic("0", "資料格式錯誤。");
        uploads.add("speedtest:" + r.param("speedTestData"));
        return basic("1", "成功");
    }

    private JsonObject fakeBaseLog(Req r) {
        JsonObject j = r.json;
        if (j == null || str(j, "identifier").isEmpty() || !str(j, "status").matches("true|false"))
            return basic("0", "資料格式錯誤。");
        uploads.add("fakebase:" + str(j, "identifier") + "," + str(j, "loginId") + "," + str(j, "status"));
        return basic("1", "成功");
    }

    // ---------------------------------------------------------------------------------------------- helpers

    private Session session(String otpw) {
        Session s = otpw == null || otpw.isEmpty() ? null : sessions.get(otpw);
        if (s != null && System.currentTimeMillis() > s.expires) {
            sessions.remove(otpw);
            return null;
        }
        return s;
    }

    private JsonObject member(String uid) {
        for (JsonElement e : data.getAsJsonArray("members")) {
            if (str(e.getAsJsonObject(), "uid").equals(uid)) return e.getAsJsonObject();
        }
        return null;
    }

    private List<JsonObject> devices(Session s) {
        List<JsonObject> out = new ArrayList<>();
        if (s.member != null) {
            for (JsonElement e : s.member.getAsJsonArray("devices")) out.add(e.getAsJsonObject());
        } else {
            JsonObject d = new JsonObject();
            d.addProperty("deviceNo", s.mobile);
            d.addProperty("deviceType", "行動電話");
            out.add(d);
        }
        return out;
    }

    private JsonObject device(Session s, String deviceNo) {
        for (JsonObject d : devices(s)) if (str(d, "deviceNo").equals(deviceNo)) return d;
        return null;
    }

    /** VIP data of the session's member, or of the member who holds the SMS session's number. */
    private JsonObject vipOf(Session s) {
        JsonObject m = s.member;
        if (m == null) {
            for (JsonElement e : data.getAsJsonArray("members"))
                if (str(e.getAsJsonObject(), "mobile").equals(s.mobile)) m = e.getAsJsonObject();
        }
        if (m != null) return m.getAsJsonObject("vip");
        JsonObject none = new JsonObject();
        none.addProperty("level", "0");
        none.addProperty("next", "1");
        none.addProperty("avgAmt", 0f);
        none.addProperty("amtForNext", 0f);
        none.addProperty("chatFlag", 0);
        return none;
    }

    private static JsonObject basic(String result, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject basicInt(int result, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("msg", msg);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String hex(JsonObject o, String key) {
        return str(o, key).replace("#", "").toLowerCase();
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) if (e.getAsString().equals(value)) return true;
        return false;
    }

    private String randomHex(int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) b.append(Integer.toHexString(random.nextInt(16)));
        return b.toString();
    }

    private String randomKey(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        while (b.length() < length) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    private static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void json(Req r, JsonObject o) throws IOException {
        send(r.ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void text(Req r, int status, String type, String body) throws IOException {
        send(r.ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
