/*
 * Exercises the network code over real sockets: CleanPlaylistServer through its loopback
 * addresses, NetAccel's fetch modes and counters, AccountApi sign-in and history calls,
 * HistorySync's upload mapping, live list parsing and ad reporting. Callback answers arrive on the
 * main looper, so each wait goes through Launch.await, which pumps that looper. The server, its
 * cache and NetAccel's mode are static and shared by all tests. Most segment checks therefore work
 * under a fresh dir() path, and a test that changes the mode sets it back to STD.
 */
package com.galvozo.tv;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvozo.tv.api.AccountApi;
import com.galvozo.tv.api.ApiClient;
import com.galvozo.tv.api.CleanPlaylistServer;
import com.galvozo.tv.api.NetAccel;
import com.galvozo.tv.model.LiveChannel;
import com.galvozo.tv.util.AccountStore;
import com.galvozo.tv.util.Hist;
import com.galvozo.tv.util.HistorySync;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.galvozo.tv.Launch.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * The upstream host that the playlists and segments are requested from; the tests expect its
     * segments to match seg() byte for byte.
     */
    static final String SITE = "https://tv.streamhub.example";
    /**
     * The length the tests expect for every segment; the byte counts asserted below are multiples
     * of it.
     */
    static final int SEG = 600 * 1024;

    /** The stand-in's segment bytes for a path. */
    static byte[] seg(String path) {
        // The content depends on the path through its hashCode, so bytes from the wrong segment
        // fail assertArrayEquals.
        byte[] b = new byte[SEG];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (path.hashCode() + i * 31 + (i >> 9));
        return b;
    }

    static byte[] bytes(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().bytes();
        }
    }

    /**
     * nanoTime makes the directory unique, so no cached segment or stored segment order from an
     * earlier test matches these segments.
     */
    static String dir() { return "/hls/t" + System.nanoTime() + "/"; }

    static String local(String kind, String url, String sample) throws Exception {
        // Takes the scheme, host and port from an address the server produced and builds one of
        // another kind, so it matches the running server's port.
        return sample.substring(0, sample.indexOf("/p?u=")) + "/" + kind + "?u=" + URLEncoder.encode(url, "UTF-8");
    }

    /** An AccountApi answer: the JSON on success, the error text otherwise. */
    static Object call(Consumer<AccountApi.Cb> c) {
        // A one-element array lets the anonymous callback store its answer; the first answer from
        // either method ends the wait.
        Object[] got = new Object[1];
        c.accept(new AccountApi.Cb() {
            @Override public void onOk(JSONObject d) { got[0] = d; }
            @Override public void onErr(String msg) { got[0] = msg; }
        });
        assertTrue(await(() -> got[0] != null));
        return got[0];
    }

    /** Waits until no read-ahead is queued or running. */
    static void aheadDone() {
        // inFlight gets an entry before a read-ahead is queued and loses it in a finally block, so
        // an empty set means none is queued or running.
        assertTrue(await(() -> ((java.util.Set<?>) org.robolectric.util.ReflectionHelpers
                .getStaticField(CleanPlaylistServer.class, "inFlight")).isEmpty()));
    }

    static JSONObject login() {
        // The code from start is polled once, and the test relies on it being accepted on that
        // first poll.
        String code = ((JSONObject) call(AccountApi::start)).optString("code");
        return (JSONObject) call(cb -> AccountApi.poll(code, cb));
    }

    /** The first history item on the service, once a push has arrived. */
    static JSONObject firstPulled(String token) {
        JSONObject[] got = new JSONObject[1];
        // Pushes arrive asynchronously, so the pull is repeated inside await until an item shows
        // up.
        assertTrue(await(() -> {
            JSONArray a = ((JSONObject) call(cb -> AccountApi.pullHistory(token, cb))).optJSONArray("items");
            got[0] = a.length() > 0 ? a.optJSONObject(0) : null;
            return got[0] != null;
        }));
        return got[0];
    }

    @Test
    public void cleanUrlServesTheEpisodeWithoutAds() throws Exception {
        String d = dir(), upstream = SITE + d + "index.m3u8";
        String url = ApiClient.cleanUrl(upstream);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        String playlist = get(url);
        // get returns the status code, a newline and the body. The cleaned list must contain no
        // ads path and must keep the end tag.
        assertTrue(playlist, playlist.startsWith("200") && !playlist.contains("ads") && playlist.contains("#EXT-X-ENDLIST"));
        assertEquals(upstream, CleanPlaylistServer.lastPlaylist());
        String seg3 = SITE + d + "seg3.ts";
        // Segment lines are written as local "s" addresses, each ending in a newline.
        assertTrue(playlist.contains(local("s", seg3, url) + "\n"));
        assertArrayEquals(seg(d + "seg3.ts"), bytes(local("s", seg3, url)));
        assertEquals(seg3, CleanPlaylistServer.lastSeg());
    }

    @Test
    public void cleanServerRewritesVariantsCachesReadsAheadAndReportsFailures() throws Exception {
        String master = CleanPlaylistServer.urlFor(SITE + "/hls/master.m3u8");
        String variant = local("p", SITE + "/hls/s1e1/index.m3u8", master);
        // The variant line in the master playlist becomes a local playlist address for the
        // variant's absolute URL.
        assertTrue(get(master).contains(variant + "\n"));
        assertTrue(get(variant).contains(URLEncoder.encode(SITE + "/hls/s1e1/seg0.ts", "UTF-8")));
        assertEquals(SITE + "/x.mp4", CleanPlaylistServer.urlFor(SITE + "/x.mp4"));
        // An upstream playlist that fails to load is answered with 502.
        assertTrue(get(CleanPlaylistServer.urlFor(SITE + "/none/x/index.m3u8")).startsWith("502"));

        String d = dir(), list = CleanPlaylistServer.urlFor(SITE + d + "index.m3u8");
        get(list);
        String s0 = local("s", SITE + d + "seg0.ts", list), s1 = local("s", SITE + d + "seg1.ts", list);
        NetAccel.setMode(NetAccel.OFF);
        int hits = NetAccel.hits(), misses = NetAccel.misses();
        // The first request for s0 is a miss and the second a hit; after invalidate the same
        // segment misses again.
        bytes(s0);
        assertArrayEquals(seg(d + "seg0.ts"), bytes(s0));
        assertEquals(misses + 1, NetAccel.misses());
        assertEquals(hits + 1, NetAccel.hits());
        CleanPlaylistServer.invalidate();
        bytes(s0);
        assertEquals(misses + 2, NetAccel.misses());

        NetAccel.setMode(NetAccel.STD);
        long total = NetAccel.totalBytes();
        // seg2 misses, and the read-ahead after it must bring the total to at least four segments'
        // bytes, so seg4 is then served from the cache as the second hit.
        bytes(local("s", SITE + d + "seg2.ts", list));
        assertTrue(await(() -> NetAccel.totalBytes() >= total + 4L * SEG));
        aheadDone();
        assertArrayEquals(seg(d + "seg4.ts"), bytes(local("s", SITE + d + "seg4.ts", list)));
        assertEquals(hits + 2, NetAccel.hits());
        assertEquals(misses + 3, NetAccel.misses());
        // Read-ahead only goes forward, so seg1, which comes before seg2, is still a miss.
        bytes(s1);
        assertEquals(misses + 4, NetAccel.misses());
    }

    @Test
    public void fetchJoinsRangePartsAndCountsTheBytes() {
        NetAccel.setMode(NetAccel.TURBO);
        String d = dir();
        long total = NetAccel.totalBytes();
        // In TURBO mode fetch must still return the whole segment and count exactly its length
        // once.
        assertArrayEquals(seg(d + "seg0.ts"), NetAccel.fetch(SITE + d + "seg0.ts"));
        assertEquals(total + SEG, NetAccel.totalBytes());
        NetAccel.setMode(NetAccel.STD);
    }

    @Test
    public void fetchFallsBackToPlainAndFailsOnMissing() {
        NetAccel.setMode(NetAccel.TURBO);
        String p = "/plain/t" + System.nanoTime() + "/seg0.ts";
        assertArrayEquals(seg(p), NetAccel.fetch("http://live.example" + p));
        // A second fetch of the same address must give the same bytes.
        assertArrayEquals(seg(p), NetAccel.fetch("http://live.example" + p));
        NetAccel.setMode(NetAccel.OFF);
        // Read-ahead left by earlier tests counts its bytes too; it ends first.
        aheadDone();
        long total = NetAccel.totalBytes();
        // A missing address gives null and adds no bytes to the total.
        assertNull(NetAccel.fetch(SITE + "/nothing/here.bin"));
        assertEquals(total, NetAccel.totalBytes());
        NetAccel.setMode(NetAccel.STD);
    }

    @Test
    public void accountCallsReachTheServiceAndReportErrors() throws Exception {
        // A bad device code comes back through onErr as the service's text.
        assertEquals("设备码无效", call(cb -> AccountApi.poll("BAD", cb)));
        JSONObject user = login();
        String token = user.getString("token");
        assertEquals(user.getString("name"), ((JSONObject) call(cb -> AccountApi.whoami(token, cb))).getString("name"));
        JSONArray items = new JSONArray().put(new JSONObject().put("id", 7).put("name", "片").put("ep", 1).put("pos", 42));
        assertEquals(1, ((JSONObject) call(cb -> AccountApi.pushHistory(token, items, cb))).getInt("count"));
        JSONArray pulled = ((JSONObject) call(cb -> AccountApi.pullHistory(token, cb))).getJSONArray("items");
        assertEquals(42, pulled.getJSONObject(0).getInt("pos"));
        AccountApi.logout(token);
        // logout takes no callback, so whoami is retried until the service rejects the token.
        assertTrue(await(() -> "未登录或登录已过期".equals(call(cb -> AccountApi.whoami(token, cb)))));
    }

    @Test
    public void historySyncMapsFieldsAndSendsNothingWithoutToken() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences sp = c.getSharedPreferences("tv_player", Context.MODE_PRIVATE);
        JSONObject user = login();
        String token = user.getString("token");
        AccountStore.save(c, token, user.getString("name"), user.getString("identifier"));
        // History is written under whatever key Hist.key gives while the account is saved.
        sp.edit().putString(Hist.key(c), new JSONArray().put(new JSONObject()
                .put("id", 3).put("title", "海上来信").put("ep", 2).put("pos", 90500).put("time", 5)).toString()).commit();
        HistorySync.pushAll(c);
        JSONObject first = firstPulled(token);
        assertEquals("海上来信", first.getString("name"));
        // A position of 90500 is uploaded as 90, whole seconds with the remainder dropped, and
        // title is sent as name.
        assertEquals(90, first.getInt("pos"));
        assertEquals(2, first.getInt("ep"));

        AccountStore.clear(c);
        // With no stored account the key is plain "history".
        assertEquals("history", Hist.key(c));
        sp.edit().putString("history", new JSONArray().put(new JSONObject().put("id", 4).put("title", "无名")).toString()).commit();
        HistorySync.pushAll(c);
        // The sleep and the looper advance give any upload from pushAll time to arrive before the
        // check that the service still holds only item 3.
        Thread.sleep(1000);
        advance(100);
        JSONArray after = ((JSONObject) call(cb -> AccountApi.pullHistory(token, cb))).getJSONArray("items");
        assertEquals(1, after.length());
        assertEquals(3, after.getJSONObject(0).getInt("id"));
    }

    @Test
    public void liveListKeepsGroupsFourLinesANameAndQualityOrder() {
        String m3u = "#EXTM3U\n"
                + line("央视频道", "A", "a-hd") + line("央视频道", "A", "a-hd") + line("体育频道", "S", "s")
                + line("港澳台", "B", "b") + line("央视频道", "A", "a-1080") + line("央视频道", "A", "a-4k")
                + line("央视频道", "A", "a-2160") + line("央视频道", "A", "a-sd") + line("卫视频道", "", "nameless")
                + line("卫视频道", "C", "c-main") + line("卫视频道", "C", "c-hd") + line("卫视频道", "C", "c-sd");
        List<LiveChannel> list = ApiClient.parseLiveChannels(m3u);
        // The channel from the sports group and the line with an empty name are absent, and A's
        // six lines become one channel.
        assertEquals(Arrays.asList("A", "B", "C"), Arrays.asList(list.get(0).name, list.get(1).name, list.get(2).name));
        assertEquals(3, list.size());
        // A's first hd line becomes url and its 1080 line url2; for C the sd line becomes url and
        // the main line url2.
        assertEquals("http://x/a-hd.m3u8", list.get(0).url);
        assertEquals("http://x/a-1080.m3u8", list.get(0).url2);
        assertNull(list.get(1).url2);
        assertEquals("http://x/c-sd.m3u8", list.get(2).url);
        assertEquals("http://x/c-main.m3u8", list.get(2).url2);
    }

    static String line(String group, String name, String file) {
        return "#EXTINF:-1 group-title=\"" + group + "\"," + name + "\nhttp://x/" + file + ".m3u8\n";
    }

    @Test
    public void reportWithoutUrlShowsTheServiceError() {
        Object[] got = new Object[1];
        // An empty url gets the service's error back through the callback as ok false, count 0 and
        // the message.
        ApiClient.reportUserAd("片", "", "", false, "", (ok, count, err) -> got[0] = ok + " " + count + " " + err);
        assertTrue(await(() -> got[0] != null));
        assertEquals("false 0 缺少 url", got[0]);
    }
}
