/*
 * Runs a full-screen TV player, mostly driven by remote keys, that either plays an on-demand title
 * episode by episode or plays a live channel with channel switching. onCreate builds every view in
 * code and reads the intent extras, then branches. Live mode calls playLive and loads the channel
 * list; on-demand mode fetches the detail record, splits it into episodes and calls play. A
 * one-second loop updates the progress text and triggers auto-advance, and a five-second loop
 * saves watch history. In live mode a watchdog reconnects stalled streams and alternates between
 * primary and backup URLs. onKeyDown routes keys by isLive, showCh and showEp, so those flags must
 * stay in step with the visibility of their panels.
 */
package com.galvozo.tv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galvozo.tv.api.ApiClient;
import com.galvozo.tv.api.CleanPlaylistServer;
import com.galvozo.tv.api.NetAccel;
import com.galvozo.tv.model.LiveChannel;
import com.galvozo.tv.util.Hist;
import com.galvozo.tv.util.HistorySync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends Activity {

    private VideoView video;
    private TextView titleView, progressText, hintView;
    private LinearLayout episodesBox;
    private FrameLayout rootView;
    private TextView epToggleView;
    // 当前集与选集面板中的焦点集
    private int currentEp = 0, epFocus = 0;
    private int videoId;
    /**
     * Parallel arrays filled by loadDetail; epUrls stays null until the detail arrives, and play,
     * goNextEp and reportAdDialog check for that.
     */
    private String[] epUrls, epNames;
    private boolean showEp = false;
    /**
     * Set by goNextEp while the next episode is queued and cleared by play, so the progress loop,
     * completion listener and error listener do not advance twice for one ending.
     */
    private boolean switching = false;
    /**
     * Set when the viewer pauses on demand, the activity pauses or the last episode ends; the
     * progress loop will not auto-advance while it is true, because a paused video near the end
     * also reads as not playing.
     */
    private boolean userPaused = false;
    /**
     * Allocated with one slot per episode even for a single episode, but slots are only filled by
     * buildEpisodeList, so entries may be null.
     */
    private TextView[] epBtns;
    private TextView accelBtn;
    // 直播连接中遮住画面的黑底
    private View liveMask;
    // 0 自动 / 1 拉伸铺满 / 2 保持比例
    private int aspectMode = 0;
    /**
     * Last reported video size, kept so cycleAspect can refit the view without waiting for a new
     * prepare.
     */
    private int lastVw = 0, lastVh = 0;
    /**
     * Used only until onCreate measures the real display; after that they hold the landscape width
     * and height.
     */
    private int screenW = 1920, screenH = 1080;
    /**
     * Ratio of this screen to the 1920-wide reference layout, clamped to at least 0.5; a 1280x720
     * display gives about 0.667.
     */
    private float uiScale = 1f;
    /**
     * Converts a size given for the 1920-wide layout to pixels, floored at 1 so tiny values never
     * round to zero. With uiScale 0.667, px(56) is 37.
     */
    private int px(float dp) {
        return Math.max(1, Math.round(dp * uiScale));
    }

    /**
     * Text sizes go through the same scale as px rather than Android's sp scaling, so text keeps
     * its proportion to the layout on every screen.
     */
    private void tsize(TextView tv, float sp) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(sp));
    }

    private String movieName = "";
    /**
     * Resume target from the intent; used only while wantResume is true, which play clears after
     * its first seek.
     */
    private int resumeEp = 0, resumePos = 0;
    private boolean wantResume = false;
    // ── 直播 ───────────────
    private boolean isLive = false;
    /**
     * Primary and backup stream from the intent; an empty liveUrl makes onCreate take the
     * on-demand path even when the live extra is set.
     */
    private String liveUrl = "", liveUrl2 = "";
    private List<LiveChannel> liveChannels = new ArrayList<>();
    /**
     * Index into liveChannels of the playing channel, or -1 when the list has not loaded or no
     * name matched.
     */
    private int liveIndex = -1;
    private boolean showCh = false;
    /**
     * chCols is the channel grid column count and chRowH one grid row including its gap;
     * buildChannelPanel sets both, and they drive row moves and scrolling.
     */
    private int chFocus = 0, chCols = 6, chRowH = 0;
    private LinearLayout chPanel;
    private ScrollView chScroll;
    private TextView[] chBtns;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics includes areas covered by system bars, and the swap below keeps width
            // as the longer side even if the activity starts in portrait.
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            screenW = dm.widthPixels;
            screenH = dm.heightPixels;
            if (screenW < screenH) {
                int t = screenW;
                screenW = screenH;
                screenH = t;
            }
            // A display 960 pixels wide or less would give 0.5 or lower, which is clamped.
            uiScale = screenW / 1920f;
            if (uiScale < 0.5f) uiScale = 0.5f;
            try {
                // The saved source is stored as a string; a missing preference gives source 1, and
                // an unparsable one leaves ApiClient unchanged.
                ApiClient.setSource(Integer.parseInt(
                        getSharedPreferences("tv_player", MODE_PRIVATE).getString("source", "1")));
            } catch (Exception ignored) {
            }
            try {
                aspectMode = getSharedPreferences("tv_player", MODE_PRIVATE).getInt("aspect", 0);
                // Keeps aspectMode within the 0..2 that fitVideo and cycleAspect use.
                if (aspectMode < 0 || aspectMode > 2) aspectMode = 0;
            } catch (Throwable ignored) {
            }
            NetAccel.init(this);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            videoId = getIntent().getIntExtra("id", 0);
            movieName = getIntent().getStringExtra("name");
            if (movieName == null) movieName = "";
            resumeEp = getIntent().getIntExtra("ep", 0);
            resumePos = getIntent().getIntExtra("pos", 0);
            wantResume = getIntent().getBooleanExtra("resume", false);
            isLive = getIntent().getBooleanExtra("live", false);
            liveUrl = getIntent().getStringExtra("live_url");
            if (liveUrl == null) liveUrl = "";
            liveUrl2 = getIntent().getStringExtra("live_url2");
            if (liveUrl2 == null) liveUrl2 = "";

            rootView = new FrameLayout(this);
            rootView.setBackgroundColor(Color.BLACK);
            video = new VideoView(this);
            rootView.addView(video, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Sits between the video and the overlays, so hiding the picture while connecting
            // leaves the title and hints visible.
            liveMask = new View(this);
            liveMask.setBackgroundColor(Color.BLACK);
            liveMask.setVisibility(View.GONE);
            liveMask.setClickable(false);
            liveMask.setFocusable(false);
            rootView.addView(liveMask, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            titleView = new TextView(this);
            titleView.setText(movieName);
            titleView.setTextColor(Color.WHITE);
            tsize(titleView, 36);
            titleView.setPadding(px(56), px(36), px(56), px(12));
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            rootView.addView(titleView, tlp);

            // 举报广告按钮
            TextView ad = new TextView(this);
            ad.setText("🚩 举报广告");
            ad.setTextColor(Color.WHITE);
            tsize(ad, 26);
            ad.setPadding(px(20), px(10), px(20), px(10));
            ad.setBackgroundColor(Color.parseColor("#55333333"));
            ad.setFocusable(false);
            // Not focusable, so D-pad focus never lands on it; on a remote the same dialog opens
            // through the menu or info key in onKeyDown.
            ad.setOnClickListener(v -> reportAdDialog());
            FrameLayout.LayoutParams adlp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            adlp.setMargins(0, px(26), px(48), 0);
            rootView.addView(ad, adlp);

            hintView = new TextView(this);
            hintView.setTextColor(Color.parseColor("#00be06"));
            tsize(hintView, 32);
            hintView.setGravity(Gravity.CENTER);
            hintView.setVisibility(View.GONE);
            FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            hlp.topMargin = px(100);
            rootView.addView(hintView, hlp);

            epToggleView = new TextView(this);
            epToggleView.setText("📺 选集");
            epToggleView.setTextColor(Color.WHITE);
            tsize(epToggleView, 30);
            epToggleView.setPadding(px(32), px(18), px(32), px(18));
            epToggleView.setBackgroundColor(Color.parseColor("#333333"));
            epToggleView.setGravity(Gravity.CENTER);
            // Flips showEp together with the panel because onKeyDown reads showEp to decide how
            // arrow keys behave.
            epToggleView.setOnClickListener(v -> {
                if (showEp) {
                    showEp = false;
                    hideEpisodeList();
                } else {
                    showEp = true;
                    showEpisodeList();
                }
            });
            FrameLayout.LayoutParams tglp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END);
            tglp.setMargins(0, 0, px(56), px(40));
            rootView.addView(epToggleView, tglp);

            episodesBox = new LinearLayout(this);
            episodesBox.setOrientation(LinearLayout.VERTICAL);
            // The large bottom padding keeps the last row of episode buttons above the toggle and
            // progress text at the bottom edge.
            episodesBox.setPadding(px(56), px(16), px(56), px(130));
            episodesBox.setVisibility(View.GONE);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            rootView.addView(episodesBox, blp);

            progressText = new TextView(this);
            progressText.setTextColor(Color.WHITE);
            tsize(progressText, 26);
            progressText.setPadding(px(28), px(12), px(28), px(12));
            progressText.setBackgroundColor(Color.parseColor("#88000000"));
            FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            plp.setMargins(px(48), 0, 0, px(40));
            rootView.addView(progressText, plp);

            // 加速胶囊
            accelBtn = new TextView(this);
            tsize(accelBtn, 24);
            accelBtn.setPadding(px(22), px(8), px(22), px(8));
            accelBtn.setBackgroundColor(Color.parseColor("#77000000"));
            accelBtn.setTextColor(Color.parseColor("#00be06"));
            accelBtn.setOnClickListener(v -> toggleAccel());
            FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            alp.setMargins(px(48), 0, 0, px(88));
            rootView.addView(accelBtn, alp);
            // Gives the capsule text before the first tick of the progress loop refreshes it.
            updateAccelText();

            // Both handlers are created on the main thread, so their runnables can touch views
            // directly.
            progressHandler = new Handler();
            saveHandler = new Handler();
            // Reposts itself every second until onDestroy removes it; before the video is prepared
            // the duration check skips the update.
            progressHandler.postDelayed(new Runnable() {
                public void run() {
                    if (video != null && video.getDuration() > 0) {
                        int pos = video.getCurrentPosition();
                        int dur = video.getDuration();
                        progressText.setText(formatTime(pos) + " / " + formatTime(dur));
                        // 自动连播：当前集播完且非用户暂停/非切集中，才触发下一集
                        if (!isLive && !switching && !userPaused && dur > 60000 && pos > 0
                                && pos >= dur - 1500 && !video.isPlaying()) {
                            goNextEp();
                        }
                    }
                    // In live mode the capsule keeps its first text; on demand it is refreshed
                    // each second to show the measured speed.
                    if (!isLive) updateAccelText();
                    progressHandler.postDelayed(this, 1000);
                }
            }, 1000);

            setContentView(rootView);

            // The channel list is loaded after playback starts, so the stream does not wait for
            // it.
            if (isLive && !liveUrl.isEmpty()) {
                // 直播：隐藏选集与进度
                if (epToggleView != null) epToggleView.setVisibility(View.GONE);
                if (progressText != null) progressText.setVisibility(View.GONE);
                titleView.setText(movieName + " · 直播");
                playLive(liveUrl, liveUrl2);
                loadLiveList();
            } else {
                loadDetail();
            }
        } catch (Exception e) {
            TextView err = new TextView(this);
            err.setText("启动失败: " + e.getMessage());
            err.setTextColor(Color.RED);
            err.setTextSize(20);
            err.setPadding(40, 40, 40, 40);
            setContentView(err);
        }
    }

    // ============ 网络加速 ============
    private void updateAccelText() {
        if (accelBtn == null) return;
        // OFF means acceleration is off, shown in grey without a speed.
        int m = NetAccel.mode();
        if (m == NetAccel.OFF) {
            accelBtn.setText("⚡ 加速 已关闭");
            accelBtn.setTextColor(Color.parseColor("#999999"));
            return;
        }
        int k = NetAccel.speedKbps();
        // Speeds of 1024 KB/s or more show in MB/s with one decimal: 2048 becomes "2.0MB/s", 500
        // becomes "500KB/s", and zero or less shows no speed.
        String sp = k >= 1024 ? String.format("%.1fMB/s", k / 1024f) : (k > 0 ? (k + "KB/s") : "");
        accelBtn.setText("⚡ 加速 " + NetAccel.modeName(m) + (sp.isEmpty() ? "" : (" · " + sp)));
        accelBtn.setTextColor(Color.parseColor("#00be06"));
    }

    private void toggleAccel() {
        // NetAccel decides the cycle order; the hint below only distinguishes OFF, TURBO and
        // anything else.
        int nm = NetAccel.nextMode(NetAccel.mode());
        NetAccel.setMode(nm);
        // CleanPlaylistServer.invalidate runs after every mode change, before the hint and capsule
        // are refreshed.
        CleanPlaylistServer.invalidate();
        showHint(nm == NetAccel.OFF ? "⚡ 网络加速已关闭（单连接下载）"
                : nm == NetAccel.TURBO ? "⚡ 加速：极速（4 连接并发 + 预读 6 片，最费流量）" : "⚡ 加速：标准（2 连接并发 + 预读 3 片）");
        updateAccelText();
    }

    // ============ 举报广告 ============
    private String liveCurUrl = "";
    private String liveCurBackup = "";

    private void reportAdDialog() {
        // On demand the reported source is the raw episode URL from the detail record, not the
        // cleaned URL that play loads.
        String cur = isLive ? liveCurUrl
                : (epUrls != null && currentEp >= 0 && currentEp < epUrls.length ? epUrls[currentEp] : "");
        if (cur == null || cur.isEmpty()) {
            showHint("还没开始播放，先播放再举报");
            return;
        }
        // isLive is read again when the user presses submit.
        new AlertDialog.Builder(this)
                .setTitle("举报广告")
                .setMessage("提交后记录这条播放源，管理员确认后对所有人屏蔽")
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", (d, w) ->
                        ApiClient.reportUserAd(movieName, cur, isLive ? "直播" : "点播", isLive, "", (ok, count, msg) ->
                                showHint(ok ? ("已举报，这条源累计 " + count + " 次") : ("举报失败：" + msg))))
                .show();
    }

    // ============ 直播（M3U 频道 + 换台） ============
    private void loadLiveList() {
        // An error leaves liveChannels empty and chPanel null and shows a hint; the channel keys
        // then show the loading hint and load the list again.
        ApiClient.getUrl("https://live.example/iptv/result.m3u", new ApiClient.DataCallback() {
            public void onSuccess(String body) {
                liveChannels = ApiClient.parseLiveChannels(body);
                String want = movieName == null ? "" : movieName.trim();
                liveIndex = -1;
                // 先按频道名精确匹配
                for (int i = 0; i < liveChannels.size(); i++) {
                    // Exact match after trimming both sides; the first channel with that name
                    // wins.
                    if (liveChannels.get(i).name.trim().equals(want)) {
                        liveIndex = i;
                        break;
                    }
                }
                if (liveIndex < 0 && !want.isEmpty()) {
                    // 再按包含关系模糊匹配
                    for (int i = 0; i < liveChannels.size(); i++) {
                        String nm = liveChannels.get(i).name.trim();
                        // Substring match in either direction, so "News" matches a channel "News
                        // HD" and "News HD" matches "News". An empty wanted name skips this step,
                        // since every name would contain it.
                        if (nm.contains(want) || want.contains(nm)) {
                            liveIndex = i;
                            break;
                        }
                    }
                }
                // The panel is built even with no match; liveIndex stays -1, so no channel is
                // marked as playing.
                buildChannelPanel();
            }

            public void onError(String msg) {
                showHint("频道列表加载失败");
            }
        });
    }

    private void buildChannelPanel() {
        // Built at most once; later list loads do not rebuild it, and an empty list leaves chPanel
        // null.
        if (rootView == null || liveChannels.isEmpty()) return;
        if (chPanel != null) return;
        // Aims for about 210 scaled pixels per column, clamped to 4..10; at 1920 wide with scale
        // 1, 1920/210 gives 9 columns.
        chCols = (int) (screenW / (float) px(210));
        if (chCols < 4) chCols = 4;
        if (chCols > 10) chCols = 10;
        int itemH = px(66);
        int gap = px(10);
        chRowH = itemH + gap;
        chPanel = new LinearLayout(this);
        chPanel.setOrientation(LinearLayout.VERTICAL);
        chPanel.setBackgroundColor(Color.parseColor("#101018"));
        chPanel.setPadding(px(48), px(24), px(48), px(28));
        chPanel.setVisibility(View.GONE);
        TextView ph = new TextView(this);
        ph.setText("📡 直播频道 · 绿框为正在播放 · 左右选台 · 确认切换 · 返回关闭");
        ph.setTextColor(Color.parseColor("#00be06"));
        tsize(ph, 28);
        ph.setPadding(0, 0, 0, px(16));
        chPanel.addView(ph, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(chCols);
        grid.setUseDefaultMargins(false);
        grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        chBtns = new TextView[liveChannels.size()];
        for (int i = 0; i < liveChannels.size(); i++) {
            TextView btn = new TextView(this);
            btn.setText(liveChannels.get(i).name);
            btn.setTextColor(Color.WHITE);
            tsize(btn, 22);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(px(8), px(10), px(8), px(10));
            btn.setBackgroundColor(Color.parseColor("#262643"));
            final int idx = i;
            btn.setOnClickListener(v -> switchTo(idx));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Width 0 with column weight 1 makes all columns share the row width equally.
            lp.width = 0;
            lp.height = itemH;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            lp.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
            grid.addView(btn, lp);
            chBtns[i] = btn;
        }
        chScroll = new ScrollView(this);
        chScroll.setVerticalScrollBarEnabled(false);
        chScroll.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Ceiling division: 50 channels in 9 columns need 6 rows.
        int rows = (liveChannels.size() + chCols - 1) / chCols;
        // 面板高度最多占屏幕 62%
        int scrollH = chRowH * rows + px(10);
        int maxh = (int) (screenH * 0.62f);
        if (scrollH > maxh) scrollH = maxh;
        chPanel.addView(chScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollH));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        rootView.addView(chPanel, lp);
        updateChannelStyle();
    }

    private void switchTo(int idx) {
        // Out-of-range indices are ignored, so callers may pass chFocus unchecked.
        if (idx < 0 || idx >= liveChannels.size()) return;
        liveIndex = idx;
        LiveChannel ch = liveChannels.get(idx);
        movieName = ch.name;
        titleView.setText(movieName + " · 直播");
        // Stops the old watchdog and resets the retry count and backup toggle, so the new channel
        // starts on its primary source with a full set of reconnect attempts.
        stopLiveWatch();
        liveRetry = 0;
        liveStuckUseBackup = false;
        try {
            video.stopPlayback();
        } catch (Exception ignored) {
        }
        // Channel URLs go through ApiClient.liveProxyUrl; without url2 the backup is null, which
        // playLive stores as an empty string, turning off source switching.
        String backup = ch.url2 == null ? null : ApiClient.liveProxyUrl(ch.url2);
        playLive(ApiClient.liveProxyUrl(ch.url), backup);
        updateChannelStyle();
    }

    private void stepChannel(int dir) {
        if (liveChannels.isEmpty()) {
            showHint("频道列表加载中…");
            loadLiveList();
            return;
        }
        // Steps clamp at the ends instead of wrapping; from liveIndex -1 both directions land on
        // channel 0.
        int n = liveIndex + dir;
        if (n < 0) n = 0;
        if (n > liveChannels.size() - 1) n = liveChannels.size() - 1;
        if (n == liveIndex) return;
        switchTo(n);
        showHint((dir < 0 ? "◀ " : "▶ ") + movieName);
    }

    private void moveChannelFocus(int dir) {
        // Integer.MAX_VALUE=上一行，Integer.MIN_VALUE=下一行
        if (chBtns == null || chBtns.length == 0) return;
        int n = chFocus;
        // A row move jumps by chCols; results past either end clamp to the first or last button,
        // so Down on the last row goes to the last channel.
        if (dir == Integer.MAX_VALUE) n = chFocus - chCols;
        else if (dir == Integer.MIN_VALUE) n = chFocus + chCols;
        else n = chFocus + dir;
        if (n < 0) n = 0;
        if (n > chBtns.length - 1) n = chBtns.length - 1;
        chFocus = n;
        updateChannelStyle();
        scrollToFocus();
    }

    private void scrollToFocus() {
        // 让焦点所在行的上一行保持可见
        if (chScroll == null || chRowH <= 0) return;
        // Puts the row above the focused one at the top: focus 20 with 9 columns is row 2, giving
        // y = 2*76-76 = 76. Posted so it runs after layout.
        final int y = Math.max(0, (chFocus / chCols) * chRowH - chRowH);
        chScroll.post(() -> chScroll.smoothScrollTo(0, y));
    }

    private void updateChannelStyle() {
        if (chBtns == null) return;
        for (int i = 0; i < chBtns.length; i++) {
            TextView t = chBtns[i];
            // Focus colouring applies only while the panel is shown, so a leftover chFocus tints
            // nothing when it is hidden.
            boolean cur = i == liveIndex;
            boolean foc = showCh && i == chFocus;
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(px(8));
            if (foc) {
                bg.setColor(Color.parseColor("#39b0ff"));
                t.setTextColor(Color.BLACK);
            } else {
                bg.setColor(Color.parseColor("#262643"));
                t.setTextColor(cur ? Color.parseColor("#4dff62") : Color.WHITE);
            }
            // 正在播放的频道加绿框
            if (cur) {
                bg.setStroke(px(3), Color.parseColor("#00ff5e"));
                if (!foc) bg.setColor(Color.parseColor("#20341f"));
            } else if (foc) {
                bg.setStroke(px(3), Color.parseColor("#bfe8ff"));
            }
            t.setBackground(bg);
        }
    }

    private void toggleChannelPanel() {
        if (chPanel == null) {
            showHint("频道列表加载中…");
            loadLiveList();
            return;
        }
        // showCh and visibility flip together because onKeyDown routes arrow keys by showCh.
        showCh = !showCh;
        chPanel.setVisibility(showCh ? View.VISIBLE : View.GONE);
        if (showCh) {
            // Focus starts on the playing channel, or on the first one if none matched.
            chFocus = liveIndex >= 0 ? liveIndex : 0;
            scrollToFocus();
        }
        updateChannelStyle();
    }

    // ============ 直播播放（稳播：试错+换源+黑屏恢复） ============
    private int liveLastPos = -1, liveStuck = 0, liveRetry = 0;

    private void playLive(String url, String backup) {
        try {
            liveCurUrl = url;
            liveCurBackup = backup == null ? "" : backup;
            // 连接期间用黑底遮住画面
            if (liveMask != null) liveMask.setVisibility(View.VISIBLE);
            showHint("正在连接直播…");

            // Up to three reconnects are tried; the fourth error gives up and stops the watchdog.
            // Returning true keeps VideoView from showing its own error dialog.
            video.setOnErrorListener((mp, a, b) -> {
                liveRetry++;
                if (liveRetry <= 3) {
                    recoverLive();
                } else {
                    showHint("直播源不可用，返回换个频道");
                    stopLiveWatch();
                }
                return true;
            });
            // Returning false keeps the default handling of info events.
            video.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) liveStuck = 0;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) showHint("缓冲中…");
                return false;
            });
            // A successful prepare clears every failure counter, so the three-attempt limit
            // applies per outage, not per channel; if a retry was needed, the hint says recovered.
            video.setOnPreparedListener(mp -> {
                boolean recovered = liveRetry > 0;
                liveRetry = 0;
                liveStuck = 0;
                liveLastPos = -1;
                if (liveMask != null) liveMask.setVisibility(View.GONE);
                fitVideo(mp.getVideoWidth(), mp.getVideoHeight());
                video.start();
                showHint(recovered ? ("已恢复 · " + movieName) : ("🔴 直播中 · " + movieName));
            });
            video.setVideoURI(Uri.parse(url));
            // VideoView holds a start made before preparation until it is prepared, and the
            // prepared listener starts it again anyway.
            video.start();
            // startLiveWatch stops any earlier watchdog first, so each playLive leaves one
            // watchdog scheduled.
            startLiveWatch();
        } catch (Exception e) {
            showHint("直播启动失败");
        }
    }

    // 按画面比例模式计算视频视图尺寸
    private void fitVideo(int vw, int vh) {
        lastVw = vw;
        lastVh = vh;
        // Before the first layout the root has zero size, so the display metrics are used instead.
        int areaW = rootView.getWidth();
        int areaH = rootView.getHeight();
        if (areaW <= 0 || areaH <= 0) {
            areaW = getResources().getDisplayMetrics().widthPixels;
            areaH = getResources().getDisplayMetrics().heightPixels;
        }
        if (areaW <= 0 || areaH <= 0) return;
        // Stretch fills the whole area whatever the video size, so it works even before the size
        // is known.
        if (aspectMode == 1) {
            video.setLayoutParams(new FrameLayout.LayoutParams(areaW, areaH, Gravity.CENTER));
            return;
        }
        if (vw <= 0 || vh <= 0) return;
        int effW = vw;
        // A 720x1280 portrait video on 1920x1080 gets effW 2276 and s = min(0.8436, 0.8438),
        // giving 1920x1080, which fills the 16:9 area. In keep-ratio mode s is 0.84375, giving
        // 608x1080.
        if (aspectMode == 0 && vh > vw) {
            // 自动模式下竖版视频按 16:9 宽度计算
            effW = Math.round(vh * 16f / 9f);
        }
        float s = Math.min(areaW / (float) effW, areaH / (float) vh);
        int w = Math.round(effW * s), h = Math.round(vh * s);
        // Sizes under 2 pixels are skipped, keeping the previous layout.
        if (w >= 2 && h >= 2)
            video.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    private void cycleAspect() {
        // Cycles auto, stretch, keep-ratio and back; the choice is saved so later sessions start
        // with it.
        aspectMode = (aspectMode + 1) % 3;
        String[] names = {"自动", "拉伸铺满", "保持比例"};
        try {
            getSharedPreferences("tv_player", MODE_PRIVATE).edit().putInt("aspect", aspectMode).apply();
        } catch (Throwable ignored) {
        }
        // Refits only once a video size has been reported; otherwise the mode applies at the next
        // prepare.
        if (lastVw > 0 && lastVh > 0) fitVideo(lastVw, lastVh);
        showHint("画面比例：" + names[aspectMode]);
    }

    private Runnable liveWatchTask;
    /**
     * Bound to the main looper so the watchdog can call VideoView methods and recoverLive
     * directly.
     */
    private Handler liveWatchHandler = new Handler(Looper.getMainLooper());

    private void startLiveWatch() {
        stopLiveWatch();
        liveStuck = 0;
        liveLastPos = -1;
        liveWatchTask = new Runnable() {
            public void run() {
                // Ends without rescheduling once the activity is finishing or live mode is off.
                if (!isLive || isFinishing() || isDestroyed()) return;
                try {
                    boolean playing = video.isPlaying();
                    // Any check where the player is not playing counts as stuck; a pause from the
                    // centre key stops the watchdog instead.
                    int pos = playing ? video.getCurrentPosition() : -1;
                    if (playing && pos > 0 && pos != liveLastPos) {
                        liveStuck = 0;
                        liveLastPos = pos;
                    } else {
                        liveStuck++;
                    }
                    // The first check runs 4 s after start, then every 2 s, so four stuck checks
                    // in a row take about 8 s.
                    if (liveStuck >= 4) { // 约8秒位置也不动了 = 真卡死
                        liveStuck = 0;
                        liveRetry++;
                        if (liveRetry > 3) {
                            showHint("该频道不稳定，左右键换一台");
                            stopLiveWatch();
                            return;
                        }
                        recoverLive();
                        return;
                    }
                } catch (Exception e) {
                    // An exception from the player also counts as a retry; after the third, the
                    // task keeps polling instead.
                    liveRetry++;
                    if (liveRetry <= 3) {
                        recoverLive();
                        return;
                    }
                }
                liveWatchHandler.postDelayed(this, 2000);
            }
        };
        liveWatchHandler.postDelayed(liveWatchTask, 4000);
    }

    private void stopLiveWatch() {
        if (liveWatchTask != null) {
            liveWatchHandler.removeCallbacks(liveWatchTask);
            liveWatchTask = null;
        }
    }

    private boolean liveStuckUseBackup = false;

    private void recoverLive() {
        if (!isLive) return;
        stopLiveWatch();
        String pri = liveCurUrl, bak = liveCurBackup;
        // 有备用源时在主/备之间交替重连
        String tried = pri;
        // The flag flips on each recovery. With primary A and backup B, the first recovery plays
        // B, the second replays B and the third plays A; without a backup the same URL is retried.
        if (!bak.isEmpty() && liveStuckUseBackup) {
            liveStuckUseBackup = false;
        } else if (!bak.isEmpty()) {
            pri = bak;
            liveStuckUseBackup = true;
        }
        showHint("重连中…");
        try {
            video.stopPlayback();
        } catch (Exception ignored) {
        }
        // The new backup is whichever URL is not being played, so liveCurBackup keeps holding the
        // alternate.
        playLive(pri, bak.isEmpty() ? "" : (pri.equals(tried) ? bak : tried));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops the watchdog and nulls the task, so returning restarts live playback and
        // monitoring; on-demand playback stays paused.
        if (isLive && video != null && liveWatchTask == null) {
            try {
                if (!video.isPlaying()) video.start();
            } catch (Exception ignored) {
            }
            startLiveWatch();
        }
    }

    private void loadDetail() {
        // The detail is requested by numeric id; only the first entry of "list" and its
        // vod_play_url are used.
        ApiClient.get("?ac=detail&ids=" + videoId, new ApiClient.DataCallback() {
            public void onSuccess(String body) {
                int resume;
                try {
                    JsonObject json = new Gson().fromJson(body, JsonObject.class);
                    JsonArray list = json.getAsJsonArray("list");
                    String playUrl = list.get(0).getAsJsonObject().get("vod_play_url").getAsString();
                    // 格式：名称$地址#名称$地址
                    String[] eps = playUrl.split("#");
                    epUrls = new String[eps.length];
                    epNames = new String[eps.length];
                    epBtns = new TextView[eps.length];
                    for (int i = 0; i < eps.length; i++) {
                        String[] parts = eps[i].split("\\$");
                        epNames[i] = parts.length > 0 ? parts[0] : "第" + (i + 1) + "集";
                        epUrls[i] = parts.length > 1 ? parts[1] : eps[i];
                    }
                    // The episode panel is built only for more than one episode, and the key
                    // handling likewise needs more than one.
                    if (eps.length > 1) buildEpisodeList();
                    // An out-of-range saved episode falls back to the first.
                    resume = (wantResume && resumeEp >= 0 && resumeEp < epUrls.length) ? resumeEp : 0;
                } catch (Exception e) {
                    // A parse failure or missing field shows in the title, and nothing is played.
                    titleView.setText("加载失败");
                    return;
                }
                try {
                    play(resume);
                } catch (Throwable t) {
                    showHint("播放失败，请换一集或换源");
                }
            }

            public void onError(String err) {
                titleView.setText("网络错误");
            }
        });
    }

    private void buildEpisodeList() {
        TextView title = new TextView(this);
        title.setText("选集（共" + epNames.length + "集）");
        title.setTextColor(Color.parseColor("#00be06"));
        tsize(title, 30);
        title.setGravity(Gravity.CENTER);
        episodesBox.addView(title, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 按屏幕宽度算列数，限制在 6~12 列
        int cols = (int) (screenW / (float) px(160));
        if (cols < 6) cols = 6;
        if (cols > 12) cols = 12;

        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(cols);
        for (int i = 0; i < epNames.length; i++) {
            TextView btn = new TextView(this);
            btn.setText(epNames[i]);
            btn.setTextColor(Color.WHITE);
            tsize(btn, 26);
            btn.setPadding(px(20), px(14), px(20), px(14));
            btn.setGravity(Gravity.CENTER);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            lp.setMargins(px(8), px(8), px(8), px(8));
            final int idx = i;
            // A click plays the episode but leaves the panel open, while the centre key also hides
            // it.
            btn.setOnClickListener(v -> play(idx));
            grid.addView(btn, lp);
            epBtns[i] = btn;
        }
        episodesBox.addView(grid, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showEpisodeList() {
        episodesBox.setVisibility(View.VISIBLE);
        updateEpStyle();
    }

    private void hideEpisodeList() {
        episodesBox.setVisibility(View.GONE);
    }

    private void play(int ep) {
        // Invalid indices are ignored, so callers need not check.
        if (epUrls == null || ep < 0 || ep >= epUrls.length) return;
        currentEp = ep;
        // Clearing switching reopens auto-advance for the new episode; userPaused is cleared
        // because a new episode always starts playing.
        switching = false;
        userPaused = false;
        if (!movieName.isEmpty()) titleView.setText(movieName);
        // The episode URL passes through ApiClient.cleanUrl before playback.
        String url = ApiClient.cleanUrl(epUrls[ep]);
        video.setVideoURI(Uri.parse(url));

        // Listeners are replaced on each call, so each closure captures the episode just
        // requested.
        video.setOnCompletionListener(mp -> goNextEp());
        video.setOnErrorListener((mp, what, extra) -> {
            // 片尾 8 秒内出错视为播完，直接下一集
            int dur = 0, pos = 0;
            try {
                dur = video.getDuration();
                pos = video.getCurrentPosition();
            } catch (Throwable ignored) {
            }
            // Near the end, say 115000 ms into a 120000 ms episode, an error counts as completion;
            // elsewhere only a hint with the error codes is shown. Returning true suppresses
            // VideoView's own error dialog.
            if (!switching && dur > 60000 && pos > 0 && pos >= dur - 8000) {
                goNextEp();
                return true;
            }
            showHint("播放失败: " + what + "/" + extra);
            return true;
        });
        video.setOnPreparedListener(mp -> {
            fitVideo(mp.getVideoWidth(), mp.getVideoHeight());
            // 续播：跳到上次的位置
            if (wantResume && ep == resumeEp && resumePos > 5000) {
                video.seekTo(resumePos);
                showHint("▶ 从 " + formatTime(resumePos) + " 继续播放 · 第" + (ep + 1) + "集");
                wantResume = false;
            }
        });
        video.start();
        updateEpStyle();
        // Removing earlier callbacks keeps one save loop running however often play is called.
        saveHandler.removeCallbacksAndMessages(null);
        saveHandler.postDelayed(new Runnable() {
            public void run() {
                saveProgress();
                saveHandler.postDelayed(this, 5000);
            }
        }, 5000);
    }

    private void goNextEp() {
        // Does nothing while an advance is pending, so the completion listener, error listener and
        // progress loop can all call it for the same ending.
        if (isLive || switching || epUrls == null || epUrls.length == 0) return;
        if (currentEp + 1 >= epUrls.length) {
            // At the last episode switching is held for 1.2 s, and userPaused then keeps the
            // progress loop from repeating the hint while the video stays stopped at its end.
            switching = true;
            userPaused = true;
            showHint("已经是最后一集");
            new Handler(Looper.getMainLooper()).postDelayed(() -> switching = false, 1200);
            return;
        }
        switching = true;
        final int n = currentEp + 1;
        // Saved before the switch, so history records where the finished episode stopped.
        saveProgress();
        showHint("自动播放 第" + (n + 1) + " 集");
        // The 400 ms delay lets the hint show before the new episode loads; the isFinishing check
        // skips playback once the activity is closing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isFinishing()) return;
            play(n);
        }, 400);
    }

    private Handler progressHandler, saveHandler;
    private Runnable hideHintRunnable;

    /**
     * Each call replaces the pending hide, so the newest hint always stays 2.5 s.
     */
    private void showHint(String msg) {
        if (hintView == null) return;
        hintView.setText(msg);
        hintView.setVisibility(View.VISIBLE);
        if (hideHintRunnable != null) hintView.removeCallbacks(hideHintRunnable);
        hideHintRunnable = new Runnable() {
            public void run() {
                hintView.setVisibility(View.GONE);
            }
        };
        hintView.postDelayed(hideHintRunnable, 2500);
    }

    private void saveProgress() {
        if (isLive) return;
        if (video == null || video.getDuration() <= 0) return;
        int pos = video.getCurrentPosition();
        // Positions under 5 s and unnamed titles are never saved.
        if (pos < 5000) return;
        String name = movieName != null ? movieName : "";
        if (name.isEmpty()) return;
        SharedPreferences sp = getSharedPreferences("tv_player", MODE_PRIVATE);
        JsonArray arr = new JsonArray();
        try {
            // History is a JSON array under the key from Hist.key; an unreadable value starts a
            // fresh array.
            String old = sp.getString(Hist.key(this), "[]");
            arr = new JsonParser().parse(old).getAsJsonArray();
        } catch (Exception ignored) {
        }
        JsonArray others = new JsonArray();
        boolean updated = false;
        for (int i = 0; i < arr.size(); i++) {
            JsonObject item = arr.get(i).getAsJsonObject();
            // Entries with this video id are dropped here and replaced by a new entry at the
            // front.
            if (item.get("id").getAsInt() == videoId) {
                updated = true;
            } else {
                others.add(item);
            }
        }
        // 新记录至少看满 1 分钟才保存
        if (!updated && pos < 60000) return;
        JsonObject entry = new JsonObject();
        entry.addProperty("id", videoId);
        entry.addProperty("title", name);
        entry.addProperty("ep", currentEp);
        entry.addProperty("pos", pos);
        entry.addProperty("time", System.currentTimeMillis());
        JsonArray result = new JsonArray();
        result.add(entry);
        // The new entry goes first, then the others in their previous order, cut to 30 so the
        // oldest fall off.
        for (int i = 0; i < others.size() && result.size() < 30; i++) result.add(others.get(i));
        sp.edit().putString(Hist.key(this), result.toString()).apply();
        // Every local save is followed by HistorySync.pushAll, so during playback it can run as
        // often as every 5 s.
        HistorySync.pushAll(this);
    }

    private void updateEpStyle() {
        if (epBtns == null) return;
        for (int i = 0; i < epBtns.length; i++) {
            TextView btn = epBtns[i];
            if (btn == null) continue;
            // The playing episode stays green even when focused; orange marks focus only while the
            // panel is shown.
            if (i == currentEp) {
                btn.setBackgroundColor(Color.parseColor("#00be06"));
                btn.setTextColor(Color.WHITE);
            } else if (i == epFocus && showEp) {
                btn.setBackgroundColor(Color.parseColor("#ff9900"));
                btn.setTextColor(Color.WHITE);
            } else {
                btn.setBackgroundColor(Color.parseColor("#555555"));
                btn.setTextColor(Color.parseColor("#dddddd"));
            }
        }
    }

    /**
     * Minutes are not wrapped into hours: 3725000 ms gives "62:05".
     */
    private String formatTime(int ms) {
        int s = ms / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", s / 60, s % 60);
    }

    private void seekBy(int deltaMs) {
        if (video == null || video.getDuration() <= 0) return;
        // The target is clamped to 0..duration; a delta of -10000 shows a hint of 10 s back.
        int pos = video.getCurrentPosition() + deltaMs;
        if (pos < 0) pos = 0;
        if (pos > video.getDuration()) pos = video.getDuration();
        video.seekTo(pos);
        showHint((deltaMs > 0 ? "快进 " : "快退 ") + Math.abs(deltaMs / 1000) + "s" + "  " + formatTime(pos) + "/" + formatTime(video.getDuration()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 跟踪确认键，以便触发长按
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            try {
                // Tracking the press is what lets Android deliver onKeyLongPress for the centre
                // key.
                event.startTracking();
            } catch (Throwable ignored) {
            }
            // While the key is held, its repeats wait for the long press instead of acting again.
            if (event.getRepeatCount() > 0) return true;
        }
        // Back closes the channel panel first, then the episode panel, and finishes the activity
        // only when neither is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLive && showCh) {
                showCh = false;
                if (chPanel != null) chPanel.setVisibility(View.GONE);
                updateChannelStyle();
                return true;
            }
            if (showEp) {
                showEp = false;
                hideEpisodeList();
                updateEpStyle();
            } else {
                finish();
            }
            return true;
        }
        // The assist key cycles the aspect mode, as does a long press of the centre key.
        if (keyCode == KeyEvent.KEYCODE_ASSIST) {
            cycleAspect();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) {
            reportAdDialog();
            return true;
        }
        // 彩色键切换加速（仅点播）
        if (keyCode == KeyEvent.KEYCODE_PROG_RED || keyCode == KeyEvent.KEYCODE_PROG_GREEN
                || keyCode == KeyEvent.KEYCODE_PROG_YELLOW || keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
            if (!isLive) {
                toggleAccel();
                return true;
            }
        }
        // ============ 直播按键 ============
        if (isLive) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (showCh) moveChannelFocus(Integer.MAX_VALUE);
                else toggleChannelPanel();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (showCh) moveChannelFocus(Integer.MIN_VALUE);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (showCh) moveChannelFocus(-1);
                else stepChannel(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (showCh) moveChannelFocus(1);
                else stepChannel(1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (showCh) {
                    switchTo(chFocus);
                    return true;
                }
                // Live pause does not set userPaused, which only the on-demand loop reads; the
                // watchdog stops while paused, so the pause is not taken for a stall.
                if (video.isPlaying()) {
                    video.pause();
                    stopLiveWatch();
                    showHint("⏸ 已暂停");
                } else {
                    video.start();
                    startLiveWatch();
                    showHint("▶ 播放中");
                }
                return true;
            }
        }
        // ============ 打开选集 ============
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up is always consumed on demand, even with one episode, and the panel opens focused
            // on the current episode.
            if (!showEp && epBtns != null && epBtns.length > 1) {
                showEp = true;
                epFocus = currentEp;
                showEpisodeList();
            }
            return true;
        }
        // ============ 选集面板 ============
        if (showEp && epBtns != null && epBtns.length > 1) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (epFocus > 0) {
                    epFocus--;
                    updateEpStyle();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (epFocus < epBtns.length - 1) {
                    epFocus++;
                    updateEpStyle();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                showEp = false;
                hideEpisodeList();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                play(epFocus);
                showEp = false;
                hideEpisodeList();
                return true;
            }
        }
        // ============ 快进快退 ============
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // With no panel open, left and right seek in 10 s steps.
            seekBy(-10000);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            seekBy(10000);
            return true;
        }
        // ============ 暂停/播放 ============
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (video.isPlaying()) {
                // userPaused keeps the progress loop from auto-advancing a paused video near its
                // end.
                userPaused = true;
                video.pause();
                showHint("⏸ 已暂停");
            } else {
                userPaused = false;
                video.start();
                showHint("▶ 播放中");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 长按确认键切换画面比例
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Fires only because onKeyDown started tracking the press.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            cycleAspect();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress is saved before pausing, and userPaused then blocks auto-advance while the
        // activity is in the background.
        saveProgress();
        stopLiveWatch();
        if (video != null && video.isPlaying()) {
            userPaused = true;
            video.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The watchdog and both loops are removed so no posted runnable touches the player after
        // destruction.
        stopLiveWatch();
        if (progressHandler != null) progressHandler.removeCallbacksAndMessages(null);
        if (saveHandler != null) saveHandler.removeCallbacksAndMessages(null);
    }
}
