/**
 * Stand-in for the app's HTTP backend (the web app at AppUrls.baseUrl), which can't be had: a small
 * server on 127.0.0.1 with its state in memory. It serves accounts with web sign-in sessions, the
 * rba_session cookie (HMAC-SHA256 signed, with the device claim d after a device login), the device
 * API (/api/devices, /api/devices/session, /api/devices/{id}, /api/account), file downloads from a
 * folder the host names (/files/...), uploads stored per user (/upload) and plain HTML pages.
 * Every request is logged with its method, path, headers and status.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AppServer {
    /** Lifetime of a session cookie, in seconds. */
    private static final long SESSION_SECONDS = 30L * 24 * 3600;

    /** A registered device of an account. */
    public static final class Device {
        public final String deviceId;
        public final String user;
        final byte[] secret;
        public final String platform;
        public final String name;
        public volatile String appVersion;
        public volatile String pushToken;
        public final long createdAt;
        public volatile long lastSeen;

        Device(String deviceId, String user, byte[] secret, String platform, String name, String appVersion, String pushToken, long now) {
            this.deviceId = deviceId;
            this.user = user;
            this.secret = secret;
            this.platform = platform;
            this.name = name;
            this.appVersion = appVersion;
            this.pushToken = pushToken;
            this.createdAt = now;
            this.lastSeen = now;
        }

        @Override
        public String toString() {
            return "Device{" + deviceId + ", user=" + user + ", name=" + name + ", platform=" + platform
                    + ", appVersion=" + appVersion + ", pushToken=" + pushToken + "}";
        }
    }

    /** One file received by POST /upload. */
    public static final class Upload {
        public final String user;
        public final String name;
        public final byte[] bytes;

        Upload(String user, String name, byte[] bytes) {
            this.user = user;
            this.name = name;
            this.bytes = bytes;
        }
    }

    /** One request as received, with the status it was answered with. */
    public static final class LoggedRequest {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        /** The answer's status: 0 while the request is in flight, -1 when it got no answer (offline). */
        public volatile int status;

        LoggedRequest(String method, String path, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.headers = headers;
        }
    }

    /** A verified session cookie. */
    private static final class Session {
        final String user;
        final String device;

        Session(String user, String device) {
            this.user = user;
            this.device = device;
        }
    }

    private final File filesRoot;
    private final byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Boolean> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> dispositions = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<LoggedRequest> log = new ArrayList<>();
    private final List<Object[]> uploadAnswers = new ArrayList<>();
    private boolean offline;
    private boolean withholdSecret;
    private String baseUrl;

    /** filesRoot: the folder whose files /files/... serves (null: none). */
    public AppServer(File filesRoot) {
        this.filesRoot = filesRoot;
        random.nextBytes(key);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the base URL, e.g. http://127.0.0.1:PORT. */
    public synchronized String start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        return baseUrl;
    }

    /**
     * Web sign-in of user (the account is created on first use): returns the Set-Cookie value of the
     * new session, to be put into the WebView cookie store for the base URL.
     */
    public synchronized String signIn(String user) {
        accounts.put(user, Boolean.TRUE);
        return setCookie(issueToken(user, null));
    }

    /** The devices of user, in registration order. */
    public synchronized List<Device> devices(String user) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.user.equals(user)) out.add(d);
        }
        return out;
    }

    /** Removes a device, as the browser's device list does; false when there was none. */
    public synchronized boolean removeDevice(String deviceId) {
        return devices.remove(deviceId) != null;
    }

    /** The files received for user, in arrival order. */
    public synchronized List<Upload> uploads(String user) {
        List<Upload> out = new ArrayList<>();
        for (Upload u : uploads) {
            if (u.user.equals(user)) out.add(u);
        }
        return out;
    }

    /** Makes /files/{name} answer with this Content-Disposition header. */
    public synchronized void setContentDisposition(String name, String value) {
        dispositions.put(name, value);
    }

    /** Makes the next POST /upload answer status with this JSON body, keeping nothing. */
    public synchronized void answerNextUpload(int status, String body) {
        uploadAnswers.add(new Object[]{status, body});
    }

    /** While offline, every request is logged and its connection closed unanswered, as a dead network would. */
    public synchronized void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Makes the next POST /api/devices create the device but answer 201 with an empty deviceSecret. */
    public synchronized void withholdNextSecret() {
        withholdSecret = true;
    }

    /** Every request so far, oldest first. */
    public synchronized List<LoggedRequest> requests() {
        return new ArrayList<>(log);
    }

    // -- Sessions ---------------------------------------------------------------------------

    private String issueToken(String user, String device) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject();
        try {
            payload.put("u", user).put("iat", now).put("exp", now + SESSION_SECONDS).put("j", randomId(24));
            if (device != null) payload.put("d", device);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        String body = b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(sign(body));
    }

    private static String setCookie(String token) {
        return "rba_session=" + token + "; Path=/; Max-Age=" + SESSION_SECONDS + "; HttpOnly; SameSite=Lax";
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session of the request's single rba_session cookie, when signed by us, unexpired and of a known account. */
    private Session session(HttpExchange ex) {
        String token = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals("rba_session")) {
                    if (token != null) return null;
                    token = part.substring(eq + 1).trim();
                }
            }
        }
        if (token == null) return null;
        int dot = token.indexOf('.');
        if (dot <= 0) return null;
        try {
            byte[] sig = Base64.getUrlDecoder().decode(token.substring(dot + 1));
            if (!MessageDigest.isEqual(sig, sign(token.substring(0, dot)))) return null;
            JSONObject p = new JSONObject(new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8));
            String user = p.getString("u");
            if (p.getLong("exp") <= System.currentTimeMillis() / 1000 || !accounts.containsKey(user)) return null;
            return new Session(user, p.optString("d", null));
        } catch (Exception e) {
            return null;
        }
    }

    private String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return b64(b);
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // -- Requests ---------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String rawPath = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            headers.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        LoggedRequest entry = new LoggedRequest(method, query == null ? rawPath : rawPath + "?" + query, headers);
        ex.setAttribute("entry", entry);
        boolean drop;
        synchronized (this) {
            log.add(entry);
            drop = offline;
        }
        try {
            if (drop) return;
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                route(ex, method, ex.getRequestURI().getPath(), query, body);
            }
        } catch (Exception e) {
            if (entry.status == 0) send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
        } finally {
            if (entry.status == 0) entry.status = -1;
            ex.close();
        }
    }

    private int route(HttpExchange ex, String method, String path, String query, byte[] body) throws IOException {
        Session s = session(ex);
        if (path.startsWith("/api/") || path.equals("/upload")) {
            String origin = ex.getRequestHeaders().getFirst("Origin");
            if (!method.equals("GET") && origin != null && !origin.equals(baseUrl)) return json(ex, 403, "{}");
        }
        switch (path) {
            case "/api/devices/session":
                return method.equals("POST") ? deviceLogin(ex, body) : json(ex, 405, "{}");
            case "/api/devices":
                if (s == null) return json(ex, 401, "{}");
                if (method.equals("GET")) return listDevices(ex, s);
                if (method.equals("POST")) return register(ex, s, body);
                return json(ex, 405, "{}");
            case "/api/account":
                if (s == null) return json(ex, 401, "{}");
                return json(ex, 200, jsonOf("user", s.user));
            case "/upload":
                if (!method.equals("POST")) return json(ex, 405, "{}");
                if (!uploadAnswers.isEmpty()) {
                    Object[] answer = uploadAnswers.remove(0);
                    return json(ex, (Integer) answer[0], (String) answer[1]);
                }
                if (s == null) return json(ex, 401, "{}");
                Map<String, String> q = parseQuery(query);
                String user = q.get("user");
                String name = q.get("name");
                if (user == null || user.isEmpty() || name == null || name.isEmpty()) return json(ex, 400, "{}");
                uploads.add(new Upload(user, name, body));
                return json(ex, 200, "{}");
            default:
                break;
        }
        if (path.startsWith("/api/devices/")) {
            Device d = devices.get(path.substring("/api/devices/".length()));
            if (s == null) return json(ex, 401, "{}");
            if (d == null || !d.user.equals(s.user)) return json(ex, 404, "{}");
            if (method.equals("DELETE")) {
                devices.remove(d.deviceId);
                return send(ex, 204, null, null);
            }
            if (method.equals("PATCH")) {
                if (!d.deviceId.equals(s.device)) return json(ex, 403, "{}");
                JSONObject b = parse(body);
                if (b == null) return json(ex, 400, "{}");
                Object token = b.opt("pushToken");
                Object version = b.opt("appVersion");
                if (token instanceof String) d.pushToken = (String) token;
                if (version instanceof String) d.appVersion = (String) version;
                d.lastSeen = System.currentTimeMillis();
                return send(ex, 204, null, null);
            }
            return json(ex, 405, "{}");
        }
        if (path.startsWith("/files/") && method.equals("GET")) return download(ex, s, path.substring("/files/".length()));
        if (method.equals("GET") && (path.equals("/") || path.equals("/home") || path.equals("/login")
                || path.equals("/logout") || path.equals("/account") || path.startsWith("/b/") || path.startsWith("/invite"))) {
            return page(ex, s, path);
        }
        return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private int deviceLogin(HttpExchange ex, byte[] body) throws IOException {
        JSONObject b = parse(body);
        if (b == null || !(b.opt("deviceId") instanceof String) || !(b.opt("deviceSecret") instanceof String)) {
            return json(ex, 400, "{}");
        }
        Device d = devices.get(b.optString("deviceId"));
        byte[] given = b.optString("deviceSecret").getBytes(StandardCharsets.UTF_8);
        if (d == null || !MessageDigest.isEqual(given, d.secret) || !accounts.containsKey(d.user)) return json(ex, 401, "{}");
        d.lastSeen = System.currentTimeMillis();
        ex.getResponseHeaders().add("Set-Cookie", setCookie(issueToken(d.user, d.deviceId)));
        return json(ex, 200, jsonOf("name", d.user));
    }

    private int listDevices(HttpExchange ex, Session s) throws IOException {
        String current = ex.getRequestHeaders().getFirst("X-RB-Device");
        if (current == null) current = s.device;
        JSONArray list = new JSONArray();
        try {
            for (Device d : devices(s.user)) {
                if (d.deviceId.equals(current)) d.lastSeen = System.currentTimeMillis();
                list.put(new JSONObject().put("deviceId", d.deviceId).put("current", d.deviceId.equals(current))
                        .put("name", d.name).put("platform", d.platform).put("appVersion", d.appVersion)
                        .put("createdAt", d.createdAt).put("lastSeen", d.lastSeen));
            }
            return json(ex, 200, new JSONObject().put("devices", list).toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private int register(HttpExchange ex, Session s, byte[] body) throws IOException {
        JSONObject b = parse(body);
        if (b == null || !(b.opt("platform") instanceof String) || !(b.opt("name") instanceof String)
                || !(b.opt("appVersion") instanceof String) || b.optString("name").trim().isEmpty()) {
            return json(ex, 400, "{}");
        }
        Object token = b.opt("pushToken");
        String id = randomId(16);
        String secret = randomId(32);
        boolean withheld = withholdSecret;
        withholdSecret = false;
        devices.put(id, new Device(id, s.user, secret.getBytes(StandardCharsets.UTF_8), b.optString("platform"),
                b.optString("name"), b.optString("appVersion"), token instanceof String ? (String) token : null,
                System.currentTimeMillis()));
        try {
            return json(ex, 201, new JSONObject().put("deviceId", id).put("deviceSecret", withheld ? "" : secret).toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private int download(HttpExchange ex, Session s, String name) throws IOException {
        if (s == null) return send(ex, 401, "text/plain", "sign in".getBytes(StandardCharsets.UTF_8));
        File file = filesRoot == null ? null : new File(filesRoot, name);
        if (file == null || name.isEmpty() || !file.isFile()
                || !file.getCanonicalPath().startsWith(filesRoot.getCanonicalPath() + File.separator)) {
            return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        String disposition = dispositions.get(name);
        if (disposition != null) ex.getResponseHeaders().add("Content-Disposition", disposition);
        return send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private int page(HttpExchange ex, Session s, String path) throws IOException {
        if (path.equals("/logout")) {
            ex.getResponseHeaders().add("Set-Cookie", "rba_session=; Path=/; Max-Age=0; SameSite=Lax");
            s = null;
        }
        String who = s == null ? "Not signed in. <a href=\"/login\">Sign in</a>" : "Signed in as " + escape(s.user)
                + ". <a href=\"/account\">Account</a> <a href=\"/logout\">Sign out</a>";
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + escape(path)
                + "</title></head><body><h1>" + escape(path) + "</h1><p>" + who + "</p></body></html>";
        return send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // -- Helpers ----------------------------------------------------------------------------

    private static int json(HttpExchange ex, int status, String body) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String jsonOf(String key, String value) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (type != null) h.set("Content-Type", type);
        // The status is logged before the client can see the answer.
        ((LoggedRequest) ex.getAttribute("entry")).status = status;
        if (body == null || status == 204) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    private static JSONObject parse(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null) return out;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
