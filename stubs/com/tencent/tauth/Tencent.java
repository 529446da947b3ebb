// Stand-in for com.tencent.tauth.Tencent (QQ sign-in is not rebuilt: createInstance only), written from this project's calls.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }
}
