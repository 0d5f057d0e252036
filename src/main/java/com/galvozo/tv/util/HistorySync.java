/*
 * Reads the current account's play history from the "tv_player" preferences and renames each
 * entry's fields for the server. It then uploads the whole list in one AccountApi.pushHistory
 * call. Nothing is sent without a login token or when no entries were built.
 */
package com.galvozo.tv.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvozo.tv.api.AccountApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistorySync {
    /** 把当前账号的本地历史整表推到服务器 */
    public static void pushAll(Context c) {
        String tk = AccountStore.token(c);
        if (tk.isEmpty()) return;
        SharedPreferences sp = c.getSharedPreferences("tv_player", Context.MODE_PRIVATE);
        JSONArray out = new JSONArray();
        try {
            // If the stored list fails to parse, out stays empty and the method returns before
            // uploading.
            JSONArray arr = new JSONArray(sp.getString(Hist.key(c), "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject h = arr.optJSONObject(i);
                if (h == null) continue;
                JSONObject e = new JSONObject();
                e.put("id", h.optInt("id"));
                e.put("name", h.optString("title"));
                e.put("ep", h.optInt("ep"));
                // Integer division by 1000 truncates, e.g. a stored 90500 is sent as 90.
                e.put("pos", h.optInt("pos") / 1000);
                e.put("ts", h.optLong("time"));
                out.put(e);
            }
        } catch (Exception e) {
        }
        if (out.length() == 0) return;
        AccountApi.pushHistory(tk, out, new AccountApi.Cb() {
            @Override public void onOk(JSONObject d) { /* 静默 */ }
            @Override public void onErr(String msg) { /* 静默 */ }
        });
    }
}
