/*
 * A loopback HTTP server that hands the player cleaned HLS playlists. urlFor maps an upstream
 * playlist URL to a local one; the server then fetches the playlist, cuts out the ad blocks (the
 * segments between #EXT-X-DISCONTINUITY tags whose paths differ from the main stream's) and
 * rewrites variants and segments to come through it again. Segments are fetched with NetAccel,
 * kept in an LRU cache bounded by NetAccel.cacheBytes(), and the next NetAccel.readAhead()
 * segments are fetched ahead.
 */
package com.galvozo.tv.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/** 本地去广告播放列表服务：只监听 127.0.0.1，首次使用时启动。 */
public final class CleanPlaylistServer {

    /**
     * A line starting with this tag opens a new block in cleanPlaylist. The tag line itself goes
     * into the new block, so it is dropped along with an ad block.
     */
    private static final String DISC = "#EXT-X-DISCONTINUITY";
    /** Playlist-level tags, kept even when the block they stand in is cut. */
    private static final String[] PLAYLIST_TAGS = {"#EXTM3U", "#EXT-X-VERSION", "#EXT-X-TARGETDURATION",
            "#EXT-X-MEDIA-SEQUENCE", "#EXT-X-PLAYLIST-TYPE", "#EXT-X-INDEPENDENT-SEGMENTS", "#EXT-X-ENDLIST"};
    /**
     * Captures the quoted value of a URI attribute, as found in #EXT-X-KEY or #EXT-X-MEDIA tags.
     */
    private static final Pattern URI_ATTR = Pattern.compile("URI=\"([^\"]*)\"");

    /**
     * Set once by start under the class lock. port stays -1 until a socket is bound, and local
     * builds every address from it.
     */
    private static ServerSocket server;
    private static int port = -1;
    /**
     * One pooled daemon thread per accepted connection, so a slow upstream fetch holds up only its
     * own request.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(daemon());
    /**
     * Read-ahead fetches share two threads, so at most two run at once however many are queued.
     */
    private static final ExecutorService AHEAD = Executors.newFixedThreadPool(2, daemon());

    /**
     * Access order makes iteration run from the least to the most recently used entry, which put
     * relies on for eviction. This map and cacheSize are guarded by synchronizing on cache.
     */
    private static final LinkedHashMap<String, byte[]> cache = new LinkedHashMap<>(64, 0.75f, true);
    private static long cacheSize = 0;
    /**
     * Holds segments whose read-ahead is queued or running. A false result from add prevents a
     * second fetch of the same segment, and the entry is removed in a finally block so a failed
     * fetch can be tried again.
     */
    private static final Set<String> inFlight = Collections.synchronizedSet(new HashSet<String>());
    /** Segment order of each media playlist served, for read-ahead. */
    private static final Map<String, List<String>> nextOf = Collections.synchronizedMap(new HashMap<String, List<String>>());

    /**
     * Written by worker threads and read by callers on other threads; volatile makes the latest
     * write visible without locking.
     */
    private static volatile String lastSeg = "", lastPlaylist = "";

    private CleanPlaylistServer() {}

    /**
     * Daemon threads do not keep the process alive, and all pool threads share one name.
     */
    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> { Thread t = new Thread(r, "clean-playlist"); t.setDaemon(true); return t; };
    }

    /** 上游播放列表 → 本地去广告地址；不是播放列表或服务起不来时原样返回 */
    public static String urlFor(String url) {
        // Non-playlist addresses, such as an .mp4, pass through untouched, and so does every
        // address when the socket cannot be bound. The server starts here on first use.
        if (url == null || !isPlaylist(url) || !start()) return url;
        return local("p", url);
    }

    /** 最近一次送出的分片（上游地址） */
    public static String lastSeg() { return lastSeg; }

    /** 最近一次送出的媒体播放列表（上游地址） */
    public static String lastPlaylist() { return lastPlaylist; }

    /** 丢弃分片缓存（加速模式改变后调用） */
    public static void invalidate() {
        // Only segment bytes are dropped; the segment orders in nextOf stay, so read-ahead still
        // knows which segments follow.
        synchronized (cache) { cache.clear(); cacheSize = 0; }
    }

    private static boolean isPlaylist(String url) {
        // The query is cut off first, so "…/index.M3U8?token=1" counts as a playlist, while
        // "…/x.mp4" does not.
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        return path.toLowerCase().endsWith(".m3u8");
    }

    private static String local(String kind, String url) {
        try {
            // Encoding the whole upstream URL keeps its own ? and & characters inside the u
            // parameter, and handle decodes it back. Kind "p" marks a playlist and kind "s" a
            // segment.
            return "http://127.0.0.1:" + port + "/" + kind + "?u=" + URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) { return url; }
    }

    /**
     * Synchronized so that concurrent first calls bind only one socket; later calls return at
     * once.
     */
    private static synchronized boolean start() {
        if (server != null) return true;
        try {
            // Port 0 lets the system pick a free port, and binding to the loopback address refuses
            // connections from other hosts. Up to 50 pending connections are queued.
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            port = server.getLocalPort();
        } catch (Exception e) {
            server = null;
            return false;
        }
        final ServerSocket ss = server;
        // Accepts connections until the socket is closed; a failed accept is ignored and the loop
        // tries again.
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    final Socket s = ss.accept();
                    WORKERS.execute(() -> handle(s));
                } catch (Exception ignored) {}
            }
        }, "clean-playlist-accept");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /**
     * Serves one request per connection. It reads the request line, skips the headers, fetches the
     * content, writes a response with Content-Length and closes the socket through
     * try-with-resources.
     */
    private static void handle(Socket s) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { /* 请求头不需要 */ }
            String[] rl = line.split(" ");
            String target = rl.length > 1 ? rl[1] : "/";
            // A target such as "/p?u=http%3A…" gives kind "p" and the decoded upstream URL; a
            // target without "?u=" leaves kind empty.
            int q = target.indexOf("?u=");
            String kind = q > 0 ? target.substring(1, q) : "";
            String url = q > 0 ? URLDecoder.decode(target.substring(q + 3), "UTF-8") : "";
            byte[] body = null;
            String type = "application/vnd.apple.mpegurl";
            if (kind.equals("p")) {
                String[] base = {url};
                String text = fetchText(base);
                if (text != null) body = cleanPlaylist(text, url, base[0]).getBytes(StandardCharsets.UTF_8);
            } else if (kind.equals("s")) {
                body = segment(url);
                type = "video/mp2t";
            }
            OutputStream out = sock.getOutputStream();
            // An empty kind is answered with 404. A failed fetch, or a kind other than "p" or "s",
            // is answered with 502.
            String head = body == null
                    ? "HTTP/1.1 " + (kind.isEmpty() ? "404 Not Found" : "502 Bad Gateway") + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    : "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            // A HEAD request gets the same headers, including the body's length, but no body.
            if (body != null && !rl[0].equals("HEAD")) out.write(body);
            out.flush();
        } catch (Exception ignored) {}
    }

    /** 播放列表走 NetAccel 的客户端；相对地址按跳转后的最终地址解析 */
    private static String fetchText(String[] url) {
        // The array is an in-out parameter: on success its element is replaced by the final URL
        // after redirects, which cleanPlaylist uses to resolve relative lines.
        Request req = new Request.Builder().url(url[0]).build();
        try (Response r = NetAccel.client().newCall(req).execute()) {
            if (!r.isSuccessful() || r.body() == null) return null;
            url[0] = r.request().url().toString();
            return r.body().string();
        } catch (Exception e) { return null; }
    }

    /** 主播放列表改写变体；媒体播放列表去掉广告块并改写分片 */
    private static String cleanPlaylist(String text, String url, String base) {
        String[] lines = text.split("\r?\n");
        // The presence of a variant tag marks a master playlist. Its address lines and URI
        // attributes are rewritten to come back through the server as playlists, and nothing is
        // cut.
        boolean master = text.contains("#EXT-X-STREAM-INF");
        StringBuilder out = new StringBuilder();
        if (master) {
            for (String raw : lines) {
                String l = raw.trim();
                if (l.isEmpty()) continue;
                out.append(l.startsWith("#") ? absoluteAttrs(l, base, true) : local("p", resolve(base, l))).append('\n');
            }
            return out.toString();
        }
        // 按 DISCONTINUITY 分块，记下每块分片所在目录
        List<List<String>> blocks = new ArrayList<>();
        List<List<String>> blockSegs = new ArrayList<>();
        Map<String, Integer> dirCount = new HashMap<>();
        blocks.add(new ArrayList<String>());
        blockSegs.add(new ArrayList<String>());
        for (String raw : lines) {
            String l = raw.trim();
            if (l.isEmpty()) continue;
            if (l.startsWith(DISC)) {
                blocks.add(new ArrayList<String>());
                blockSegs.add(new ArrayList<String>());
            }
            if (!l.startsWith("#")) {
                // Segment lines are made absolute before their directory is counted, so relative
                // and absolute references to one folder count together.
                l = resolve(base, l);
                blockSegs.get(blockSegs.size() - 1).add(l);
                Integer n = dirCount.get(dirOf(l));
                dirCount.put(dirOf(l), n == null ? 1 : n + 1);
            }
            blocks.get(blocks.size() - 1).add(l);
        }
        // The main directory is the one holding the most segments; on a tie, whichever entry the
        // HashMap yields first wins. For example, 20 segments under /hls/ep1/ and 4 under /ads/x/
        // make /hls/ep1/ the main one.
        String mainDir = null;
        for (Map.Entry<String, Integer> e : dirCount.entrySet())
            if (mainDir == null || e.getValue() > dirCount.get(mainDir)) mainDir = e.getKey();
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            // Block 0 is never cut, and neither is a block without segments. A later block is cut
            // only when none of its segments lie in the main directory, so the /ads/x/ block is
            // dropped together with its discontinuity and #EXTINF lines.
            boolean ad = i > 0 && !blockSegs.get(i).isEmpty();
            for (String seg : blockSegs.get(i)) if (dirOf(seg).equals(mainDir)) ad = false;
            for (String l : blocks.get(i)) {
                // In a cut block only playlist-level tags survive, such as #EXT-X-ENDLIST when the
                // ad block ends the list.
                if (!ad || isPlaylistTag(l)) {
                    if (!l.startsWith("#")) { kept.add(l); l = local("s", l); }
                    else l = absoluteAttrs(l, base, false);
                    out.append(l).append('\n');
                }
            }
        }
        // kept holds the upstream URLs of the segments that were not cut, in play order; readAhead
        // looks up a segment here to find the ones after it. The map is keyed by the requested
        // URL, so reloading the same playlist replaces its old order.
        nextOf.put(url, kept);
        // Only media playlists reach this line, so serving a master playlist never changes
        // lastPlaylist.
        lastPlaylist = url;
        return out.toString();
    }

    private static boolean isPlaylistTag(String l) {
        for (String t : PLAYLIST_TAGS) if (l.startsWith(t)) return true;
        return false;
    }

    /** 标签里的 URI="…" 改成绝对地址（主播放列表里的再走本地服务） */
    private static String absoluteAttrs(String tag, String base, boolean viaServer) {
        Matcher m = URI_ATTR.matcher(tag);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String abs = resolve(base, m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement("URI=\"" + (viaServer ? local("p", abs) : abs) + "\""));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String resolve(String base, String ref) {
        // A malformed base or reference leaves the reference as it was, so the line is still
        // written out.
        try { return URI.create(base).resolve(ref).toString(); } catch (Exception e) { return ref; }
    }

    private static String dirOf(String url) {
        int q = url.indexOf('?');
        String p = q >= 0 ? url.substring(0, q) : url;
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    /** 分片：先查缓存，未命中时用 NetAccel 拉取，再预读后面几片 */
    private static byte[] segment(String url) {
        // Recorded before the cache lookup, so it names the last requested segment even when the
        // fetch fails.
        lastSeg = url;
        byte[] b;
        // With access order, get also marks the entry as most recently used.
        synchronized (cache) { b = cache.get(url); }
        if (b != null) NetAccel.hit();
        else {
            NetAccel.miss();
            b = NetAccel.fetch(url);
            if (b != null) put(url, b);
        }
        // Runs on hits and misses alike, even when the fetch returned null, in which case handle
        // answers 502.
        readAhead(url);
        return b;
    }

    private static void put(String url, byte[] b) {
        synchronized (cache) {
            // Replacing an existing key changes the size only by the difference. Eviction then
            // walks from the least recently used entry until the total is within
            // NetAccel.cacheBytes(); with a limit of 1,000 KB and 600 KB segments, adding a second
            // segment evicts the first.
            byte[] old = cache.put(url, b);
            cacheSize += b.length - (old == null ? 0 : old.length);
            Iterator<Map.Entry<String, byte[]>> it = cache.entrySet().iterator();
            while (cacheSize > NetAccel.cacheBytes() && it.hasNext()) {
                cacheSize -= it.next().getValue().length;
                it.remove();
            }
        }
    }

    private static void readAhead(String url) {
        int n = NetAccel.readAhead();
        // A count of zero or less turns read-ahead off.
        if (n <= 0) return;
        List<String> order = null;
        synchronized (nextOf) {
            // The first stored order that contains the segment is used; a segment from no served
            // playlist gets no read-ahead.
            for (List<String> l : nextOf.values()) if (l.contains(url)) { order = l; break; }
        }
        if (order == null) return;
        int i = order.indexOf(url);
        // For example, with n = 2, the segment at index 3 queues indexes 4 and 5, stopping at the
        // end of the list.
        for (int k = i + 1; k < order.size() && k <= i + n; k++) {
            final String next = order.get(k);
            synchronized (cache) { if (cache.containsKey(next)) continue; }
            if (!inFlight.add(next)) continue;
            AHEAD.execute(() -> {
                try {
                    // put runs only when the fetch succeeds, so a failed read-ahead leaves nothing
                    // in the cache.
                    byte[] b = NetAccel.fetch(next);
                    if (b != null) put(next, b);
                } finally { inFlight.remove(next); }
            });
        }
    }
}
