/*
 * Bootstraps the app process. onCreate turns logging on only in test mode, looks up the name of
 * the current process, and only in the process named after the package stores the instance and
 * runs initLibraries. initLibraries sets up LitePal on the calling thread, then moves the rest to
 * an RxJava io thread: push, the media player, analytics, a stop-play listener that uploads watch
 * progress, and the Wi‑Fi result in h.a. getChannel and getAppKey give BaseApplication values read
 * from UserSession, and logout resets the session, push and cached tables.
 */
package com.tormelio.video;

import io.reactivex.Observable;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;

import com.alivc.player.AccessKey;
import com.alivc.player.AccessKeyCallback;
import com.alivc.player.AliVcMediaPlayer;
import com.tormelio.video.activity.MainActivity;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.DbEntity;
import com.tormelio.video.entitys.Expert;
import com.tormelio.video.util.PushHelper;
import com.tormelio.video.util.UserSession;
import com.p.library.BaseApplication;
import com.p.library.en.Result;
import com.p.library.util.Logger;
import com.p.library.util.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import fm.jiecao.jcvideoplayer_lib.h;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.litepal.LitePal;

import java.util.List;

public class ApplicationD extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.enabled = UserSession.isTestMode();
        String processName = getProcessName(android.os.Process.myPid());
        Logger.info("ApplicationD  onCreate1 " + processName);
        // Every process of an Android app creates its own Application, so this check keeps library
        // setup out of the app's other processes. A null name, meaning no running process matched
        // the pid, counts as not the main one.
        if (processName != null && processName.equalsIgnoreCase(getPackageName())) {
            instance = this;
            initLibraries();
            Logger.info("ApplicationD  onCreate2");
        }
    }

    private void initLibraries() {
        // Called directly on the main thread, ahead of the background block below.
        LitePal.initialize(getInstance());
        // Observable.empty() emits nothing and completes at once, and observeOn(Schedulers.io())
        // delivers that completion on an io thread, so doOnComplete runs the setup off the main
        // thread. The bare subscribe() starts it, and its Disposable is not kept.
        Observable.empty().observeOn(Schedulers.io()).doOnComplete(new Action() {
            @Override
            public void run() {
                // One try covers every step, so an exception in any call skips the steps after it
                // and is only printed.
                try {
                    PushHelper.initJPush();
                    AliVcMediaPlayer.init(getApplicationContext(), "live", new AccessKeyCallback() {
                        @Override
                        public AccessKey getAccessToken() {
                            String accessKeyId = "YOUR_ACCESS_KEY_ID";
                            String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
                            return new AccessKey(accessKeyId, accessKeySecret);
                        }
                    });

                    MobclickAgent.enableEncrypt(true);
                    // The third argument is the literal "TEST" in test mode and the other literal
                    // otherwise.
                    MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(BaseApplication.getInstance(), "YOUR_UMENG_APP_KEY", UserSession.isTestMode() ? "TEST" : "biaozhun"));

                    fm.jiecao.jcvideoplayer_lib.e.setStopPlayListener(new fm.jiecao.jcvideoplayer_lib.e.c_2() {

                        // Belongs to this one listener: it holds the id of the video whose upload
                        // is still waiting for a reply, and is 0 once a reply arrives.
                        private long lastVideoId;

                        @Override
                        public void a(long videoId, long timeNow, int complete) {
                            // Repeated stops of the same video are ignored while its upload is
                            // pending. Example: stops of video 42 at 30000 and 31000 send only one
                            // upload, and after the reply sets lastVideoId to 0 the next stop of
                            // 42 uploads again.
                            if (lastVideoId != videoId) {
                                Logger.info("videoId " + videoId + " timeNow " + timeNow + " complete " + complete);
                                long userId = UserSession.getUserId();
                                // Logged-out users (id 0) upload nothing, and lastVideoId is
                                // recorded only when an upload is sent.
                                if (userId != 0) {
                                    lastVideoId = videoId;
                                    // timeNow is divided by 1000 with integer division, e.g. 95500
                                    // is sent as 95.
                                    VideoApi.uploadWatchProgress(userId, lastVideoId, timeNow / 1000, complete)
                                            .subscribe(new Consumer<Result>() {
                                                @Override
                                                public void accept(Result result) throws Exception {
                                                    // Both success and failure clear lastVideoId, so a
                                                    // failed upload never blocks later uploads of the
                                                    // same video.
                                                    lastVideoId = 0;
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Exception {
                                                    lastVideoId = 0;
                                                }
                                            });
                                }
                            }
                        }
                    });
                    // The Wi‑Fi result is stored once here. VideoAdapter writes the same field
                    // again whenever its list is replaced or extended.
                    h.a = NetworkUtils.isWifi(BaseApplication.getInstance());


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).subscribe();

    }

    @Override
    public String getChannel() {
        return UserSession.getChannelCode();
    }

    @Override
    public String getAppKey() {
        // The key handed to BaseApplication is the session token, so it becomes empty once logout
        // runs.
        return UserSession.getInstance().getToken();
    }

    /**
     * Clears the token and user info, restarts push, drops cached experts and channels, and
     * restores the suggested channel. When restart is true it also restarts the UI.
     */
    @Override
    public void logout(boolean restart) {
        // The token is set to an empty string, not null. The adapters test login with
        // UserSession.isTokenEmpty().
        UserSession.getInstance().setToken("");
        UserSession.getInstance().setUserInfo(null);
        PushHelper.stopPush();
        PushHelper.setupPush();
        DbEntity.deleteAll(Expert.class);
        DbEntity.deleteAll(Channel.class);
        // The suggested channel is saved after the channel deletion, so that deletion cannot
        // remove it.
        Channel.getSuggestChannel().save();

        if (restart) {
            Intent intent = new Intent(getInstance(), MainActivity.class);
            // NEW_TASK is required to start an activity from an Application context. CLEAR_TASK
            // drops the existing back stack, so MainActivity starts fresh.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getInstance().startActivity(intent);
        }
    }


    /**
     * Returns the processName of the first running process whose pid matches, or null when none
     * matches.
     */
    private String getProcessName(int pid) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (RunningAppProcessInfo procInfo : runningApps) {
            try {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
