// Stand-in for the cloud the app talks to (it can't be had here): one small HTTP server on loopback
// with in-memory state. It answers the OAuth authorize and token endpoints, the passport user and
// portraits, the PCS device API and the PCS file API, as the app's requests need them. Sign-in and
// the device-commanding cloud are plain stand-ins: the one user is signed in by the authorize page,
// and cameras answer control commands from the state kept here.
// Routing: the app's URLs stay as written. route() installs, once per JVM, a URLStreamHandlerFactory
// that sends every http and https URL to the current stand-in's port on 127.0.0.1, naming the
// original host and port in the X-Standin-Host header.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class Cloud implements HttpHandler {

    /** The values the app's own placeholders give (BaiduItf's share-list signature, OAuthItf). */
    static final String APP_ID = "YOUR_APP_ID";
    static final String API_KEY = "YOUR_API_KEY";
    static final String SECRET_KEY = "YOUR_SECRET_KEY";
    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final long EXPIRES_IN = 30L * 24 * 3600;

    private static volatile Cloud sCurrent;
    private static boolean sRouted;
    private static URL sBase;

    /** A camera as the cloud keeps it. */
    public static class Cam {
        public final String deviceId;
        public String owner;
        public String description;
        public int share;
        public String shareId;
        public int status;
        public final JSONObject params = new JSONObject();
        public JSONArray schedule = new JSONArray();
        /** recordings, each {start, end, type} in seconds, ascending */
        public final List<long[]> recordings = new ArrayList<long[]>();
        /** control commands received, in order */
        public final List<String> commands = new ArrayList<String>();

        Cam(String deviceId, String owner, String description, int status) {
            this.deviceId = deviceId;
            this.owner = owner;
            this.description = description;
            this.status = status;
        }
    }

    /** A user of the cloud; uid doubles as the share "uk". */
    public static class User {
        public final String uid;
        public final String name;
        public final String portrait;

        User(String uid, String name, String portrait) {
            this.uid = uid;
            this.name = name;
            this.portrait = portrait;
        }
    }

    private final HttpServer mServer;
    private final AtomicInteger mSerial = new AtomicInteger(1000);
    public final User user = new User("1001", "alice", "portrait1001");
    public final IdServer idServer = new IdServer();
    public final Map<String, Cam> cams = Collections.synchronizedMap(new LinkedHashMap<String, Cam>());
    /** PCS file store: path -> bytes, null for a folder */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new TreeMap<String, byte[]>());
    private final Map<String, String> mCodes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, String> mAccessTokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, String> mRefreshTokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** every request path and query received, in order, as "host path?query" */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** tokens committed with addusertoken */
    public final List<String> committedTokens = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, HttpHandler> mHosts = Collections.synchronizedMap(new LinkedHashMap<String, HttpHandler>());

    private Cloud() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newCachedThreadPool());
        addHost("camera.example", idServer);
    }

    /** Starts a stand-in with its seed data and routes the app's URLs to it. */
    public static synchronized Cloud start() throws IOException {
        if (sCurrent != null) {
            sCurrent.stop();
        }
        Cloud cloud = new Cloud();
        cloud.seed();
        cloud.mServer.start();
        sCurrent = cloud;
        route();
        return cloud;
    }

    public void stop() {
        mServer.stop(0);
        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** A host that answers every request with 500, as a failing server does. */
    public static final HttpHandler FAILING = ex -> {
        ex.sendResponseHeaders(500, -1);
        ex.close();
    };

    /** Hands the requests for one host ("name" or "name:port") to another stand-in; null, back. */
    public void addHost(String host, HttpHandler handler) {
        mHosts.put(host, handler);
    }

    private void seed() {
        Cam online = new Cam("CS000000000001", user.uid, "Living room", 1);
        Cam offline = new Cam("CS000000000002", user.uid, "Garage", 0);
        for (Cam cam : new Cam[] {online, offline}) {
            cams.put(cam.deviceId, cam);
            seedParams(cam);
        }
        seedRecordings(online);
        seedAlertPictures(online);
        try {
            online.schedule.put(new JSONObject().put("start", "08:00:00").put("end", "12:00:00").put("week", "2,3,4,5,6"))
                    .put(new JSONObject().put("start", "20:00:00").put("end", "23:00:00").put("week", "1,7"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // public shares of other users' cameras: 12 online and 2 offline
        for (int i = 1; i <= 14; i++) {
            Cam cam = new Cam(String.format("CS1000000000%02d", i), "2002", "Shared camera " + i, i % 7 == 0 ? 0 : 1);
            cam.share = 1;
            cam.shareId = "share" + i;
            seedParams(cam);
            cams.put(cam.deviceId, cam);
        }
    }

    /** Two recordings this morning and one last evening, in local time. */
    private static void seedRecordings(Cam cam) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        long midnight = c.getTimeInMillis() / 1000;
        cam.recordings.add(new long[] {midnight - 4 * 3600, midnight - 4 * 3600 + 1800, 0});
        cam.recordings.add(new long[] {midnight + 8 * 3600, midnight + 8 * 3600 + 600, 0});
        cam.recordings.add(new long[] {midnight + 9 * 3600, midnight + 9 * 3600 + 300, 1});
    }

    /** Alert pictures of today and yesterday in day folders, beside the camera's log and clip folders. */
    private void seedAlertPictures(Cam cam) {
        String dir = "/apps/corsee/" + cam.deviceId + "/";
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd");
        long now = System.currentTimeMillis();
        try {
            for (int d = 0; d < 2; d++) {
                String folder = dir + day.format(new java.util.Date(now - d * 24L * 3600 * 1000));
                for (int i = 0; i < 3; i++) {
                    putFile(folder + "/0" + (8 + i) + "0000.jpg", image(new Color(60 * i, 100 + 50 * d, 200)));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        putFile(dir + "log/events.log", "boot".getBytes());
        putFile(dir + "clip/.keep", new byte[0]);
        files.remove(dir + "clip/.keep");
    }

    private static void seedParams(Cam cam) {
        try {
            cam.params.put("id", cam.deviceId).put("name", cam.description).put("version", "1.2.0")
                    .put("enabled", 1).put("audio", 1).put("welcomeVoice", 0).put("alarmpush", 1)
                    .put("motionlevel", 2).put("scene", 0).put("mode", 0).put("definition", 1)
                    .put("passiveInfraredDetection", 1).put("motionDetection", 1);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- routing

    static synchronized void route() throws IOException {
        if (sRouted) {
            return;
        }
        sBase = new URL("http://127.0.0.1/");
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    return null;
                }
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return openConnection(u, null);
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                        Cloud cloud = sCurrent;
                        if (cloud == null) {
                            throw new IOException("no stand-in is running for " + u);
                        }
                        if ("127.0.0.1".equals(u.getHost()) && u.getPort() != -1) {
                            // already on this machine, at a port the code names
                            return new URL(sBase, "//127.0.0.1:" + u.getPort() + u.getFile()).openConnection();
                        }
                        URL target = new URL(sBase, "//127.0.0.1:" + cloud.port() + u.getFile());
                        URLConnection c = target.openConnection();
                        c.setRequestProperty("X-Standin-Host", u.getHost()
                                + (u.getPort() == -1 ? "" : ":" + u.getPort()));
                        return c;
                    }
                };
            }
        });
        sRouted = true;
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("X-Standin-Host");
        if (host == null) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(host + " " + path + (query == null ? "" : "?" + query));
        try {
            HttpHandler other = mHosts.get(host);
            if (other == null && host.indexOf(':') > 0) {
                other = mHosts.get(host.substring(0, host.indexOf(':')));
            }
            if (other != null) {
                other.handle(ex);
                return;
            }
            Map<String, String> q = parse(query);
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parse(new String(read(ex.getRequestBody()), "UTF-8")));
            }
            if (path.equals("/oauth/2.0/authorize")) {
                authorize(ex, q);
            } else if (path.equals("/oauth/2.0/token")) {
                token(ex, q);
            } else if (path.equals("/rest/2.0/passport/users/getLoggedInUser")) {
                loggedInUser(ex, q);
            } else if (path.startsWith("/sys/portrait")) {
                send(ex, 200, "image/png", image(Color.BLUE));
            } else if (path.equals("/rest/2.0/pcs/device")) {
                device(ex, q);
            } else if (path.equals("/rest/2.0/pcs/file")) {
                file(ex, q);
            } else if (path.startsWith("/standin/image/")) {
                send(ex, 200, "image/png", image(new Color(Math.abs(path.hashCode()) & 0xFFFFFF)));
            } else {
                error(ex, 404, 31066, "not found: " + host + path);
            }
        } catch (JSONException e) {
            error(ex, 500, 31000, e.toString());
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- OAuth and passport

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        // Only client_id and redirect_uri are checked; response_type is never read. OAuth 2.0
        // requires response_type in the authorization request and answers invalid_request when it
        // is missing or unsupported.
        if (!CLIENT_ID.equals(q.get("client_id")) || q.get("redirect_uri") == null) {
            error(ex, 400, 100, "invalid client or redirect_uri");
            return;
        }
        String code = "code" + mSerial.incrementAndGet();
        // A code stays usable until the token endpoint removes it, with no time limit, whereas
        // OAuth 2.0 requires authorization codes to expire shortly after they are issued.
        mCodes.put(code, q.get("redirect_uri"));
        String location = q.get("redirect_uri") + "?code=" + code
                + (q.get("state") == null ? "" : "&state=" + q.get("state"));
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        // Client credentials are read only from the merged query and form parameters; an HTTP
        // Basic Authorization header is ignored. Because handle() merges the query for every
        // method, a GET to the token endpoint is also accepted. OAuth 2.0 requires token requests
        // to use POST and requires servers to support Basic authentication for clients that have a
        // password.
        if (!CLIENT_ID.equals(q.get("client_id")) || !CLIENT_SECRET.equals(q.get("client_secret"))) {
            oauthError(ex, "invalid_client", "unknown client");
            return;
        }
        String grant = q.get("grant_type");
        if ("authorization_code".equals(grant)) {
            String redirect = mCodes.remove(String.valueOf(q.get("code")));
            if (redirect == null || !redirect.equals(q.get("redirect_uri"))) {
                oauthError(ex, "invalid_grant", "unknown authorization code");
                return;
            }
        } else if ("refresh_token".equals(grant)) {
            String access = mRefreshTokens.remove(String.valueOf(q.get("refresh_token")));
            if (access == null) {
                oauthError(ex, "expired_token", "unknown refresh token");
                return;
            }
            mAccessTokens.remove(access);
        } else {
            oauthError(ex, "unsupported_grant_type", String.valueOf(grant));
            return;
        }
        JSONObject t = issueToken();
        json(ex, 200, t);
    }

    /** Issues a fresh token pair for the user, as the token endpoint answers it. */
    public JSONObject issueToken() throws JSONException {
        int n = mSerial.incrementAndGet();
        String access = "at" + n;
        String refresh = "rt" + n;
        mAccessTokens.put(access, user.uid);
        mRefreshTokens.put(refresh, access);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", EXPIRES_IN).put("scope", "basic netdisk")
                .put("session_key", "sk" + n).put("session_secret", "ss" + n);
    }

    public boolean isValidAccessToken(String token) {
        // A token counts as valid while it is in mAccessTokens, so it lasts until its refresh
        // token is used on the token endpoint. Unlike a real OAuth server, this check never
        // rejects a token for being older than the expires_in it was issued with.
        return token != null && mAccessTokens.containsKey(token);
    }

    private void oauthError(HttpExchange ex, String error, String description) throws IOException, JSONException {
        json(ex, 400, new JSONObject().put("error", error).put("error_description", description));
    }

    private void loggedInUser(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        if (!isValidAccessToken(q.get("access_token"))) {
            error(ex, 401, 110, "Access token invalid or no longer valid");
            return;
        }
        json(ex, 200, new JSONObject().put("uid", user.uid).put("uname", user.name)
                .put("portrait", user.portrait));
    }

    // ---------------------------------------------------------------- PCS device API

    private void device(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String method = String.valueOf(q.get("method"));
        if (method.equals("listshare")) {
            listShare(ex, q);
            return;
        }
        if (method.equals("liveplay") && q.get("shareid") != null) {
            Cam cam = sharedCam(q.get("shareid"), q.get("uk"));
            if (cam == null) {
                error(ex, 404, 31353, "share not found");
            } else {
                json(ex, 200, new JSONObject().put("url", liveUrl(cam)));
            }
            return;
        }
        if (!isValidAccessToken(q.get("access_token"))) {
            error(ex, 401, 110, "Access token invalid or no longer valid");
            return;
        }
        if (method.equals("list")) {
            JSONArray list = new JSONArray();
            for (Cam cam : myCams()) {
                list.put(camJson(cam));
            }
            json(ex, 200, new JSONObject().put("list", list).put("count", list.length()));
            return;
        }
        if (method.equals("addusertoken")) {
            // the cloud keeps the refresh token, to renew the user's access by itself
            if (!mRefreshTokens.containsKey(String.valueOf(q.get("refresh_token")))) {
                error(ex, 400, 31023, "param error");
                return;
            }
            committedTokens.add(q.get("access_token"));
            json(ex, 200, new JSONObject().put("request_id", mSerial.incrementAndGet()));
            return;
        }
        Cam cam = cams.get(String.valueOf(q.get("deviceid")));
        boolean mine = cam != null && user.uid.equals(cam.owner);
        if (method.equals("register")) {
            if (cam != null) {
                error(ex, 400, 31350, "device already registered");
                return;
            }
            cam = new Cam(q.get("deviceid"), user.uid, String.valueOf(q.get("desc")), 0);
            seedParams(cam);
            cams.put(cam.deviceId, cam);
            ok(ex);
            return;
        }
        if (!mine) {
            error(ex, 404, method.equals("validate") ? 31354 : 31353, "device not found");
            return;
        }
        if (method.equals("validate")) {
            ok(ex);
        } else if (method.equals("drop")) {
            cams.remove(cam.deviceId);
            ok(ex);
        } else if (method.equals("update")) {
            cam.description = String.valueOf(q.get("desc"));
            ok(ex);
        } else if (method.equals("getconntoken")) {
            json(ex, 200, new JSONObject().put("conn_token", "ct" + mSerial.incrementAndGet()));
        } else if (method.equals("createshare")) {
            cam.share = Integer.parseInt(String.valueOf(q.get("share")));
            cam.shareId = "share" + mSerial.incrementAndGet();
            json(ex, 200, new JSONObject().put("shareid", cam.shareId).put("uk", cam.owner));
        } else if (method.equals("cancelshare")) {
            String shareId = cam.shareId;
            cam.share = 0;
            cam.shareId = null;
            json(ex, 200, new JSONObject().put("shareid", shareId));
        } else if (method.equals("liveplay")) {
            json(ex, 200, new JSONObject().put("url", liveUrl(cam)));
        } else if (method.equals("playlist")) {
            long st = Long.parseLong(q.get("st"));
            long et = Long.parseLong(q.get("et"));
            JSONArray results = new JSONArray();
            for (long[] r : recordings(cam)) {
                if (r[1] >= st && r[0] <= et) {
                    results.put(new JSONArray().put(r[0]).put(r[1]).put(r[2]));
                }
            }
            json(ex, 200, new JSONObject().put("results", results));
        } else if (method.equals("thumbnail")) {
            JSONArray list = new JSONArray().put(new JSONObject().put("url",
                    "https://pcs.baidu.com/standin/image/" + cam.deviceId + "-" + q.get("st") + ".png"));
            json(ex, 200, new JSONObject().put("list", list));
        } else if (method.equals("clip")) {
            final String name = String.valueOf(q.get("name"));
            ok(ex);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignored) {
                    }
                    putFile("/apps/corsee/clip/" + name + ".mp4", ("clip " + name).getBytes());
                }
            }).start();
        } else if (method.equals("control")) {
            control(ex, cam, new JSONObject(String.valueOf(q.get("command"))));
        } else {
            error(ex, 400, 31023, "unsupported method " + method);
        }
    }

    private List<Cam> myCams() {
        List<Cam> mine = new ArrayList<Cam>();
        synchronized (cams) {
            for (Cam cam : cams.values()) {
                if (user.uid.equals(cam.owner)) {
                    mine.add(cam);
                }
            }
        }
        return mine;
    }

    private Cam sharedCam(String shareId, String uk) {
        synchronized (cams) {
            for (Cam cam : cams.values()) {
                if (cam.share != 0 && shareId.equals(cam.shareId) && cam.owner.equals(uk)) {
                    return cam;
                }
            }
        }
        return null;
    }

    private JSONObject camJson(Cam cam) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("deviceid", cam.deviceId).put("description", cam.description)
                .put("share", cam.share).put("status", cam.status)
                .put("thumbnail", "https://pcs.baidu.com/standin/image/" + cam.deviceId + ".png")
                .put("stream_id", "stream" + cam.deviceId).put("cvr_day", 7)
                .put("expire_time", now + 365 * 24 * 3600).put("cvr_end_time", now + 365 * 24 * 3600);
    }

    private static String liveUrl(Cam cam) {
        return "rtmp://pcs.baidu.com/live/" + cam.deviceId;
    }

    /** The camera's recordings. */
    public List<long[]> recordings(Cam cam) {
        synchronized (cam.recordings) {
            return new ArrayList<long[]>(cam.recordings);
        }
    }

    private void listShare(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        long expire = Long.parseLong(String.valueOf(q.get("expire")));
        String expected = APP_ID + "-" + API_KEY + "-" + md5(APP_ID + expire + API_KEY + SECRET_KEY);
        if (!expected.equals(q.get("sign")) || expire < System.currentTimeMillis() / 1000) {
            error(ex, 403, 31024, "invalid signature");
            return;
        }
        int start = Integer.parseInt(q.get("start"));
        int num = Integer.parseInt(q.get("num"));
        List<Cam> shared = new ArrayList<Cam>();
        synchronized (cams) {
            for (Cam cam : cams.values()) {
                if (cam.share == 1) {
                    shared.add(cam);
                }
            }
        }
        JSONArray list = new JSONArray();
        for (int i = start; i < shared.size() && i < start + num; i++) {
            Cam cam = shared.get(i);
            list.put(camJson(cam).put("shareid", cam.shareId).put("uk", cam.owner));
        }
        json(ex, 200, new JSONObject().put("device_list", list).put("count", list.length()));
    }

    private void control(HttpExchange ex, Cam cam, JSONObject command) throws IOException, JSONException {
        String name = command.getString("command");
        cam.commands.add(name);
        JSONObject userData;
        if (cam.status == 0) {
            error(ex, 400, 31360, "device offline");
            return;
        } else if (name.equals("getparam")) {
            userData = new JSONObject(cam.params.toString());
        } else if (name.equals("setparam")) {
            JSONObject params = command;
            for (java.util.Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!key.equals("command")) {
                    cam.params.put(key, params.get(key));
                }
            }
            userData = new JSONObject().put("result", "OK");
        } else if (name.equals("getschedule")) {
            userData = new JSONObject().put("result", cam.schedule);
        } else if (name.equals("setschedule")) {
            cam.schedule = command.getJSONArray("schedule");
            userData = new JSONObject().put("result", "OK");
        } else if (name.equals("logout") || name.equals("upgrade")) {
            userData = new JSONObject().put("result", "OK");
        } else {
            userData = new JSONObject().put("result", "FAIL");
        }
        JSONArray data = new JSONArray().put(new JSONObject().put("deviceid", cam.deviceId))
                .put(new JSONObject().put("userData", userData.toString()));
        json(ex, 200, new JSONObject().put("data", data));
    }

    // ---------------------------------------------------------------- PCS file API

    public void putFile(String path, byte[] data) {
        files.put(path, data);
        for (String parent = parent(path); parent.length() > 1; parent = parent(parent)) {
            if (!files.containsKey(parent)) {
                files.put(parent, null);
            }
        }
    }

    private static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private void file(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        if (!isValidAccessToken(q.get("access_token"))) {
            error(ex, 401, 110, "Access token invalid or no longer valid");
            return;
        }
        String method = String.valueOf(q.get("method"));
        String path = q.get("path");
        if (path != null && path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (method.equals("download")) {
            byte[] data = path == null ? null : files.get(path);
            if (data == null) {
                error(ex, 404, 31066, "file does not exist");
            } else {
                send(ex, 200, "application/octet-stream", data);
            }
        } else if (method.equals("list") || method.equals("search")) {
            boolean search = method.equals("search");
            String dir = path.startsWith("/") ? path : "/apps/corsee/" + path;
            String word = q.get("wd");
            List<String> found = new ArrayList<String>();
            synchronized (files) {
                for (String p : files.keySet()) {
                    boolean child = parent(p).equals(dir);
                    boolean under = p.startsWith(dir + "/");
                    if (search ? under && p.substring(p.lastIndexOf('/') + 1).contains(word) : child) {
                        found.add(p);
                    }
                }
            }
            if (!search && !files.containsKey(dir)) {
                error(ex, 404, 31066, "file does not exist");
                return;
            }
            if ("desc".equals(q.get("order"))) {
                Collections.reverse(found);
            }
            JSONArray list = new JSONArray();
            for (String p : found) {
                byte[] data = files.get(p);
                // mtime is the time of this listing, not the time the file was stored, so every
                // entry in one answer shows the same value. A file store reports each file's own
                // modification time here.
                list.put(new JSONObject().put("path", p).put("isdir", data == null ? 1 : 0)
                        .put("size", data == null ? 0 : data.length).put("mtime", System.currentTimeMillis() / 1000));
            }
            json(ex, 200, new JSONObject().put("list", list));
        } else if (method.equals("mkdir")) {
            if (files.containsKey(path)) {
                error(ex, 400, 31061, "file already exists");
                return;
            }
            putFile(path + "/.", new byte[0]);
            files.remove(path + "/.");
            json(ex, 200, new JSONObject().put("path", path).put("isdir", 1));
        } else if (method.equals("copy")) {
            byte[] data = files.get(q.get("from"));
            if (data == null) {
                error(ex, 404, 31066, "file does not exist");
                return;
            }
            putFile(q.get("to"), data);
            json(ex, 200, new JSONObject().put("extra", new JSONObject().put("list", new JSONArray()
                    .put(new JSONObject().put("from", q.get("from")).put("to", q.get("to"))))));
        } else if (method.equals("upload")) {
            putFile(path, read(ex.getRequestBody()));
            json(ex, 200, new JSONObject().put("path", path).put("size", files.get(path).length));
        } else if (method.equals("delete")) {
            files.remove(path);
            ok(ex);
        } else {
            error(ex, 400, 31023, "unsupported method " + method);
        }
    }

    // ---------------------------------------------------------------- helpers

    private void ok(HttpExchange ex) throws IOException, JSONException {
        json(ex, 200, new JSONObject().put("request_id", mSerial.incrementAndGet()));
    }

    static void error(HttpExchange ex, int status, int code, String msg) throws IOException {
        try {
            json(ex, status, new JSONObject().put("error_code", code).put("error_msg", msg));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes("UTF-8"));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A small picture in one solid colour. */
    public static byte[] image(Color color) throws IOException {
        BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
