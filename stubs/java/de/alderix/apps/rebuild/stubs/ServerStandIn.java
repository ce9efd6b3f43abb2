package de.alderix.apps.rebuild.stubs;

// STAND-IN: a small working replacement for the two servers the app talks to, which can't be had
// here: the push backend (MercuryClient.HOST, api.example) and the web shop (the hosts of
// R.string.base_url and the tab URL patterns), plus the Sentry DSN host (sentry.example).
// It keeps real state in memory: registered devices, notifications per customer (seeded from
// stubs/notifications.json), sign-in sessions, known shop pages (stubs/shop-pages.txt) and the
// error reports it received. Names resolve to 127.0.0.1 through stubs/hosts.

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start with {@link #start()} (idempotent) or {@code main}. System properties: {@code stubs.dir}
 * (data folder, default "stubs"), {@code stubs.keystore} (PKCS12 with the server key, default
 * "target/stubs-keystore.p12"), {@code stubs.keystore.password} (default "changeit"),
 * {@code stubs.strings} (the app's strings.xml, for google_signin_request_path).
 */
public final class ServerStandIn {
    public static final String PUSH_HOST = "api.example";
    public static final String SENTRY_HOST = "sentry.example";
    static final String REPORT_SUFFIX = "/error/reporting/reportingAndroid";
    static final String COOKIE_NAME = "frontend";

    /** One error report (Sentry envelope) as received. */
    public static final class ErrorReport {
        public final String host, method, path, body;
        public final Map<String, List<String>> headers;
        ErrorReport(String host, String method, String path, Map<String, List<String>> headers, String body) {
            this.host = host; this.method = method; this.path = path; this.headers = headers; this.body = body;
        }
        /** Header value by name, case-insensitive; null if absent. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }
    }

    private static HttpsServer https;
    private static HttpServer http;
    private static final AtomicLong nextDeviceId = new AtomicLong(1);
    private static final AtomicLong nextCustomerId = new AtomicLong(1000);
    private static final Map<Long, JSONObject> devices = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> notifications = new LinkedHashMap<>();
    private static final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private static final Set<String> pages = new LinkedHashSet<>();
    private static final List<ErrorReport> reports = new ArrayList<>();
    private static String signinPath;

    private ServerStandIn() { }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("ServerStandIn listening on 127.0.0.1:443 (https) and :80 (http)");
        Thread.currentThread().join();
    }

    /** Starts HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80; does nothing if already started. */
    public static synchronized void start() throws Exception {
        if (https != null) return;
        reset();
        signinPath = readSigninPath();
        String pw = System.getProperty("stubs.keystore.password", "changeit");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs-keystore.p12"))) {
            ks.load(in, pw.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
        InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            HttpServer p = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            for (HttpServer server : new HttpServer[] {s, p}) {
                server.createContext("/", ServerStandIn::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in");
                    t.setDaemon(true);
                    return t;
                }));
            }
            // started from a daemon thread, so the dispatcher threads are daemons too and never
            // keep a test JVM alive
            Thread starter = new Thread(() -> { s.start(); p.start(); }, "stand-in-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            https = s;
            http = p;
        } catch (BindException e) {
            throw new IllegalStateException("ports 443/80 on 127.0.0.1 are taken (stand-in already running in another JVM?)", e);
        }
    }

    public static synchronized void stop() {
        if (https != null) { https.stop(0); http.stop(0); https = null; http = null; }
    }

    /** Forgets devices, sessions and reports; reloads notifications and pages from the data files. */
    public static synchronized void reset() throws Exception {
        devices.clear(); sessions.clear(); reports.clear(); notifications.clear(); pages.clear();
        nextDeviceId.set(1);
        nextCustomerId.set(1000);
        Path dir = Paths.get(System.getProperty("stubs.dir", "stubs"));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dir.resolve("notifications.json")), StandardCharsets.UTF_8));
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String customer = it.next();
            if (customer.startsWith("_")) continue;   // comments
            JSONArray list = data.getJSONArray(customer);
            for (int i = 0; i < list.length(); i++) addNotification(customer, list.getJSONObject(i));
        }
        for (String line : Files.readAllLines(dir.resolve("shop-pages.txt"), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) pages.add(trimSlash(line));
        }
    }

    // ---- static accessors for tests ----

    /** Registered devices by id, each the latest RegisterRequest/UpdateRequest fields. */
    public static synchronized Map<Long, JSONObject> registeredDevices() { return new LinkedHashMap<>(devices); }
    public static synchronized List<ErrorReport> errorReports() { return new ArrayList<>(reports); }
    /** Sign-in sessions handed out: session value -> {serverAuthCode, googleOauthParams, cid}. */
    public static synchronized Map<String, JSONObject> sessions() { return new LinkedHashMap<>(sessions); }
    public static synchronized List<JSONObject> notifications(String customer) {
        return new ArrayList<>(notifications.getOrDefault(customer, Collections.emptyList()));
    }
    /** Adds (or replaces by id) a notification for a customer, in the API's form (id, title, body, ...). */
    public static synchronized void addNotification(String customer, JSONObject n) {
        List<JSONObject> list = notifications.computeIfAbsent(customer, k -> new ArrayList<>());
        list.removeIf(o -> o.optLong("id") == n.optLong("id"));
        list.add(n);
    }
    /** Makes a shop page exist; url like "https://host/path" (trailing slash and query ignored). */
    public static synchronized void addPage(String url) { pages.add(trimSlash(url)); }
    public static synchronized Set<String> pages() { return new LinkedHashSet<>(pages); }

    // ---- request handling ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
                raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            // On the Sentry host, any POST to /api/<digits>/envelope is stored and answered 200,
            // whatever key or auth header it carries; the Sentry service itself rejects envelopes
            // that lack a valid DSN key.
            if (method.equals("POST") && (path.endsWith(REPORT_SUFFIX)
                    || host.equals(SENTRY_HOST) && path.matches("/api/\\d+/envelope/?"))) {
                synchronized (ServerStandIn.class) {
                    reports.add(new ErrorReport(host, method, path, copy(ex.getRequestHeaders()), body));
                }
                send(ex, 200, new JSONObject().put("id", "stand-in-" + reports.size()));
            } else if (host.equals(PUSH_HOST)) {
                push(ex, method, path, body);
            } else if (!host.equals(SENTRY_HOST)) {
                shop(ex, host, method, path, body);
            } else {
                send(ex, 404, new JSONObject().put("success", false));
            }
        } catch (Exception e) {   // bad request body (org.json's exception is checked on Android)
            e.printStackTrace();
            byte[] b = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    private static synchronized void push(HttpExchange ex, String method, String path, String body) throws Exception {
        String[] seg = path.split("/");   // "", "api", ...
        if (method.equals("POST") && path.equals("/api/user/register")) {
            JSONObject req = new JSONObject(body).getJSONObject("RegisterRequest");
            if (req.optString("token").isEmpty()) { send(ex, 400, new JSONObject().put("success", false)); return; }
            long id = nextDeviceId.getAndIncrement();
            devices.put(id, req);
            send(ex, 200, new JSONObject().put("success", true).put("id", id));
        } else if (method.equals("POST") && path.equals("/api/user/update")) {
            JSONObject req = new JSONObject(body).getJSONObject("UpdateRequest");
            long id = req.getLong("id");
            if (!devices.containsKey(id)) { send(ex, 404, new JSONObject().put("success", false)); return; }
            devices.put(id, req);
            send(ex, 200, new JSONObject().put("success", true).put("id", id));
        } else if (seg.length == 6 && path.startsWith("/api/messagehub/list/")) {
            // /api/messagehub/list/<customer>/<os>
            JSONArray ids = new JSONArray();
            for (JSONObject n : notifications.getOrDefault(seg[4], Collections.emptyList())) ids.put(n.getLong("id"));
            send(ex, 200, new JSONObject().put("notifications", ids));
        } else if (seg.length == 6 && path.startsWith("/api/messagehub/get/")) {
            // /api/messagehub/get/<id>/<token>
            long id = Long.parseLong(seg[4]);
            for (List<JSONObject> list : notifications.values())
                for (JSONObject n : list)
                    if (n.getLong("id") == id) { send(ex, 200, n); return; }
            send(ex, 404, new JSONObject().put("success", false));
        } else {
            send(ex, 404, new JSONObject().put("success", false));
        }
    }

    private static synchronized void shop(HttpExchange ex, String host, String method, String path, String body) throws Exception {
        if (method.equals("POST") && (signinPath == null || trimSlash(path).endsWith(trimSlash(signinPath)))) {
            JSONObject payload = new JSONObject(body).getJSONObject("payload");
            String code = payload.optString("serverAuthCode", "");
            if (code.isEmpty()) { send(ex, 200, new JSONObject().put("success", false)); return; }
            String session = Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(System.nanoTime());
            long cid = nextCustomerId.getAndIncrement();
            sessions.put(session, new JSONObject().put("serverAuthCode", code)
                    .put("googleOauthParams", payload.opt("googleOauthParams")).put("cid", cid));
            send(ex, 200, new JSONObject().put("success", true).put("cookie_name", COOKIE_NAME)
                    .put(COOKIE_NAME, session).put(COOKIE_NAME + "_cid", String.valueOf(cid)));
        } else if (method.equals("GET") || method.equals("HEAD")) {
            boolean exists = pages.contains(trimSlash("https://" + host + path));
            byte[] html = ("<html><body>" + (exists ? host + path : "404") + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            if (method.equals("HEAD")) {
                ex.sendResponseHeaders(exists ? 200 : 404, -1);
            } else {
                ex.sendResponseHeaders(exists ? 200 : 404, html.length);
                ex.getResponseBody().write(html);
            }
        } else {
            send(ex, 404, new JSONObject().put("success", false));
        }
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static Map<String, List<String>> copy(Headers h) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        h.forEach((k, v) -> m.put(k, new ArrayList<>(v)));
        return m;
    }

    private static String trimSlash(String url) {
        url = url.replaceFirst("[?#].*$", "");
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /** google_signin_request_path from the app's strings.xml; null (any shop POST) if not found. */
    private static String readSigninPath() {
        Path p = Paths.get(System.getProperty("stubs.strings", "src/main/res/values/strings.xml"));
        try {
            Matcher m = Pattern.compile("name=\"google_signin_request_path\"[^>]*>([^<]*)<")
                    .matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            if (m.find()) return "/" + m.group(1).trim().replaceFirst("^/+", "");
        } catch (IOException e) {
            // not there: any shop POST counts as the sign-in exchange
        }
        return null;
    }
}
