/*
 * Plays a live stream full screen in an AliPlayer whose height is half the screen width, with the
 * stream's remark shown below it. If it is started with a Live and an h extra, it plays them at
 * once. Otherwise loadLive asks VideoApi whether a live is open and then fetches it. An EventBus
 * subscription, registered in onCreate and removed in onDestroy, lets a RefreshLiveStatus event
 * either reload the stream or close the screen.
 */
package com.tormelio.video.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.Live;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.util.ScreenUtils;

import fm.jiecao.jcvideoplayer_lib.e;
import fm.jiecao.jcvideoplayer_lib.h;
import fm.jiecao.jcvideoplayer_lib.player.AliPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveActivity extends AppBaseActivity {
    /**
     * Puts the Live and the h under the two extra keys that onCreate reads back with
     * getSerializableExtra. The transition animation is turned off.
     */
    public static void startWithLive(Activity context, Live live, h dataSource) {
        Intent intent = new Intent(context, LiveActivity.class);
        intent.putExtra("EXTRA_ACTIVITY", live);
        intent.putExtra("EXTRA_ACTIVITY1", dataSource);
        context.startActivity(intent);
        context.overridePendingTransition(0, 0);
    }

    /**
     * Starts without extras, so onCreate takes the loadLive path. CLEAR_TOP clears any activities
     * above an existing instance in the task.
     */
    public static void startClearTop(Context context) {
        Intent intent = new Intent(context, LiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private AliPlayer player;
    private TextView introView;
    private Live live;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_live);
        initViews();
        EventBus.getDefault().register(this);
        // The Live extra decides the path: if it is present, the given h is played directly;
        // otherwise loadLive fetches a live.
        live = (Live) getIntent().getSerializableExtra("EXTRA_ACTIVITY");
        player.i_3 = false;
        if (live != null) {
            h dataSource = (h) getIntent().getSerializableExtra("EXTRA_ACTIVITY1");
            playStream(dataSource);
        } else {
            loadLive();
        }
    }

    /**
     * Needs live to be set, because the title, the cover image and the remark all come from it.
     */
    private void playStream(h dataSource) {
        player.a(dataSource, live.getLiveName(), 11);
        player.e();
        player.d_3.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageLoader.load(player.d_3, live.getLiveImgUrl());
        introView.setText(live.getRemark());
    }

    private void initViews() {
        player = (AliPlayer) findViewById(R.id.live_video_player);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.getLayoutParams();
        // The height is half the screen width; for example, a screen 1080 px wide gives 540 px.
        params.height = ScreenUtils.getScreenWidth(getSelf()) / 2;
        player.setLayoutParams(params);
        introView = (TextView) findViewById(R.id.live_introduction);
        findViewById(R.id.back_press).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is handled only when e.r() returns false; otherwise this press does nothing. At the
        // task root MainActivity is started first, so the user lands on the main screen instead of
        // leaving the app.
        if (!e.r()) {
            e.w();
            if (isTaskRoot()) {
                MainActivity.start(getSelf());
            }
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. It clears the push notification by status.notifyId, then reloads
     * when the live is open, or shows a toast and finishes when it has ended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventRefreshLive(EvenEn.RefreshLiveStatus status) {
        JPushInterface.clearNotificationById(getSelf(), status.notifyId);
        if (status.isLiveOpen) {
            loadLive();
        } else {
            MessageUtils.showLongToast("该直播已结束");
            e.w();
            finish();
        }
    }

    private void loadLive() {
        Logger.info("getLive");
        // flatMap chains isLiveOpen into getLive. A closed live finishes the activity and returns
        // an empty Observable, so onNext never runs for it.
        VideoApi.isLiveOpen().flatMap(new Function<Result<Boolean>, ObservableSource<Result<Live>>>() {
            @Override
            public ObservableSource<Result<Live>> apply(Result<Boolean> booleanResult) {
                if (booleanResult.getResult()) {
                    return VideoApi.getLive();
                } else {
                    MessageUtils.showShortToast("该直播已结束");
                    e.w();
                    finish();
                    return Observable.empty();
                }
            }
        }).subscribe(new Observer<Result<Live>>() {
            @Override
            public void onSubscribe(Disposable d) {
                addSubscription(d);
            }

            @Override
            public void onNext(Result<Live> result) {
                live = result.getResult();
                // A null result is replaced with a Live holding two fixed stream URLs, so playback
                // still has a source.
                if (live == null) {
                    live = new Live();
                    live.setHdrtmpUrl("rtmp://live.hkstv.hk.lxdns.com/live/hks");
                    live.setSdrtmpUrl("http://zv.3gv.ifeng.com/live/zhongwen800k.m3u8");
                }
                if (live != null) {
                    h dataSource;
                    // A running live plays its two stream URLs with the first slot empty.
                    // Otherwise the pre-live URLs are used.
                    if (live.hasLive()) {
                        dataSource = new h(live.getId(), "", live.getSdrtmpUrl(), live.getHdrtmpUrl());
                    } else {
                        dataSource = new h(live.getId(), live.getLdbeforeliveUrl(), live.getSdbeforeliveUrl(), live.getHdbeforeliveUrl());
                    }
                    playStream(dataSource);
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure only a toast is shown, and the activity stays open.
                MessageUtils.showShortToast(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

}
