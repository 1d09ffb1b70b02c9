// Stand-in for the Umeng social SDK's com.umeng.socialize.UMShareAPI (no registry serves it):
// WeChat cannot be reached here, so an authorization fails, unless a run or test has handed it
// the result to report through setAuthResult.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static Map<String, String> authResult;

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** The next authorization reports this map (e.g. "unionid", "access_token") once; null: it fails. */
    public static void setAuthResult(Map<String, String> result) {
        authResult = result;
    }

    /** Answers the listener on the main thread: onComplete with the handed result, else onError. */
    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> result = authResult;
        authResult = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    listener.onComplete(platform, 0, result);
                } else {
                    listener.onError(platform, 0, new IllegalStateException("无法连接微信"));
                }
            }
        });
    }
}
