/*
 * Answers the SDK's account calls from memory on a loopback port rather than from a remote
 * service. Accounts, sessions and SMS codes live in maps that start() empties. No text message
 * leaves the process, and once started every https URL the JVM opens, whatever its host, reaches
 * this server as plain http.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's account server (api.example, sdk.example, portal.example): an in-memory
 * HTTP server on 127.0.0.1 that answers every path the SDK calls. Once started, every https URL
 * the JVM opens is routed to it, so the SDK keeps its own URLs. SMS it sends are kept in an
 * inbox per number; an SMS a phone sends to a gateway arrives by deliverSms.
 */
public class AccountServer {
    private static AccountServer instance;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> smsInbox = new HashMap<>();
    private final Map<String, String> gatewaySms = new HashMap<>();
    /** The code sent for each gateway SMS: every poll for that token answers the same one. */
    private final Map<String, String> gatewayCodes = new HashMap<>();
    /** The data of each role report received. */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
    private int nextId = 10001;

    private AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM, routes https to it, and clears its data. */
    public static synchronized AccountServer start() throws IOException {
        if (instance == null) {
            instance = new AccountServer();
            final int port = instance.server.getAddress().getPort();
            // Unlike real https, the URL's host and port are dropped, the request goes unencrypted
            // to this server, and runs of slashes in the path are collapsed before it is sent.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String query = u.getQuery() == null ? "" : "?" + quote(u.getQuery());
                    return new URL("http", "127.0.0.1", port, u.getPath().replaceAll("/+", "/") + query).openConnection();
                }
            });
        }
        // Each call to start() wipes every account, password, code and report, so nothing
        // registered before survives into the next run.
        synchronized (instance) {
            instance.users.clear();
            instance.passwords.clear();
            instance.smsInbox.clear();
            instance.gatewaySms.clear();
            instance.gatewayCodes.clear();
            instance.reports.clear();
        }
        return instance;
    }

    /** Registers an account, as a player would have done earlier; returns its user data. */
    public synchronized JSONObject addUser(String username, String password) throws Exception {
        return createUser(username, password);
    }

    /** The last SMS code this server sent to that number or account, or null. */
    public synchronized String smsSentTo(String number) {
        return smsInbox.get(number);
    }

    /** The carrier hands on an SMS that the phone with that number sent to a gateway. */
    public synchronized void deliverSms(String fromNumber, String text) {
        gatewaySms.put(text, fromNumber);
    }

    public synchronized JSONObject user(String username) {
        return users.get(username);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("/static/thumb/")) {
                // Any thumbnail path, whatever the user id in it, gets the same generated 8x8
                // single-colour PNG.
                body = thumbPng();
                type = "image/png";
            } else {
                String answer;
                synchronized (this) {
                    answer = answer(path, params);
                }
                if (answer == null) {
                    status = 404;
                    answer = "";
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(String path, Map<String, String> p) throws Exception {
        String username = p.get("username");
        JSONObject user = username == null ? null : users.get(username);
        switch (path) {
            case "/app/repact":
                return new JSONObject().put("code", 1).put("chid", "1").toString();
            case "/report":
                reports.add(new JSONObject(p.get("data")));
                return ok("上报成功");
            case "/user/pub/chkflagapi":
                return signedIn(user, p) ? ok("登录有效") : fail("登录已失效，请重新登录");
            case "/user/pub/randuserpwdapi": {
                String name;
                do {
                    name = "qy" + (10000000 + random.nextInt(90000000));
                } while (users.containsKey(name));
                return new JSONObject().put("username", name).put("password", String.valueOf(100000 + random.nextInt(900000))).toString();
            }
            case "/user/pub/accountpwdapi":
                if ("1".equals(p.get("auto_reg"))) {
                    if (user != null) return fail("该账号已被注册");
                    return okData("注册成功", createUser(username, p.get("password")));
                }
                if (user == null) return fail("账号不存在");
                if (!passwords.get(username).equals(p.get("password"))) return fail("密码错误");
                return okData("登录成功", newSession(user));
            case "/user/pub/vernumapi": {
                if (p.get("id") == null) {
                    String token = "QY" + (100000 + random.nextInt(900000));
                    return new JSONObject().put("code", 1).put("gateway", "1069000001,1069000002,1069000003").put("res", token).toString();
                }
                String phone = gatewaySms.get(p.get("id"));
                if (phone == null) return new JSONObject().put("code", 0).put("res", "").toString();
                // The phone's own SMS to a gateway only arrives through deliverSms. The server
                // then makes up the code itself and returns it in the reply.
                String code = gatewayCodes.computeIfAbsent(p.get("id"), token -> sendCode(phone));
                return new JSONObject().put("code", 1).put("res", phone).put("sms", code).toString();
            }
            case "/user/pub/mobilesmsapi": {
                if (!checkCode(username, p.get("sms"))) return fail("验证码错误");
                JSONObject phoneUser = user != null ? newSession(user) : createUser(username, p.get("password"));
                return okData("登录成功", new JSONObject(phoneUser.toString()).put("password", passwords.get(username)));
            }
            case "/user/pub/getfpsms":
            case "/index/pub/smsrqcode":
                if (path.equals("/user/pub/getfpsms") && user == null) return fail("账号不存在");
                sendCode(username);
                return ok("验证码已发送");
            case "/user/pub/resetpwdapi":
                if (user == null) return fail("账号不存在");
                if (!checkCode(username, p.get("sms"))) return fail("验证码错误");
                passwords.put(username, p.get("password"));
                return ok("密码重置成功");
            case "/api/user/getBindUserApi": {
                String mobile = p.getOrDefault("mobile", "");
                for (JSONObject u : users.values()) {
                    if (mobile.equals(u.optString("mobile"))) return u.getString("username");
                }
                return "";
            }
            case "/user/user/getUserInfoApi":
            case "/user/user/modifyapi":
            case "/user/user/pwdapi":
            case "/user/user/bindapi":
            case "/user/user/idauthapi":
                if (!signedIn(user, p)) return fail("登录已失效，请重新登录");
                return userApi(path, user, p);
            default:
                return null;
        }
    }

    private String userApi(String path, JSONObject user, Map<String, String> p) throws Exception {
        String username = user.getString("username");
        switch (path) {
            case "/user/user/getUserInfoApi":
                return okData("", user);
            case "/user/user/modifyapi":
                user.put("nickname", p.get("nickname"));
                return ok("修改成功");
            case "/user/user/pwdapi":
                if (!passwords.get(username).equals(p.get("__password"))) return fail("旧密码错误");
                passwords.put(username, p.get("password"));
                return ok("密码修改成功");
            case "/user/user/bindapi": {
                String mobile = p.get("mobile");
                if (!checkCode(mobile, p.get("sms"))) return fail("验证码错误");
                for (JSONObject u : users.values()) {
                    if (mobile.equals(u.optString("mobile"))) u.remove("mobile");
                }
                user.put("mobile", mobile);
                return ok("绑定成功");
            }
            default:
                user.put("realname", p.get("extend[name]"));
                return ok("实名认证成功");
        }
    }

    private boolean signedIn(JSONObject user, Map<String, String> p) {
        return user != null && user.optString("logflag").equals(p.get("logflag"));
    }

    private JSONObject createUser(String username, String password) throws Exception {
        int id = nextId++;
        JSONObject user = new JSONObject().put("id", String.valueOf(id)).put("username", username)
                .put("nickname", username).put("type", "1").put("chid", "1")
                .put("instime", String.valueOf(System.currentTimeMillis() / 1000))
                .put("thumb", "static/thumb/" + id + ".png");
        users.put(username, user);
        passwords.put(username, password);
        return newSession(user);
    }

    private JSONObject newSession(JSONObject user) throws Exception {
        return user.put("logflag", Long.toHexString(random.nextLong()));
    }

    /**
     * Nothing is sent to a phone: the four-digit code is only stored in smsInbox, where smsSentTo
     * reads it. A new code for the same number replaces the old one.
     */
    private String sendCode(String number) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsInbox.put(number, code);
        return code;
    }

    private boolean checkCode(String number, String code) {
        return code != null && code.equals(smsInbox.get(number));
    }

    private static String ok(String msg) throws Exception {
        return new JSONObject().put("code", 1).put("msg", msg).toString();
    }

    private static String okData(String msg, JSONObject data) throws Exception {
        return new JSONObject().put("code", 1).put("msg", msg).put("data", data).toString();
    }

    private static String fail(String msg) throws Exception {
        return new JSONObject().put("code", 0).put("msg", msg).toString();
    }

    private static byte[] thumbPng() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) image.setRGB(x, y, 0x2e7d32);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    /**
     * Escapes what a URL may not hold as it is (spaces, quotes, angle brackets, non-ASCII), as
     * Android's HTTP stack does before it sends a request, and keeps the escapes already there.
     */
    private static String quote(String query) {
        StringBuilder out = new StringBuilder();
        for (byte b : query.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= ' ' || c >= 0x7f || "\"'<>".indexOf(c) >= 0) out.append(String.format("%%%02X", c));
            else out.append((char) c);
        }
        return out.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
