// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not on Maven Central): WXAPIFactory; WeChat is not installed here (unless a run says it is), requests are only recorded.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

    private static final List<BaseReq> SENT = Collections.synchronizedList(new ArrayList<BaseReq>());

    private static volatile boolean installed;

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            /** Recorded; false, as no WeChat app takes it. */
            @Override
            public boolean sendReq(BaseReq req) {
                SENT.add(req);
                return false;
            }
        };
    }

    /** Whether the phone is said to have WeChat (false unless a run sets it). */
    public static void setWXAppInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    /** Every request the app sent, oldest first. */
    public static List<BaseReq> getSentRequests() {
        return new ArrayList<BaseReq>(SENT);
    }
}
