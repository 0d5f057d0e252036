/*
 * Fetches video-on-demand data from a switchable source, live channels from a public m3u, and
 * sends user ad reports, all through one OkHttp client built by buildClient. get prefixes relative
 * paths with BASE, which setSource rewrites to /api/1/ or /api/2/, while getUrl takes full URLs.
 * Both post onSuccess or onError to the main thread. parseLiveChannels turns m3u text into
 * LiveChannel entries, keeping selected groups and merging lines that share a name. Play URLs can
 * be routed through CleanPlaylistServer or the site's /live/ proxy.
 */
package com.galvozo.tv.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.galvozo.tv.model.LiveChannel;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 点播 / 直播 API 客户端。
 * 点播接口按当前源拼在 BASE 下；直播解析公开 m3u。
 * 异步全部走 OkHttp，回调切到主线程。
 */
public class ApiClient {

    /**
     * Not final: setSource rebuilds it, so get uses whichever source was set last.
     */
    private static String BASE = "https://tv.streamhub.example/api/1/";
    private static final String HOST = "https://tv.streamhub.example/api/";
    public static final String LIVE_M3U = "https://tv.streamhub.example/iptv/result.m3u";
    private static final String SITE = "https://tv.streamhub.example/";
    private static final String SITE_HTTP = "http://tv.streamhub.example/";
    /**
     * Only ever 1 or 2, kept in step with BASE.
     */
    private static int currentSource = 1;
    private static OkHttpClient client = buildClient();
    private static Handler main = new Handler(Looper.getMainLooper());

    /** 期望的证书公钥 SPKI SHA-256（Base64）。 */
    private static final String CERT_PIN = "mF+a70YA6Ft3n6onGETVneYNA7FmGxehrDDxdRrNsbQ=";
    /** 构造 OkHttpClient：先走系统校验；系统校验失败时，证书 SAN 与公钥 pin 都符合才放行。 */
    private static OkHttpClient buildClient() {
        try {
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory with the platform's default trusted CAs.
            tmf.init((java.security.KeyStore) null);
            X509TrustManager systemTm = null;
            // Takes the first X509 manager found; if there is none, delegate stays null and only
            // the pin check applies.
            for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) if (tm instanceof X509TrustManager) { systemTm = (X509TrustManager) tm; break; }
            final X509TrustManager delegate = systemTm;
            // Server chains pass if the system manager accepts them, and otherwise only if
            // pinnedCert accepts the leaf certificate.
            X509TrustManager pinning = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    if (delegate != null) delegate.checkClientTrusted(chain, authType);
                }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    // 先走系统校验（信任链 / 过期）
                    if (delegate != null) {
                        try {
                            delegate.checkServerTrusted(chain, authType);
                            return;
                        } catch (java.security.cert.CertificateException e) {
                            // 系统校验失败 → 改用 pin 对账
                            if (!pinnedCert(chain)) throw e;
                            // The pin matched, so the chain is accepted even though the system
                            // check failed.
                            return;
                        }
                    }
                    // 没有系统 trust manager → 只认 pin
                    if (!pinnedCert(chain)) throw new java.security.cert.CertificateException("no trust manager");
                }
                @Override public X509Certificate[] getAcceptedIssuers() {
                    // With no delegate, an empty issuer list is advertised.
                    return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
                }
            };
            javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
            sc.init(null, new javax.net.ssl.TrustManager[]{ pinning }, null);
            // Host names are still checked by the platform's default verifier, separately from the
            // trust manager.
            javax.net.ssl.HostnameVerifier hv = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
            // OkHttp is given the same trust manager alongside the socket factory built from it.
            return new OkHttpClient.Builder()
                .sslSocketFactory(sc.getSocketFactory(), pinning)
                .hostnameVerifier(hv)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        } catch (Exception e) {
            // 任何失败回退到默认配置（系统校验，无 pin）
            return new OkHttpClient();
        }
    }
    /** pin 校验：链头证书 SAN 符合，且公钥 SPKI SHA-256 跟期望 pin 相等即放行。 */
    private static boolean pinnedCert(X509Certificate[] chain) {
        // A missing or empty chain never matches.
        if (chain == null || chain.length == 0) return false;
        try {
            // Only the leaf certificate is inspected; intermediates are not looked at.
            X509Certificate cert = chain[0];
            // 1) SAN 含 tv.streamhub.example / streamhub.example 或通配名
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            boolean hostOk = false;
            if (sans != null) for (List<?> san : sans) {
                // Each SAN entry is a [type, value] pair, and the value is compared as text
                // whatever its type.
                if (san.size() >= 2 && san.get(1) != null) {
                    String name = san.get(1).toString().toLowerCase();
                    // Any wildcard entry, whatever its domain, also sets hostOk.
                    if (name.equals("tv.streamhub.example") || name.equals("streamhub.example") || name.startsWith("*.")) { hostOk = true; break; }
                }
            }
            if (!hostOk) return false;
            // 2) 公钥 SPKI SHA-256 跟 pin 对账
            java.security.PublicKey pub = cert.getPublicKey();
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // getEncoded yields the SubjectPublicKeyInfo DER encoding, so this is the SPKI hash
            // that CERT_PIN is compared against.
            byte[] digest = md.digest(pub.getEncoded());
            // NO_WRAP keeps the Base64 on one line so it can equal CERT_PIN exactly.
            String actual = Base64.encodeToString(digest, Base64.NO_WRAP);
            return CERT_PIN.equals(actual);
        } catch (Exception e) {
            // Certificate parsing or digest errors count as no match.
            return false;
        }
    }

    /** 切换源：setSource(2)=备用 /api/2/，其余=主源 /api/1/。 */
    public static void setSource(int n) {
        // Example: setSource(2) makes BASE end in /api/2/, while setSource(0) or setSource(3) both
        // fall back to /api/1/.
        currentSource = (n == 2) ? 2 : 1;
        BASE = HOST + currentSource + "/";
    }

    public interface DataCallback { void onError(String err); void onSuccess(String body); }

    /** 把线路地址 Base64（URL 安全）编码后改走站内 /live/ 反代；失败回原 url */
    public static String liveProxyUrl(String url) {
        try {
            // The URL is Base64 encoded in URL-safe form (- and _ instead of + and /) without line
            // breaks, then percent-encoded as the u parameter.
            byte[] b = url.getBytes("UTF-8");
            String b64 = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP);
            return "http://tv.streamhub.example/live/?u=" + Uri.encode(b64);
        } catch (Exception e) { return url; }
    }

    /** 播放地址交给本地 CleanPlaylistServer 处理 */
    public static String cleanUrl(String url) { return CleanPlaylistServer.urlFor(url); }

    /** 当前源：1=主源 2=备源。 */
    public static int getSource() { return currentSource; }

    /** 上报结果回调：(ok, count, error)。 */
    public interface ReportCb { void onResult(boolean ok, int count, String err); }

    /** 用户广告上报：POST /api/report/add，点播附带最近的分片和播放列表。 */
    public static void reportUserAd(String title, String url, String keyword, boolean isLive, String reporter, ReportCb cb) {
        // A handler local to this call, used so results reach cb on the main thread.
        Handler ui = new Handler(Looper.getMainLooper());
        try {
            JSONObject body = new JSONObject();
            body.put("type", isLive ? "live" : "vod");
            body.put("url", url == null ? "" : url);
            // For on-demand play, the segment and playlist are the last values CleanPlaylistServer
            // recorded; for live play, the url itself serves as the playlist and seg is empty.
            body.put("seg", isLive ? "" : CleanPlaylistServer.lastSeg());
            body.put("playlist", isLive ? (url == null ? "" : url) : CleanPlaylistServer.lastPlaylist());
            body.put("title", title == null ? "" : title);
            body.put("source", keyword == null ? "" : keyword);
            body.put("note", reporter == null ? "" : reporter);
            RequestBody rb = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
            Request req = new Request.Builder().url("https://tv.streamhub.example/api/report/add").post(rb).build();
            client.newCall(req).enqueue(new Callback() {
                // A network failure reports ok false, count 0 and the exception message.
                @Override public void onFailure(Call call, IOException e) { if (cb != null) ui.post(() -> cb.onResult(false, 0, e.getMessage())); }
                @Override public void onResponse(Call call, Response resp) {
                    boolean ok = false; int count = 0; String err = "";
                    try {
                        String s = resp.body() == null ? "" : resp.body().string();
                        // A non-JSON body jumps to the catch and reports the parse-failure message
                        // instead.
                        JSONObject j = new JSONObject(s);
                        // Missing fields default to false, 0 and an empty string.
                        ok = j.optBoolean("ok", false);
                        count = j.optInt("count", 0);
                        err = j.optString("error", "");
                    } catch (Exception ex) { err = "返回解析失败"; }
                    finally { resp.close(); }
                    // The values are copied into effectively final locals so the lambda can
                    // capture them; a null cb skips the report.
                    if (cb != null) { boolean ok2 = ok; int count2 = count; String err2 = err; ui.post(() -> cb.onResult(ok2, count2, err2)); }
                }
            });
        } catch (Exception e) { if (cb != null) ui.post(() -> cb.onResult(false, 0, "请求构造失败")); }
    }

    /** 按地址里的清晰度标记打分：hd/1080/2160/4k=2，md/sd/720/576/ld=0，其余=1。 */
    private static int liveRateScore(String url) {
        // Checks run in order, so any high-definition marker wins over a low one. Example:
        // "cctv_720.m3u8" scores 0, "4k/live.m3u8" scores 2, and "live.m3u8" scores 1.
        String r = url.toLowerCase();
        if (r.contains("hd") || r.contains("1080") || r.contains("2160") || r.contains("4k")) return 2;
        if (r.contains("md") || r.contains("sd") || r.contains("720") || r.contains("576") || r.contains("ld")) return 0;
        return 1;
    }

    /** 通用拉取：任意完整 URL → 主线程回调 */
    public static void getUrl(String fullUrl, DataCallback cb) {
        // No source prefix is added; fullUrl is used exactly as given.
        Request req = new Request.Builder().url(fullUrl).build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { main.post(() -> cb.onError(e.getMessage())); }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                // The body is read before the status check, and an error status reports only "HTTP
                // <code>", dropping the body.
                final String s = resp.body().string();
                if (!resp.isSuccessful()) { main.post(() -> cb.onError("HTTP " + resp.code())); return; }
                main.post(() -> cb.onSuccess(s));
            }
        });
    }

    /** 解析公开 m3u → 频道列表（只留 group-title 含「央视频道/卫视频道/港/澳/台」的频道）*/
    public static List<LiveChannel> parseLiveChannels(String body) {
        List<LiveChannel> out = new ArrayList<>();
        // 同名频道收集多条线路
        Map<String, List<String>> nm2urls = new HashMap<>();
        List<String> nameOrder = new ArrayList<>();  // 保持 m3u 顺序
        // Lines are split on \n, and trim then strips any trailing \r.
        String[] lines = body.split("\n");
        String group = "", name = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                // The display name is the text after the last comma of the #EXTINF line.
                int pos = line.lastIndexOf(',');
                name = pos > 0 ? line.substring(pos + 1).trim() : "";
                int gs = line.indexOf("group-title=\"");
                // 13 is the length of group-title=", so ge finds the closing quote. Example:
                // #EXTINF:-1 group-title="卫视频道",湖南卫视 gives group 卫视频道 and name 湖南卫视.
                int ge = gs >= 0 ? line.indexOf('"', gs + 13) : -1;
                group = gs >= 0 && ge > gs + 13 ? line.substring(gs + 13, ge) : "";
            } else if (!line.startsWith("#") && line.startsWith("http")) {
                // 直播源只要 央视 / 卫视 / 港澳台 分组
                boolean wantedGroup = group.contains("央视频道") || group.contains("卫视频道")
                        || group.contains("港") || group.contains("澳") || group.contains("台");
                // URLs with no preceding name, or from unwanted groups, are dropped; group carries
                // over until the next #EXTINF.
                if (wantedGroup && !name.isEmpty()) {
                    List<String> urls = nm2urls.get(name);
                    // The first sighting of a name fixes that channel's position in the output.
                    if (urls == null) { urls = new ArrayList<>(); nm2urls.put(name, urls); nameOrder.add(name); }
                    // Repeated URLs, and any beyond four per name, are ignored.
                    if (urls.size() < 4 && !urls.contains(line)) urls.add(line);  // 最多收 4 条
                }
                // Reset so a second URL after one #EXTINF line is not attributed to the same name.
                name = "";
            }
        }
        // 按清晰度分值升序排，第一条作主线路，第二条作 url2 备用
        for (String n : nameOrder) {
            List<String> urls = nm2urls.get(n);
            if (urls.isEmpty()) continue;
            // A stable ascending sort puts lower scores first, and equal scores keep m3u order.
            // Example: [x_hd, y_720, z] sorts to [y_720, z, x_hd], giving url y_720 and url2 z.
            Collections.sort(urls, new Comparator<String>() {
                @Override public int compare(String a, String b) {
                    return liveRateScore(a) - liveRateScore(b);
                }
            });
            LiveChannel ch = new LiveChannel(n, urls.get(0));
            // url2 is set only when a second line exists; otherwise it is left unset.
            if (urls.size() > 1) ch.url2 = urls.get(1);
            out.add(ch);
        }
        return out;
    }

    /** 通用拉取：path 拼在当前源 BASE 之后 */
    public static void get(String path, DataCallback cb) {
        // BASE is read at call time, so a later setSource affects only later requests.
        Request req = new Request.Builder().url(BASE + path).build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                main.post(() -> cb.onError(e.getMessage()));
            }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                // Same handling as getUrl: the body is read first, and an error status reports
                // only its code.
                final String s = resp.body().string();
                if (!resp.isSuccessful()) { main.post(() -> cb.onError("HTTP " + resp.code())); return; }
                main.post(() -> cb.onSuccess(s));
            }
        });
    }
}
