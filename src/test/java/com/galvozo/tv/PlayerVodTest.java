/*
 * Robolectric tests that drive PlayerActivity for on-demand episodes. Each test starts the
 * activity with comma-separated extras through the Launch helpers, sends key events and media
 * callbacks, then checks the player's video URI, the on-screen texts and what was persisted.
 * Persisted state lives in the "tv_player" preferences, the AccountStore sign-in and the static
 * NetAccel mode, so a test that writes "source" or history must do so before starting the
 * activity.
 */
package com.galvozo.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.galvozo.tv.api.NetAccel;
import com.galvozo.tv.ui.PlayerActivity;
import com.galvozo.tv.util.AccountStore;
import com.galvozo.tv.util.Hist;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.galvozo.tv.Launch.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerVodTest {

    /**
     * Starts the activity and waits until the player has a video URI, failing if await gives up.
     * Tests that expect a load failure call start directly instead.
     */
    static PlayerActivity playing(String extras) {
        PlayerActivity a = start(extras);
        assertTrue(await(() -> player(a).getVideoURIString() != null));
        return a;
    }

    static String uri(PlayerActivity a) { return player(a).getVideoURIString(); }

    /**
     * These are the private preferences the player persists into. Tests read "aspect" and the
     * history key here, and write "source" before a start so the player picks it up.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tv_player", Context.MODE_PRIVATE);
    }

    @Test
    public void playsEpisodeZeroThroughTheCleanServerWithTitle() throws Exception {
        PlayerActivity a = playing("id=1,name=星际旅程");
        // Playback goes through a loopback address rather than the catalogue URL. The upstream
        // path appears percent-encoded inside it ("%2F" is an encoded slash), so s1e1/index.m3u8
        // marks the first episode.
        assertTrue(uri(a), uri(a).startsWith("http://127.0.0.1:"));
        assertTrue(uri(a).contains("s1e1%2Findex.m3u8"));
        assertTrue(texts(a).contains("星际旅程"));
        // The playlist fetched back from the local address must still list the last main segment
        // (seg5.ts) and no entry containing "ads".
        String playlist = get(uri(a));
        assertTrue(playlist.contains("seg5.ts") && !playlist.contains("ads"));
    }

    @Test
    public void episodePanelOpensMovesPlaysAndCloses() {
        PlayerActivity a = playing("id=1,name=星际旅程");
        // DPAD_UP opens the episode panel listing all three episodes. RIGHT then CENTER moves from
        // 第1集 to 第2集 and plays it, which also closes the panel.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(texts(a).containsAll(java.util.Arrays.asList("选集（共3集）", "第1集", "第2集", "第3集")));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(uri(a).contains("s1e2"));
        assertFalse(texts(a).contains("第3集"));
        // On the reopened panel, BACK must only close it and must not finish the activity.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(texts(a).contains("第3集"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void resumesTheSavedEpisodeAndPosition() {
        // ep is zero-based, so ep=1 selects s1e2. The 90000 ms position is applied once the media
        // reports prepared with a 1,500,000 ms duration, and the notice shows it as 01:30.
        PlayerActivity a = playing("id=1,name=星际旅程,resume=true,ep=1,pos=90000");
        assertTrue(uri(a).contains("s1e2"));
        prepared(a, 1500000);
        assertEquals(90000, video(a).getCurrentPosition());
        assertTrue(texts(a).contains("▶ 从 01:30 继续播放 · 第2集"));
    }

    @Test
    public void completionPlaysTheNextEpisodeUntilTheLast() {
        PlayerActivity a = playing("id=1,name=星际旅程,resume=true,ep=1");
        // A completion on s1e2 switches to s1e3 after 500 ms of clock. A completion on the last
        // episode only shows a notice, and the URI stays on s1e3.
        completion(a);
        advance(500);
        assertTrue(uri(a).contains("s1e3"));
        completion(a);
        assertTrue(texts(a).contains("已经是最后一集"));
        advance(500);
        assertTrue(uri(a).contains("s1e3"));
    }

    @Test
    public void keysSeekAndPause() {
        PlayerActivity a = playing("id=1,name=星际旅程");
        prepared(a, 1500000);
        // Starting from 0, two RIGHT presses and one LEFT end at 10000 ms. That fits a 10 s step
        // each way: 0+10+10-10 = 10 s.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(10000, video(a).getCurrentPosition());
        // CENTER toggles pause. The first press pauses and shows the paused notice, and the second
        // resumes.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(video(a).isPlaying());
        assertTrue(texts(a).contains("⏸ 已暂停"));
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(video(a).isPlaying());
    }

    @Test
    public void historyIsSavedPerAccountNewestFirstAndPushed() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject login = NetTest.login();
        // After sign-in the history key is per account: "history_" followed by the account
        // identifier.
        AccountStore.save(c, login.getString("token"), login.getString("name"), login.getString("identifier"));
        assertEquals("history_" + login.getString("identifier"), Hist.key(c));
        // This seeds 30 entries with ids 100..129 at 70000 ms, so the list already holds the
        // length the later checks expect to be kept.
        JSONArray old = new JSONArray();
        for (int i = 0; i < 30; i++) old.put(new JSONObject().put("id", 100 + i).put("title", "t" + i).put("pos", 70000));
        prefs().edit().putString(Hist.key(c), old.toString()).commit();

        PlayerActivity a = playing("id=1,name=星际旅程");
        prepared(a, 1500000);
        // After 5 s at 30000 ms the list is unchanged: still 30 entries with id 100 first, so this
        // position does not get recorded.
        video(a).seekTo(30000);
        advance(5000);
        assertEquals(30, new JSONArray(prefs().getString(Hist.key(c), "[]")).length());
        assertEquals(100, new JSONArray(prefs().getString(Hist.key(c), "[]")).getJSONObject(0).getInt("id"));
        // At 65000 ms the episode is recorded. Id 1 moves to the front with pos 65000 and id 100
        // shifts to second. The length stays 30, so one old entry is dropped.
        video(a).seekTo(65000);
        advance(5000);
        JSONArray saved = new JSONArray(prefs().getString(Hist.key(c), "[]"));
        assertEquals(30, saved.length());
        assertEquals(1, saved.getJSONObject(0).getInt("id"));
        assertEquals(65000, saved.getJSONObject(0).getInt("pos"));
        assertEquals(100, saved.getJSONObject(1).getInt("id"));

        // The copy pulled from the server with the account token holds the same newest entry, with
        // the position in seconds (65000 ms gives 65).
        JSONObject first = NetTest.firstPulled(AccountStore.token(c));
        assertEquals(1, first.getInt("id"));
        assertEquals(65, first.getInt("pos"));
    }

    @Test
    public void aspectKeyCyclesAndIsKept() {
        PlayerActivity a = playing("id=1,name=星际旅程");
        // Key 219 steps the aspect mode, and each step is saved under "aspect". One press gives
        // mode 1 (拉伸铺满), and two more presses come back to 0, so there are three modes.
        key(a, 219);
        assertTrue(texts(a).contains("画面比例：拉伸铺满"));
        assertEquals(1, prefs().getInt("aspect", 0));
        key(a, 219);
        key(a, 219);
        assertEquals(0, prefs().getInt("aspect", -1));
        prepared(a, 1500000);
        long t = android.os.SystemClock.uptimeMillis();
        // This simulates a held CENTER key: repeats 0..3 with the long-press flag on repeat 1,
        // then the release. The assertions expect the aspect to switch to 拉伸铺满 again and playback
        // to end up paused.
        for (int r = 0; r < 4; r++)
            a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, r, 0, 0, 0,
                    r == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertTrue(texts(a).contains("画面比例：拉伸铺满"));
        assertFalse(video(a).isPlaying());
    }

    @Test
    public void colourKeyCyclesAccelerationAndPersists() {
        PlayerActivity a = playing("id=1,name=星际旅程");
        // Starting from TURBO, key 183 sets OFF and key 186 sets STD. The mode persists, so a
        // second activity started afterwards also shows 标准.
        NetAccel.setMode(NetAccel.TURBO);
        key(a, 183);
        assertEquals(NetAccel.OFF, NetAccel.mode());
        assertTrue(texts(a).contains("⚡ 网络加速已关闭（单连接下载）"));
        assertTrue(texts(a).contains("⚡ 加速 已关闭"));
        key(a, 186);
        assertEquals(NetAccel.STD, NetAccel.mode());
        assertTrue(texts(a).contains("⚡ 加速 标准"));
        PlayerActivity b = start("id=2,name=海上来信");
        assertTrue(texts(b).contains("⚡ 加速 标准"));
    }

    @Test
    public void reportBeforePlaybackHintsAndAfterPlaybackCounts() {
        // An id with no catalogue entry ends in 加载失败. MENU then only hints to start playback
        // first, and no report is sent.
        PlayerActivity idle = start("id=999,name=无");
        assertTrue(await(() -> texts(idle).contains("加载失败")));
        key(idle, KeyEvent.KEYCODE_MENU);
        assertTrue(texts(idle).contains("还没开始播放，先播放再举报"));

        PlayerActivity a = playing("id=1,name=星际旅程");
        // Each confirmed report raises the count shown for the same source, first 1 and then 2.
        // await polls because the result text appears only after the report request returns.
        for (int n = 1; n <= 2; n++) {
            key(a, KeyEvent.KEYCODE_MENU);
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String want = "已举报，这条源累计 " + n + " 次";
            assertTrue(await(() -> texts(a).contains(want)));
        }
    }

    @Test
    public void sourceTwoAsksTheBackupCatalogue() {
        // Setting "source" to "2" before the start makes the player ask the backup catalogue, so
        // the URI carries b1e1 instead of s1e1.
        prefs().edit().putString("source", "2").commit();
        PlayerActivity a = playing("id=1,name=星际旅程");
        assertTrue(uri(a).contains("b1e1"));
    }
}
