/*
 * Drives PlayerActivity in live mode through the Launch helpers. One test expects the player to
 * move from the HD address to the backup SD address after 10 seconds without preparing, and to
 * show a reconnect or connecting status after an error. The other test opens the channel list with
 * UP, picks a channel and expects its stream address to come through the site's proxy.
 */
package com.galvozo.tv;

import android.view.KeyEvent;

import com.galvozo.tv.ui.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.galvozo.tv.Launch.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerLiveTest {
    static final String HD = "http://live.example/stream/cctv1-hd.m3u8", SD = "http://live.example/stream/cctv1-sd.m3u8";

    @Test
    public void stallAndErrorSwitchToTheBackup() {
        PlayerActivity a = start("live=true,name=CCTV-1 综合,live_url=" + HD + ",live_url2=" + SD);
        assertEquals(HD, player(a).getVideoURIString());
        advance(10000);
        assertEquals(SD, player(a).getVideoURIString());
        prepared(a, 0);
        error(a, 1, 0);
        assertTrue(texts(a).contains("重连中…") || texts(a).contains("正在连接直播…"));
    }

    @Test
    public void channelListOpensAndSwitchesThroughTheProxy() throws Exception {
        PlayerActivity a = start("live=true,name=CCTV-1 综合,live_url=" + HD);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        // The list loads from the network, so UP is sent again on each check until a channel name
        // appears.
        assertTrue(await(() -> { key(a, KeyEvent.KEYCODE_DPAD_UP); return texts(a).contains("湖南卫视"); }));
        assertFalse(texts(a).contains("CCTV-5 体育"));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        String uri = player(a).getVideoURIString();
        assertTrue(uri, uri.startsWith("http://tv.streamhub.example/live/?u="));
        assertTrue(get(uri).contains("#EXTINF"));
        assertTrue(texts(a).contains("湖南卫视 · 直播"));
    }
}
