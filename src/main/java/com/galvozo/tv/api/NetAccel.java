/*
 * Downloads whole HTTP resources into byte arrays through a shared OkHttp client, whose DNS ranks
 * a host's addresses by TCP connect time. The same class supplies per-mode tuning values and
 * download statistics. fetch first tries parallel Range downloads on the shared 8-thread pool when
 * the mode gives more than one part, then one plain download, then plain downloads pinned to at
 * most three resolved addresses. The mode is a volatile static that is persisted in
 * SharedPreferences once init has run. The address caches, the per-IP clients and the no-Range
 * hosts are static and shared by all callers.
 */
package com.galvozo.tv.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 网络加速模块（三档：关闭 / 标准 / 极速，默认标准）。
 * <p>
 * 任一环节失败都返回 null 或走普通整段拉取：
 * <ol>
 *   <li>快速 DNS：解析多 A 记录，TCP 竞速排序 IP 并缓存；整段拉取失败时用「IP 直连」客户端兜底。</li>
 *   <li>分段并发拉取：服务器支持 Range（206 + Content-Range）时并发取段再拼接。</li>
 *   <li>按模式给出内存缓存上限。</li>
 * </ol>
 */
public final class NetAccel {

    /**
     * Sent as the User-Agent header on every request built here: plain, probe and part requests
     * alike.
     */
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 9; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    // ===== 三档模式：0=关闭 / 1=标准 / 2=极速（持久化，下次启动保留）=====
    public static final int OFF = 0, STD = 1, TURBO = 2;
    private static final String PREFS = "tv_player";
    private static final String KEY_MODE = "accel";
    /**
     * Volatile because DNS lookups on OkHttp threads and fetch callers read it while setMode may
     * change it.
     */
    private static volatile int mode = STD;          // 默认标准
    private static SharedPreferences prefs;

    /**
     * Only the first call with a non-null context loads prefs and the stored mode; later calls do
     * nothing.
     */
    public static void init(Context ctx) {
        try {
            if (prefs == null && ctx != null) {
                prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                mode = prefs.getInt(KEY_MODE, STD);
                // A stored value outside OFF..TURBO falls back to STD rather than leaving an
                // unknown mode.
                if (mode < OFF || mode > TURBO) mode = STD;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * An out-of-range argument becomes STD. Before init, the change stays in memory and is not
     * persisted.
     */
    public static void setMode(int m) {
        if (m < OFF || m > TURBO) m = STD;
        mode = m;
        try { if (prefs != null) prefs.edit().putInt(KEY_MODE, m).apply(); } catch (Throwable ignored) {}
    }

    // ===== 下载速度统计 =====
    private static final AtomicLong winBytes = new AtomicLong();   // 当前 3 秒窗口内总字节
    /**
     * Start of the current speed window; speedKbps resets it when it settles a window.
     */
    private static volatile long winStart = System.currentTimeMillis();
    private static volatile int lastKbps = 0;                      // 当前下载速度 KB/s（窗口结算）

    // ===== 累计统计 =====
    private static final AtomicLong totalBytes = new AtomicLong();    // 会话累计下载字节
    /**
     * Sums only results that came from fetchRange; totalBytes also includes plain fetches.
     */
    private static final AtomicLong accelBytes = new AtomicLong();    // 其中走分段并发的字节
    private static final AtomicInteger hits = new AtomicInteger();    // 命中次数
    private static final AtomicInteger misses = new AtomicInteger();  // 未命中

    /**
     * Shared by DNS probes and Range parts, so at most 8 of these tasks run at once and the rest
     * wait in its queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(8);

    /**
     * 480 KiB = 491520 bytes; smaller bodies are fetched whole.
     */
    private static final long MIN_SPLIT = 480 * 1024;
    private static final long MAX_SPLIT = 64 * 1024 * 1024;
    /**
     * 120 KiB = 122880 bytes; caps the part count so each part is at least about this size.
     */
    private static final long MIN_PART = 120 * 1024;
    /**
     * 10 minutes in ms; shared by FAST_DNS and addressesOf for cache freshness.
     */
    private static final long IP_TTL = 10 * 60 * 1000L;

    /**
     * One-element array holding the time the host's list was cached. Its lock is ipCache, which
     * guards both maps.
     */
    private static final Map<String, long[]> ipCacheTime = new HashMap<>();     // host -> [ts]
    private static final Map<String, List<InetAddress>> ipCache = new HashMap<>();

    /** 增强 DNS：解析多 IP + TCP 竞速排序 + 缓存 */
    private static final Dns FAST_DNS = new Dns() {
        // Runs on OkHttp's calling thread and blocks it for up to about 1.2 s while probes race.
        @Override public List<InetAddress> lookup(final String host) throws UnknownHostException {
            List<InetAddress> all = Dns.SYSTEM.lookup(host);
            // With OFF or fewer than two addresses, the system result is returned as-is and is not
            // cached.
            if (mode == OFF || all == null || all.size() < 2) return all;
            long now = System.currentTimeMillis();
            synchronized (ipCache) {
                long[] t = ipCacheTime.get(host);
                List<InetAddress> cached = ipCache.get(host);
                // Within IP_TTL the cached list is returned, which may be the unranked list that
                // addressesOf stored.
                if (cached != null && t != null && now - t[0] < IP_TTL) return cached;
            }
            final List<InetAddress> cand = new ArrayList<>(all);
            final long[] cost = new long[cand.size()];
            Arrays.fill(cost, -1);
            final CountDownLatch latch = new CountDownLatch(cand.size());
            for (int i = 0; i < cand.size(); i++) {
                final int idx = i;
                POOL.execute(new Runnable() { @Override public void run() {
                    cost[idx] = probe(cand.get(idx));
                    latch.countDown();
                } });
            }
            // Waits at most 1.2 s; probes still running are not cancelled and keep using pool
            // threads.
            try { latch.await(1200, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < cand.size(); i++) order.add(i);
            Collections.sort(order, new Comparator<Integer>() {
                @Override public int compare(Integer a, Integer b) {
                    // Negative costs (unreachable, or unfinished at comparison time) rank last.
                    // Collections.sort is stable, so ties keep the system order.
                    long ca = cost[a] < 0 ? Long.MAX_VALUE : cost[a];
                    long cb = cost[b] < 0 ? Long.MAX_VALUE : cost[b];
                    return ca < cb ? -1 : (ca > cb ? 1 : 0);
                }
            });
            List<InetAddress> sorted = new ArrayList<>(cand.size());
            for (int idx : order) sorted.add(cand.get(idx));
            // The timestamp is when this lookup started, so the TTL counts from before the race.
            synchronized (ipCache) { ipCacheTime.put(host, new long[]{now}); ipCache.put(host, sorted); }
            return sorted;
        }
    };

    /** 总加速客户端（长连接/并发友好） */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(FAST_DNS)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(new ConnectionPool(24, 300, TimeUnit.SECONDS))
            .build();

    /** IP 直连客户端缓存：IP -> client(Host 仍是域名，仅 DNS 走 IP) */
    private static final Map<String, OkHttpClient> ipClients = new HashMap<>();

    /** 当前模式（0=关闭/1=标准/2=极速） */
    public static int mode() { return mode; }

    /** 模式中文名 */
    public static String modeName(int m) {
        return m == OFF ? "关闭" : (m == TURBO ? "极速" : "标准");
    }

    /** 循环下一档：关闭→标准→极速→关闭 */
    public static int nextMode(int cur) { return cur >= TURBO ? OFF : cur + 1; }

    /** 缓存收益：下载速度 / 命中统计 / 流量 */
    public static int speedKbps() {
        // Example: 3,072,000 bytes over 3000 ms gives 3072000/1024 = 3000, then 3000*1000/3000 =
        // 1000 KB/s. Between windows, the last value is returned unchanged.
        long now = System.currentTimeMillis();
        if (now - winStart >= 3000) {
            // dt is at least 1 to avoid dividing by zero. Dividing by 1024 first keeps the product
            // small but truncates sub-KiB amounts.
            long db = winBytes.getAndSet(0), dt = Math.max(1, now - winStart);
            winStart = now; lastKbps = (int) (db / 1024 * 1000 / dt);
        }
        return lastKbps;
    }
    public static long totalBytes() { return totalBytes.get(); }
    public static int hits() { return hits.get(); }
    public static int misses() { return misses.get(); }
    public static void hit() { hits.incrementAndGet(); }
    public static void miss() { misses.incrementAndGet(); }

    /**
     * Feeds both the session total and the current speed window.
     */
    private static void count(long bytes, long elapsedMs) {
        totalBytes.addAndGet(bytes); winBytes.addAndGet(bytes);
    }

    /** TCP 竞速探测（HTTPS 优先，80 兜底，<700ms），不可达返回负数 */
    private static long probe(InetAddress addr) {
        // Stays -1 when no port connects within 700 ms, which the DNS comparator ranks last.
        long best = -1;
        int[] ports = {443, 80};
        for (int p : ports) {
            Socket s = new Socket();
            long t = System.currentTimeMillis();
            try {
                s.connect(new InetSocketAddress(addr, p), 700);
                long cost = System.currentTimeMillis() - t;
                if (best < 0 || cost < best) best = cost;
            }
            catch (Throwable e) { /* 尝试下一端口 */ }
            finally { try { s.close(); } catch (Throwable ignored) {} }
            // A 443 connect under 120 ms skips port 80. Otherwise 80 is tried too and the faster
            // time is kept; for example, 300 ms on 443 and 90 ms on 80 gives 90.
            if (best >= 0 && best < 120) break;
        }
        return best;
    }

    /** IP 直连客户端：用探测到的 IP 直连，但 Host 头仍是原域名（TLS 证书校验通过） */
    private static OkHttpClient clientFor(final InetAddress ip) {
        // Clients are cached per textual address, so each IP gets one client built once.
        String key = ip.getHostAddress();
        synchronized (ipClients) {
            OkHttpClient c = ipClients.get(key);
            if (c != null) return c;
            // newBuilder keeps CLIENT's timeouts and connection pool. Only DNS changes, so the URL
            // host still drives the Host header and TLS name.
            c = CLIENT.newBuilder().dns(new Dns() {
                @Override public List<InetAddress> lookup(String hostname) { return Collections.singletonList(ip); }
            }).build();
            ipClients.put(key, c);
            return c;
        }
    }

    /**
     * Used only by the plain-fetch fallback; it bypasses TCP racing.
     */
    private static List<InetAddress> addressesOf(String host) {
        long now = System.currentTimeMillis();
        synchronized (ipCache) {
            long[] t = ipCacheTime.get(host); List<InetAddress> c = ipCache.get(host);
            // A fresh entry from FAST_DNS keeps its ranked order here.
            if (c != null && t != null && now - t[0] < IP_TTL) return c;
        }
        // On a cache miss it stores the unranked system list; lookup failure yields an empty list,
        // so the fallback loop tries nothing.
        try { List<InetAddress> all = Dns.SYSTEM.lookup(host);
            synchronized (ipCache) { ipCacheTime.put(host, new long[]{now}); ipCache.put(host, all); } return all; }
        catch (Exception e) { return Collections.emptyList(); }
    }

    /** 判断响应体是否像网关错误页（短 HTML / <!doctype） */
    private static boolean looksLikeErrorPage(byte[] body, String ct) {
        // An empty body is always rejected.
        if (body == null || body.length == 0) return true;
        // Example: a 2 KB text/html reply is rejected, while a 10 KB one passes unless it starts
        // with "<!".
        if (body != null && body.length < 4096 && ct != null && ct.toLowerCase().contains("text/html")) return true;
        return body.length > 2 && body[0] == '<' && body[1] == '!'; // <!html / <!DOCTYPE
    }

    /**
     * 拉取稳定直链（失败返回 null）。
     * 优先分段并发（仅当服务器响应 206 + Content-Range 时启用），否则整段获取（失败再 IP 直连）。
     */
    public static byte[] fetch(String url) {
        // Returns null only when every path fails.
        long start = System.currentTimeMillis();
        byte[] r = null;
        int parts = parts();
        // Only STD and TURBO split; OFF gives parts() == 1 and goes straight to the plain
        // download.
        if (parts > 1) {
            r = fetchRange(url, parts);
            if (r != null) accelBytes.addAndGet(r.length);
        }
        if (r == null) r = fetchPlain(url);
        // Only successful results are counted, whichever path produced them.
        if (r != null) count(r.length, System.currentTimeMillis() - start);
        return r;
    }

    /** 整段获取：失败时 IP 直连兜底 */
    private static byte[] fetchPlain(String url) {
        // First attempt goes through FAST_DNS with the normal client.
        byte[] b0 = tryPlain(CLIENT, url);
        if (b0 != null) return b0;
        // A URL OkHttp cannot parse gets no IP fallback.
        String host = hostOf(url);
        if (host == null) return null;
        int tries = 0;
        for (InetAddress ip : addressesOf(host)) {
            // Caps the fallback at three addresses in the order addressesOf returns.
            if (tries++ >= 3) break;
            byte[] wb = tryPlain(clientFor(ip), url);
            if (wb != null) return wb;
        }
        return null;
    }

    private static String hostOf(String url) {
        try { HttpUrl u = HttpUrl.parse(url); return u != null ? u.host() : null; } catch (Exception e) { return null; }
    }

    private static byte[] tryPlain(OkHttpClient c, String url) {
        // Up to two attempts. Exceptions, non-success codes and a null body all move on to the
        // next attempt.
        for (int k = 0; k < 2; k++) {
            Response r = null;
            try {
                Request req = new Request.Builder().url(url).header("User-Agent", UA).header("Accept", "*/*").build();
                r = c.newCall(req).execute();
                if (r.isSuccessful()) {
                    ResponseBody body = r.body();
                    // continue still runs the finally block, so the response is closed before the
                    // retry.
                    if (body == null) continue;
                    String ct = r.header("Content-Type");
                    long len = body.contentLength();
                    InputStream in = body.byteStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(
                            len > 0 && len < 32 * 1024 * 1024 ? (int) len : 64 * 1024);
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
                    byte[] out = bos.toByteArray();
                    // An error-looking body returns null at once, without a second attempt.
                    if (looksLikeErrorPage(out, ct)) return null;
                    return out;
                }
            } catch (Exception ignored) {
            } finally {
                if (r != null) try { r.close(); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /** 分段并发：Range 探测 → 分段拉取 → 拼装；失败/不支持返回 null（调用方兜底） */
    private static final Set<String> noRange = Collections.synchronizedSet(new HashSet<String>());

    private static byte[] fetchRange(final String url, final int maxParts) {
        String h = hostOf(url);
        // Hosts that once answered a range request in full are never probed again; this code
        // never removes entries from noRange.
        if (h != null && noRange.contains(h)) return null;
        long total = -1;
        Response head = null;
        try {
            Request r = new Request.Builder().url(url)
                    .header("User-Agent", UA).header("Accept", "*/*").header("Range", "bytes=0-0").build();
            head = CLIENT.newCall(r).execute();
            // A successful reply other than 206 marks the host as no-Range. Error replies and
            // exceptions do not mark it, so the host is probed again next time.
            if (head.isSuccessful() && head.code() != 206 && h != null) noRange.add(h);
            if (head.code() == 206) {
                String cr = head.header("Content-Range"); // "bytes 0-0/1234567"
                // "bytes 0-0/1234567" gives 1234567. An unparsable total throws into the catch and
                // leaves total at -1, which the size check then rejects.
                if (cr != null) { int slash = cr.lastIndexOf('/'); if (slash > 0) total = Long.parseLong(cr.substring(slash + 1).trim()); }
            }
        } catch (Exception ignored) {
        } finally {
            if (head != null) try { head.close(); } catch (Throwable ignored) {}
        }
        if (total < MIN_SPLIT || total > MAX_SPLIT) return null;
        // Example: total 600000 with maxParts 4 gives 600000/122880 = 4, so n = 4 and each part is
        // 150000 bytes.
        final int n = (int) Math.min(maxParts, total / MIN_PART);
        if (n < 2) return null;
        final long partSize = total / n;
        final byte[][] parts = new byte[n][];
        final boolean[] ok = new boolean[n];
        final CountDownLatch latch = new CountDownLatch(n);
        for (int i = 0; i < n; i++) {
            final int idx = i;
            final long from = i * partSize;
            // The last part runs to total-1 and absorbs the remainder of total/n.
            final long to = (i == n - 1) ? total - 1 : from + partSize - 1;
            POOL.execute(new Runnable() { @Override public void run() {
                // A thrown exception leaves ok[idx] false; the countDown still runs so the latch
                // can finish.
                try { parts[idx] = getPart(url, from, to); ok[idx] = parts[idx] != null; } catch (Throwable t) { }
                latch.countDown();
            } });
        }
        // If any part is still pending after 25 s, the whole attempt yields null and the plain
        // path takes over.
        try { if (!latch.await(25, TimeUnit.SECONDS)) return null; } catch (InterruptedException e) { return null; }
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(total, MAX_SPLIT));
        for (int i = 0; i < n; i++) {
            // One missing part fails the whole assembly; partial data is never returned.
            if (!ok[i] || parts[i] == null) return null;
            out.write(parts[i], 0, parts[i].length);
        }
        return out.toByteArray();
    }

    /** 获取区间段（异常时最多尝试 3 次，退避 0.12/0.24/0.36s） */
    private static byte[] getPart(String url, long from, long to) {
        // Only exceptions are retried; a non-206 reply, a null body or a short read return null at
        // once.
        for (int k = 0; k < 3; k++) {
            Response r = null;
            try {
                Request req = new Request.Builder().url(url)
                        .header("User-Agent", UA).header("Accept", "*/*")
                        .header("Range", "bytes=" + from + "-" + to).build();
                r = CLIENT.newCall(req).execute();
                if (r.code() == 206) {
                    ResponseBody body = r.body();
                    if (body == null) return null;
                    // Sized exactly to the inclusive range; parts here are at most 64 MiB, so the
                    // int cast holds.
                    byte[] buf = new byte[(int) (to - from + 1)];
                    InputStream in = body.byteStream();
                    int off = 0;
                    while (off < buf.length) {
                        int read = in.read(buf, off, buf.length - off);
                        if (read < 0) break;
                        off += read;
                    }
                    // A body that ends early is rejected so the joined result cannot have gaps.
                    if (off != buf.length) return null;
                    return buf;
                }
                return null; // 非 206 视为不安全 Range
            } catch (Exception e) {
                // Backoff grows with the attempt: 120, 240 and then 360 ms, also after the final
                // attempt.
                try { Thread.sleep(120L * (k + 1)); } catch (InterruptedException ignored) {}
            } finally {
                if (r != null) try { r.close(); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /** 按模式给出内存缓存上限（字节） */
    public static int cacheBytes() {
        // TURBO 64 MiB = 67108864 bytes, STD 32 MiB, OFF 12 MiB.
        int mb = mode == TURBO ? 64 : (mode == STD ? 32 : 12);
        return mb * 1024 * 1024;
    }

    /** 按模式给出预读量 */
    public static int readAhead() {
        // OFF gives 0, so no read-ahead is requested.
        return mode == TURBO ? 6 : (mode == STD ? 3 : 0);
    }

    /** 获取总加速客户端（长连接复用） */
    public static OkHttpClient client() { return CLIENT; }

    /** 按模式给出分段并发数 */
    public static int parts() {
        // The return value is fetchRange's upper bound; the actual count may be lower for small
        // bodies.
        return mode == TURBO ? 4 : (mode == STD ? 2 : 1);
    }
}
