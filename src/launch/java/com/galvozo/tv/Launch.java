/*
 * The launch example: the host's part only. Robolectric stands in for the TV; this starts
 * PlayerActivity from the manifest's launcher entry with the extras given on the command line,
 * plays the caller's remote keys and media player events, advances the clock and prints what the
 * screen shows. It is not one of the tests; run it as the README says.
 */
package com.galvozo.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvozo.tv.api.ApiClient;
import com.galvozo.tv.ui.PlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    static {
        // Android checks host names by default; the JVM's default verifier refuses every name.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    /** Starts PlayerActivity as the launcher does, with extras such as "id=1,name=星际旅程". */
    public static PlayerActivity start(String extras) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Intent intent = new Intent(launcher).setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        for (String kv : extras.split(",")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String k = kv.substring(0, eq).trim(), v = kv.substring(eq + 1).trim();
            if (k.equals("id") || k.equals("ep") || k.equals("pos")) intent.putExtra(k, Integer.parseInt(v));
            else if (k.equals("resume") || k.equals("live")) intent.putExtra(k, Boolean.parseBoolean(v));
            else intent.putExtra(k, v);
        }
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /** "UP" or "DPAD_UP" or "MENU" or a number such as 219. */
    public static int keyCode(String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        int k = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        return k != KeyEvent.KEYCODE_UNKNOWN ? k : KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name);
    }

    public static VideoView video(Activity a) { return find(a.getWindow().getDecorView(), VideoView.class).get(0); }

    public static ShadowVideoView player(Activity a) { return shadowOf(video(a)); }

    /** A remote key: down and up. */
    public static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    /** The media player's events, as the host delivers them. */
    public static void prepared(Activity a, int durationMs) {
        player(a).setDuration(durationMs);
        player(a).getOnPreparedListener().onPrepared(new MediaPlayer());
        ShadowLooper.idleMainLooper();
    }

    public static void completion(Activity a) {
        player(a).getOnCompletionListener().onCompletion(new MediaPlayer());
        ShadowLooper.idleMainLooper();
    }

    public static void error(Activity a, int what, int extra) {
        player(a).getOnErrorListener().onError(new MediaPlayer(), what, extra);
        ShadowLooper.idleMainLooper();
    }

    public static void info(Activity a, int what) {
        MediaPlayer.OnInfoListener l = ReflectionHelpers.getField(video(a), "mOnInfoListener");
        l.onInfo(new MediaPlayer(), what, 0);
        ShadowLooper.idleMainLooper();
    }

    public static void advance(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    public static boolean await(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return cond.getAsBoolean();
    }

    /** True when the app's client has no call queued or in flight. */
    public static boolean netIdle() {
        OkHttpClient c = ReflectionHelpers.getStaticField(ApiClient.class, "client");
        return c.dispatcher().queuedCallsCount() + c.dispatcher().runningCallsCount() == 0;
    }

    /** The texts the activity shows, in view order. */
    public static List<String> texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : find(root, TextView.class))
            if (t.isShown() && t.getText().length() > 0) out.add(t.getText().toString());
        return out;
    }

    /** The dialog that is showing, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts the screen shows: the activity's, then a showing dialog's. */
    public static List<String> screen(Activity a) {
        List<String> out = texts(a);
        Dialog d = dialog();
        if (d != null) out.addAll(texts(d.getWindow().getDecorView()));
        return out;
    }

    /** Clicks the shown clickable view whose text contains text: in the showing dialog first, else in the activity. */
    public static boolean click(Activity a, String text) {
        List<View> roots = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        roots.add(a.getWindow().getDecorView());
        for (View root : roots)
            for (TextView t : find(root, TextView.class))
                if (t.isShown() && t.isClickable() && t.getText().toString().contains(text)) {
                    t.performClick();
                    ShadowLooper.idleMainLooper();
                    return true;
                }
        return false;
    }

    public static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    public static String get(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.code() + "\n" + r.body().string();
        }
    }

    /**
     * -Dextras="id=1,name=星际旅程" -Dsteps="wait,key:UP,key:RIGHT,key:CENTER,prepared:1500000,advance:65000,completion,error:1:0,info:701,click:选集"
     */
    @Test
    public void run() throws Exception {
        String extras = System.getProperty("extras");
        if (extras == null) return;
        PlayerActivity a = start(extras);
        for (String step : System.getProperty("steps", "wait").split(",")) {
            String[] s = step.trim().split(":");
            switch (s[0]) {
                case "wait": await(() -> player(a).getVideoURIString() != null && !texts(a).isEmpty() && netIdle()); advance(1500); break;
                case "key": key(a, keyCode(s[1])); break;
                case "prepared": prepared(a, Integer.parseInt(s[1])); break;
                case "completion": completion(a); break;
                case "error": error(a, Integer.parseInt(s[1]), Integer.parseInt(s[2])); break;
                case "info": info(a, Integer.parseInt(s[1])); break;
                case "advance": advance(Long.parseLong(s[1])); break;
                case "click":
                    String text = step.trim().substring("click:".length());
                    if (!click(a, text)) System.out.println("nothing shown to click has the text " + text);
                    break;
                default: System.out.println("unknown step " + step);
            }
            System.out.println("== " + step + "\n" + String.join("\n", screen(a)));
        }
        String uri = player(a).getVideoURIString();
        System.out.println("== VideoView URI: " + uri);
        if (uri != null && uri.startsWith("http")) System.out.println("== playlist from that URI:\n" + get(uri));
    }
}
