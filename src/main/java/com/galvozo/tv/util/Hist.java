/*
 * Builds the history preferences key from the stored account identifier, e.g. "history_abc" for
 * "abc".
 */
package com.galvozo.tv.util;

import android.content.Context;

/** 历史记录 key：登录后每个账号独立一份；未登录用公共 key */
public class Hist {
    public static String key(Context c) {
        String id = AccountStore.identifier(c);
        return (id != null && !id.isEmpty()) ? "history_" + id : "history";
    }
}
