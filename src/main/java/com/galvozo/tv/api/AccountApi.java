/*
 * Wraps the account service's device-code login, identity lookup, history sync and logout
 * endpoints as static asynchronous calls. Each public method builds its request through req, which
 * prefixes BASE and adds a Bearer header only when a non-empty token is given, then hands it to
 * exec. exec runs the request on the shared OkHttp client and posts the outcome to the main
 * thread, so Cb methods run on the UI thread. Success means a 2xx status with a JSON body whose ok
 * field is true; any other result becomes an error string.
 */
package com.galvozo.tv.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账户 API 客户端：设备码登录、身份查询、观看历史同步、登出。
 * 之后的请求带 Authorization: Bearer <token>。
 * 异步全部走 OkHttp，回调切到主线程。
 */
public class AccountApi {

    public static final String BASE = "https://streamhub.example/account";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client is shared by every call, with 12 s to connect and 15 s per read.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * Bound to the main looper so callbacks can update UI directly.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    public interface Cb { void onOk(JSONObject data); void onErr(String msg); }

    /** 构造请求（带/不带 token） */
    private static Request.Builder req(String path, String token) {
        Request.Builder b = new Request.Builder().url(BASE + path);
        // A null or empty token sends the request without the header, as start and poll do.
        if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
        return b;
    }
    /** 异步执行：2xx 且返回 ok=true 时回 onOk，否则回 onErr（优先用返回的 error 字段） */
    private static void exec(Request req, Cb cb) {
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) {
                main.post(() -> cb.onErr(e.getClass().getSimpleName() + ": " + e.getMessage()));
            }
            @Override public void onResponse(Call c, Response r) throws IOException {
                // A missing or unreadable body becomes an empty string, which then fails JSON
                // parsing below.
                String body = ""; try { body = r.body() != null ? r.body().string() : ""; } catch (IOException e) {}
                // A non-JSON body leaves j null, so the result is reported through onErr with only
                // the status text.
                JSONObject j = null; try { j = new JSONObject(body); } catch (Exception e) {}
                final JSONObject jj = j; final int code = r.code();
                main.post(() -> {
                    // Example: a 200 with {"ok":false,"error":"expired"} reports "expired", while
                    // a 500 with an HTML page reports "HTTP 500".
                    if (code >= 200 && code < 300 && jj != null && jj.optBoolean("ok", false)) cb.onOk(jj);
                    else cb.onErr(jj != null ? jj.optString("error", "HTTP " + code) : "HTTP " + code);
                });
            }
        });
    }

    /** POST /api/device/start：申请设备码 */
    public static void start(Cb cb) {
        exec(req("/api/device/start", null).post(RequestBody.create("{}", JSON)).build(), cb);
    }
    /** GET /api/device/poll?code=…：轮询设备码登录状态 */
    public static void poll(String code, Cb cb) {
        exec(req("/api/device/poll?code=" + code, null).get().build(), cb);
    }
    /** GET /api/auth/whoami（带 token） */
    public static void whoami(String token, Cb cb) {
        exec(req("/api/auth/whoami", token).get().build(), cb);
    }
    /** GET /api/history（带 token） */
    public static void pullHistory(String token, Cb cb) {
        exec(req("/api/history", token).get().build(), cb);
    }
    /** POST /api/history（带 token, body {items:[...]}） */
    public static void pushHistory(String token, JSONArray items, Cb cb) {
        // If put throws, an empty object is sent instead.
        JSONObject body = new JSONObject(); try { body.put("items", items); } catch (Exception e) {}
        exec(req("/api/history", token).post(RequestBody.create(body.toString(), JSON)).build(), cb);
    }
    /** POST /api/auth/logout（带 token），结果忽略 */
    public static void logout(String token) {
        JSONObject b = new JSONObject(); try { b.put("token", token); } catch (Exception e) {}
        // The no-op callbacks mean the caller learns nothing of the outcome.
        exec(req("/api/auth/logout", token).post(RequestBody.create(b.toString(), JSON)).build(), new Cb() {
            @Override public void onOk(JSONObject j) {}
            @Override public void onErr(String msg) {}
        });
    }
}
