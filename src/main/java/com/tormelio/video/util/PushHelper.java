/*
 * Sets up JPush messaging for this device under an alias and stops it again on sign-off. setupPush
 * reads the alias saved under KEY_JPUSH, creating and saving one on first use; initPushWithAlias
 * then initializes JPush, resumes it if stopped, and registers the alias. stopPush signs the
 * profile out of Umeng analytics before it clears notifications and stops push.
 */
package com.tormelio.video.util;

import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.tormelio.video.ApplicationD;
import com.p.library.util.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;

public class PushHelper {
    /**
     * JPush init with ALIAS
     */
    public static void initPushWithAlias(String ALIAS){
        try {
            initJPush();
            if (JPushInterface.isPushStopped(ApplicationD.getInstance())) {
                JPushInterface.resumePush(ApplicationD.getInstance());
            }
            Logger.info("initPush:"+ ALIAS);
            //设置别名
            JPushInterface.setAlias(ApplicationD.getInstance(), ALIAS, new TagAliasCallback() {
                @Override
                public void gotResult(int responseCode, String alias, Set<String> tags) {
                    Logger.info("initPush : success" + alias);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*设置JPush notification*/
    public static void initJPush() {
        JPushInterface.init(ApplicationD.getInstance());
        // Debug logging follows UserSession.isDebugMode, which returns false.
        JPushInterface.setDebugMode(UserSession.isDebugMode());
    }

    public static void stopPush() {
        try {
            MobclickAgent.onProfileSignOff();
            initJPush();
            JPushInterface.clearAllNotifications(ApplicationD.getInstance());
            JPushInterface.stopPush(ApplicationD.getInstance());
        } catch (Exception e) {
            Logger.warn(e.toString());
        } catch (Error e) {
            Logger.warn(e.toString());
        }
    }

    public static String createAlias() {
        // The alias is "a_" plus the current time in milliseconds, for example a_123456, so two
        // calls in the same millisecond get the same alias.
        return "a_" + System.currentTimeMillis();
    }

    //设备设置Push
    public static void setupPush() {
        // Reusing the saved alias keeps it the same across launches; only an empty or missing
        // value makes a new one.
        String alias = PrefsHelper.getString("KEY_JPUSH");
        if (TextUtils.isEmpty(alias)) {
            alias = createAlias();
            PrefsHelper.putString("KEY_JPUSH", alias);
        }
        initPushWithAlias(alias);
    }

}
