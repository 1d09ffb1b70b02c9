/*
 * Logs the user in, through WeChat when the WeChat app is installed and through
 * LoginMobileActivity when it is not. The WeChat path authorizes through UMShareAPI, sends the
 * unionid and access_token to VideoApi.wxLogin, stores the returned token and user info in
 * UserSession and registers push again under the user id. For a first-time user the local channel
 * order is uploaded before the screen closes. onLoginSuccess ends each successful path: it either
 * starts MainActivity or broadcasts loginSuccessAction to the screens below, and every close runs
 * without a transition animation.
 */
package com.tormelio.video.activity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tormelio.video.ApplicationD;
import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.UserInfo;
import com.tormelio.video.entitys.UserInfoResult;
import com.tormelio.video.receiver.LoginSuccessReceiver;
import com.tormelio.video.util.PushHelper;
import com.tormelio.video.util.UserSession;
import com.p.library.en.Result;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends AppBaseActivity {

    /**
     * The animation is turned off only when the context is an Activity, because
     * overridePendingTransition exists only there.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
        if (context instanceof Activity)
            ((Activity) context).overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTransparent(getSelf());
        setContentView(R.layout.activity_login_dialog);
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        // Without the WeChat app installed, the phone login opens for request code 32 and no
        // authorization is attempted.
        if (!api.isWXAppInstalled()) {
            MessageUtils.showLongToast("请使用微信登录,请先安装微信");
            startActivityForResult(new Intent(this, LoginMobileActivity.class), 32);
        } else {
            MessageUtils.showShortToast("请使用微信登录");
            // An empty Observable completes at once. observeOn(Schedulers.io()) moves that
            // completion, and with it the 200 ms sleep and initWeixinLogin, off the main thread.
            // doOnSubscribe passes the subscription to addSubscription.
            Observable.empty().observeOn(Schedulers.io()).doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable d) {
                            addSubscription(d);
                        }
                    }).doOnComplete(new Action() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            initWeixinLogin();
                        }
                    }).subscribe();
        }
    }

    /**
     * Sets the WeChat platform configuration, turns off the SDK's dialog switch and starts OAuth.
     * On success the unionid and access_token from the result map go to loginWithServer. An error
     * or a cancel shows a toast and finishes the activity.
     */
    void initWeixinLogin() {
        //微信 appid appsecret
        PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
        Config.dialogSwitch = false;
        UMShareAPI.get(getSelf()).doOauthVerify(getSelf(), SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                final String unionId = map.get("unionid");
                final String token = map.get("access_token");
                // Only the key set of the map is logged.
                Logger.info("wxLogin: " + map.keySet());
                loginWithServer(unionId, token);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                MessageUtils.showShortToast(throwable.getMessage());
                finish();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                MessageUtils.showShortToast("用户取消");
                finish();
            }
        });
    }

    private void loginWithServer(String unionId, String token) {
        VideoApi.wxLogin(unionId, token).subscribe(new Observer<Result<UserInfoResult>>() {
            @Override
            public void onSubscribe(Disposable d) {
                addSubscription(d);
            }

            @Override
            public void onNext(Result<UserInfoResult> result) {
                // Expects a non-null result with user info. Push is stopped and then started again
                // with the user's id as its alias, so notifications follow the account that just
                // logged in.
                UserSession.getInstance().setToken(result.getResult().getToken());
                UserInfo userInfo = result.getResult().getUserinfo();
                UserSession.getInstance().setUserInfo(userInfo);
                PushHelper.stopPush();
                PushHelper.initPushWithAlias(String.valueOf(userInfo.getId()));
                // A first login uploads the local channels first, and syncChannels calls
                // onLoginSuccess when the upload ends.
                if (userInfo.isFirstLogin()) {
                    syncChannels();
                } else {
                    onLoginSuccess();
                }
            }

            @Override
            public void onError(Throwable t) {
                // A failed login clears the stored token, shows the error and closes the screen.
                onComplete();
                UserSession.getInstance().setToken("");
                MessageUtils.showShortToast(t.getMessage());
                finish();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 将本地频道及其顺序同步到服务器
     */
    private void syncChannels() {
        // Channels with netId -1 are skipped and get no sort index. The rest are numbered 0, 1, 2
        // and so on in stored order. A netId of 0 also sends the user id and the local channel id.
        // For example, netIds 7, -1 and 0 give {id 7, sortIndex 0} and {id 0, sortIndex 1, userId,
        // channerId}.
        List<Channel> channelList = Channel.findAll(Channel.class);
        List<Map> params = new ArrayList<>();
        int sortIndex = 0;
        for (Channel channel : channelList) {
            if (channel.getNetId() == -1)
                continue;
            Map map = new HashMap();
            map.put("id", channel.getNetId());
            map.put("sortIndex", sortIndex);
            if (channel.getNetId() == 0) {
                map.put("userId", UserSession.getUserId());
                map.put("channerId", channel.getChannelId());
            }
            channel.setSortIndex(sortIndex);
            params.add(map);
            sortIndex++;
        }
        // Records a "register" analytics event through MobclickAgent before the upload starts.
        MobclickAgent.onEvent(ApplicationD.getInstance(), "register");
        VideoApi.updateMyChannels(params).subscribe(new Observer<Result>() {
            @Override
            public void onNext(Result result) {
                onSyncResult(result);
            }

            @Override
            public void onSubscribe(Disposable d) {
                addSubscription(d);
            }

            public void onSyncResult(Result result) {

            }

            @Override
            public void onError(Throwable throwable) {
                // The error handler calls onComplete(), so onLoginSuccess runs whether the sync succeeds
                // or fails.
                onComplete();
            }

            @Override
            public void onComplete() {
                onLoginSuccess();
            }
        });
    }

    /**
     * Request code 32 is the phone login started in onCreate. Only RESULT_OK counts as a login;
     * any other result leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 32 && resultCode == RESULT_OK) {
            onLoginSuccess();
        }
    }


    /**
     * At the task root there is no screen underneath, so MainActivity is started. Otherwise the
     * screens below learn of the login through a local broadcast of loginSuccessAction.
     */
    private void onLoginSuccess() {
        MessageUtils.showShortToast("登录成功");
        if (isTaskRoot()) {
            MainActivity.start(getSelf());
        } else {
            LocalBroadcastManager.getInstance(getSelf()).sendBroadcast(new Intent(LoginSuccessReceiver.loginSuccessAction));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // As after a successful login, MainActivity is started first when this activity is the
        // task root.
        if (isTaskRoot())
            MainActivity.start(getSelf());
        super.onBackPressed();
    }

    /**
     * Overridden so that every close, including those made from callbacks, happens without a
     * transition animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
