/*
 * Stand-in servers for this machine (not the real services): the video catalogue, its live
 * proxy, report endpoint, HLS playlists and segments (tv.streamhub.example), the live channel list
 * (live.example) and a plain sign-in stand-in for the account service (streamhub.example/account).
 * It serves every name on 127.0.0.1, over HTTPS on 443 with the keystore that with-stubs.sh makes,
 * and over plain HTTP on 80. Run: java -cp gson.jar StubServers.java DATA_DIR KEYSTORE
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    static final int SEG_BYTES = 600 * 1024, LIVE_SEG_BYTES = 64 * 1024, EPISODE_SEGS = 6;
    static JsonObject catalog;
    static String liveM3u;
    static final Map<String, Integer> reports = new ConcurrentHashMap<>();
    static final Map<String, String> deviceCodes = new ConcurrentHashMap<>();   // code -> token
    static final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();  // token -> user
    static final Map<String, JsonArray> history = new ConcurrentHashMap<>();    // token -> items

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        catalog = JsonParser.parseString(Files.readString(data.resolve("catalog.json"))).getAsJsonObject();
        liveM3u = Files.readString(data.resolve("live.m3u"));
        InetAddress lo = InetAddress.getByName("127.0.0.1");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 64);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", StubServers::handle);
            s.setExecutor(Executors.newFixedThreadPool(16));
            s.start();
        }
        System.out.println("stubs ready on 127.0.0.1:443 and :80");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            URI u = ex.getRequestURI();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            route(ex, u.getPath(), u.getRawQuery() == null ? "" : u.getRawQuery(), body);
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("stub error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex, String path, String query, String body) throws IOException {
        if (path.startsWith("/account/")) { account(ex, path.substring("/account".length()), query, body); return; }
        Matcher api = Pattern.compile("^/api/([12])/$").matcher(path);
        if (api.matches()) { detail(ex, api.group(1), param(query, "ids")); return; }
        if (path.equals("/api/report/add")) { report(ex, body); return; }
        if (path.equals("/iptv/result.m3u")) { send(ex, 200, "audio/x-mpegurl", liveM3u.getBytes(StandardCharsets.UTF_8)); return; }
        if (path.equals("/live/")) {
            // 站内反代：u 是 URL 安全 Base64 编码的线路地址，只代理本机的 stand-in 地址
            URI target = URI.create(new String(Base64.getUrlDecoder().decode(param(query, "u")), StandardCharsets.UTF_8));
            if (target.getHost() == null || !target.getHost().endsWith(".example") || target.getPath().equals("/live/")) {
                json(ex, 404, error("unknown stream"));
                return;
            }
            route(ex, target.getPath(), target.getRawQuery() == null ? "" : target.getRawQuery(), "");
            return;
        }
        if (path.equals("/hls/master.m3u8")) {
            playlist(ex, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\ns1e1/index.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\ns1e2/index.m3u8\n");
            return;
        }
        Matcher vod = Pattern.compile("^/(hls|plain)/([\\w-]+)/index\\.m3u8$").matcher(path);
        if (vod.matches()) { playlist(ex, episode()); return; }
        Matcher live = Pattern.compile("^/stream/([\\w-]+)\\.m3u8$").matcher(path);
        if (live.matches()) { playlist(ex, liveStream(live.group(1))); return; }
        if (path.endsWith(".ts")) { segment(ex, path, !path.startsWith("/plain/")); return; }
        json(ex, 404, error("not found: " + path));
    }

    /** 点播剧集：主流分片是相对地址，中间夹一段 DISCONTINUITY 广告块（另一目录） */
    static String episode() {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < EPISODE_SEGS; i++) {
            if (i == EPISODE_SEGS / 2) {
                sb.append("#EXT-X-DISCONTINUITY\n");
                for (int a = 0; a < 2; a++) sb.append("#EXTINF:5.0,\n/ads/spot").append(a).append(".ts\n");
                sb.append("#EXT-X-DISCONTINUITY\n");
            }
            sb.append("#EXTINF:10.0,\nseg").append(i).append(".ts\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** 直播：滑动窗口的三片，序号随时间增长 */
    static String liveStream(String name) {
        long seq = System.currentTimeMillis() / 4000;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (long i = seq; i < seq + 3; i++) sb.append("#EXTINF:4.0,\n").append(name).append('/').append(i).append(".ts\n");
        return sb.toString();
    }

    /** 分片内容由路径决定；/plain/ 下不理会 Range，其余按 Range 回 206 */
    static void segment(HttpExchange ex, String path, boolean ranges) throws IOException {
        byte[] data = new byte[path.startsWith("/stream/") || path.startsWith("/ads/") ? LIVE_SEG_BYTES : SEG_BYTES];
        int h = path.hashCode();
        for (int i = 0; i < data.length; i++) data[i] = (byte) (h + i * 31 + (i >> 9));
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (ranges && m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "video/mp2t", new byte[0]);
                return;
            }
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, "video/mp2t", part);
            return;
        }
        send(ex, 200, "video/mp2t", data);
    }

    static void detail(HttpExchange ex, String source, String ids) throws IOException {
        JsonObject src = catalog.getAsJsonObject(source);
        JsonArray list = new JsonArray();
        if (ids != null && src.has(ids)) {
            JsonObject item = src.getAsJsonObject(ids).deepCopy();
            item.addProperty("vod_id", Integer.parseInt(ids));
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", 1);
        out.addProperty("msg", "数据列表");
        out.add("list", list);
        json(ex, 200, out);
    }

    static void report(HttpExchange ex, String body) throws IOException {
        JsonObject j;
        try { j = JsonParser.parseString(body).getAsJsonObject(); } catch (Exception e) { j = null; }
        if (!"POST".equals(ex.getRequestMethod()) || j == null || !j.has("url") || j.get("url").getAsString().isEmpty()) {
            json(ex, 400, error("缺少 url"));
            return;
        }
        JsonObject out = ok();
        out.addProperty("count", reports.merge(j.get("url").getAsString(), 1, Integer::sum));
        json(ex, 200, out);
    }

    /** 账户 stand-in：设备码直接放行，没有真实登录 */
    static void account(HttpExchange ex, String path, String query, String body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        JsonObject user = accounts.get(token);
        boolean post = "POST".equals(ex.getRequestMethod());
        if (path.equals("/api/device/start") && post) {
            String code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
            deviceCodes.put(code, "");
            JsonObject out = ok();
            out.addProperty("code", code);
            out.addProperty("interval", 2);
            json(ex, 200, out);
        } else if (path.equals("/api/device/poll")) {
            String code = param(query, "code");
            if (code == null || !deviceCodes.containsKey(code)) { json(ex, 404, error("设备码无效")); return; }
            String tk = deviceCodes.get(code);
            if (tk.isEmpty()) {
                tk = UUID.randomUUID().toString();
                JsonObject u = new JsonObject();
                u.addProperty("name", "用户" + code);
                u.addProperty("identifier", code.toLowerCase());
                accounts.put(tk, u);
                deviceCodes.put(code, tk);
            }
            JsonObject out = accounts.get(tk).deepCopy();
            out.addProperty("ok", true);
            out.addProperty("token", tk);
            json(ex, 200, out);
        } else if (user == null) {
            json(ex, 401, error("未登录或登录已过期"));
        } else if (path.equals("/api/auth/whoami")) {
            JsonObject out = user.deepCopy();
            out.addProperty("ok", true);
            json(ex, 200, out);
        } else if (path.equals("/api/history") && post) {
            JsonArray items = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("items");
            if (items == null) { json(ex, 400, error("缺少 items")); return; }
            history.put(token, items);
            JsonObject out = ok();
            out.addProperty("count", items.size());
            json(ex, 200, out);
        } else if (path.equals("/api/history")) {
            JsonObject out = ok();
            out.add("items", history.getOrDefault(token, new JsonArray()));
            json(ex, 200, out);
        } else if (path.equals("/api/auth/logout") && post) {
            accounts.remove(token);
            history.remove(token);
            json(ex, 200, ok());
        } else {
            json(ex, 404, error("not found: " + path));
        }
    }

    static String param(String query, String name) {
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("ok", true); return o; }

    static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", msg);
        return o;
    }

    static void playlist(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
