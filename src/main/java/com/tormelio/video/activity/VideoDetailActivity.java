/*
 * Shows a video detail screen that plays a video, shows the doctor who made it, its play and like
 * counts, a follow button and a comment list under pull-to-refresh. start() puts the serialized
 * video and the tapped view's screen position and width into the intent. onCreate reads the video
 * back and either takes over the player returned by f.c() or builds a new source from the video's
 * URLs. It then fills the header and loads the comments. When the video has no DoctorInformation,
 * bindDoctorInfo fetches the detail, replaces video with it and binds again. Commenting, liking
 * and following all need a non-empty session token and open login otherwise.
 */
package com.tormelio.video.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.CommentEntity;
import com.tormelio.video.entitys.Doctor;
import com.tormelio.video.entitys.DoctorInformation;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.VideoDetailEntity;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;
import com.tormelio.video.widght.popup.CommentPopup;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.util.ScreenUtils;
import com.p.library.util.TimeUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.recycler.RecyclerViewM;
import com.p.library.widget.round.RoundTextView;

import org.greenrobot.eventbus.EventBus;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;
import fm.jiecao.jcvideoplayer_lib.e;
import fm.jiecao.jcvideoplayer_lib.f;
import fm.jiecao.jcvideoplayer_lib.h;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * 视频详情
 */
public class VideoDetailActivity extends AppBaseActivity implements View.OnClickListener {
    /**
     * Created on the first comment tap by a logged-in user, then reused; submitComment dismisses
     * it after a successful post.
     */
    private CommentPopup commentDialog;
    private RecyclerViewM recyclerView;
    private CommentAdapter commentAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The video on screen; loadVideoDetail replaces it, so the click handlers and refresh always
     * read the latest fetched entity.
     */
    private VideoEntity video;
    private JCVideoPlayerStandard videoPlayer;
    private SensorManager sensorManager;
    /**
     * Created in onCreate, registered for the accelerometer in onResume and unregistered in
     * onPause.
     */
    private e.a_2 sensorListener;
    private TextView playCountView, likesView, authorName, hospitalName, titleView, authorLevel;
    private RoundTextView attentionButton;
    private ImageView authorHead;

    /**
     * overridePendingTransition(0, 0) right after startActivity turns off the default opening
     * animation; onBackPressed does the same on exit.
     */
    public static void start(Activity activity, VideoEntity item, View imageView) {
        Intent intent = new Intent(activity, VideoDetailActivity.class);
        Bundle bundle = buildLocationBundle(imageView);
        bundle.putSerializable("EXTRA_ACTIVITY", item);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * getLocationOnScreen fills a two-element [x, y] array; e.g. a view at x=40, y=300 and 320 px
     * wide gives SCREEN_LOCATION [40, 300] and VIEW_WIDTH 320.
     */
    private static Bundle buildLocationBundle(View imageView) {
        Bundle bundle = new Bundle();
        int[] screenLocation = new int[2];
        imageView.getLocationOnScreen(screenLocation);
        bundle.putSerializable("SCREEN_LOCATION", screenLocation);
        bundle.putInt("VIEW_WIDTH", imageView.getWidth());
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // e.a stays true while this screen is alive and is set false again in onBackPressed and
        // onDestroy.
        e.a = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_detail);
        // initViews must run before the branches below, which use videoPlayer, refreshLayout and
        // the header views it looks up.
        initViews();

        video = (VideoEntity) getIntent().getSerializableExtra("EXTRA_ACTIVITY");
        if (f.c() != null) {
            // 接管当前正在使用的播放器
            e jcVideoPlayer = f.c();
            h dataSource = jcVideoPlayer.O;
            // The existing player's O and m are handed to this screen's player before f.c receives
            // the new player.
            videoPlayer.a(dataSource, 0, jcVideoPlayer.m);
            videoPlayer.n();
            f.c(videoPlayer);
            videoPlayer.ab.setVisibility(View.GONE);
            videoPlayer.T();
            // Only here is the click on o conditional: it is skipped when h equals 2, while the
            // new-source branch always clicks.
            if (videoPlayer.h != 2) {
                videoPlayer.o.performClick();
            }
        } else {
            // The source takes the net id followed by the Ld, Sd and Hd URLs in that order.
            h dataSource = new h(video.getNetId(), video.getLdvoideUrl(), video.getSdvoideUrl(), video.getHdvoideUrl());
            videoPlayer.a(dataSource, 0, video.getVideoName());
            // Only a positive getTimeNow is copied into n, narrowed to int; e.g. 95000 stays
            // 95000, while 0 leaves n as it was.
            if (video.getTimeNow() > 0) {
                videoPlayer.n = (int) video.getTimeNow();
            }
            videoPlayer.o.performClick();
        }

        videoPlayer.setVideoLength(TimeUtils.formatDuration(video.getWhenLong()));
        // The cover is centre-cropped into ab with a cross-fade.
        Glide.with(this).load(video.getVideoImg()).centerCrop().crossFade().into(videoPlayer.ab);
        videoPlayer.setVisibility(View.VISIBLE);
        // initViews hid the refresh layout; it becomes visible only once the player has been set
        // up.
        refreshLayout.setVisibility(View.VISIBLE);

        bindDoctorInfo(video.getDoctorInformation());

        recyclerView.showLoading();
        loadComments(1);

        // Only the manager is fetched here; the listener is registered in onResume, so it is
        // active only while the screen is in the foreground.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new e.a_2();
    }

    /**
     * Doctor fields are filled only when the doctor is present, but counts, title and follow state
     * are filled whenever information is non-null; e.g. department "Cardiology" and grade "Chief"
     * show as "Cardiology Chief". A null information triggers a fetch instead.
     */
    private void bindDoctorInfo(DoctorInformation information) {
        if (information != null) {
            Doctor doctor = information.getDoctor();
            if (doctor != null) {
                ImageLoader.load(authorHead, doctor.getPortraitUrl());
                authorName.setText(doctor.getName());
                authorLevel.setText(doctor.getDepartmentName() + " " + doctor.getGradeName());
                hospitalName.setText(doctor.getHospitalName());
            }

            // Counts go through EntityConverter.formatCount; the play count gets the "次播放" suffix
            // and the like count does not.
            playCountView.setText(EntityConverter.formatCount(video.getPlayerCount()) + "次播放");
            likesView.setText(EntityConverter.formatCount(video.getLikeCount()));

            titleView.setText(video.getVideoName());

            updateFollowState(information.isOrFollow());
        } else {
            loadVideoDetail();
        }
    }

    /**
     * onNext converts the detail to a VideoEntity, stores it in video and binds its doctor
     * information; on error only a toast with the message is shown.
     */
    private void loadVideoDetail() {
        VideoApi.getVideoDetail(video.getNetId())
                .subscribe(new Observer<Result<VideoDetailEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addSubscription(d);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Result<VideoDetailEntity> result) {
                        VideoEntity videoEntity = EntityConverter.toVideoEntityFromDetail(result.getResult());
                        // Replacing video matters because onClick, toggleFollow and the refresh
                        // listener all check video.getDoctorInformation().
                        video = videoEntity;
                        bindDoctorInfo(videoEntity.getDoctorInformation());
                    }

                    @Override
                    public void onError(Throwable e) {
                        onComplete();
                        MessageUtils.showShortToast(e.getMessage());
                    }
                });
    }

    /**
     * The adapter's data is replaced by the whole result list; an empty list shows the "暂无评论"
     * footer, otherwise the loading state is hidden, and the spinner is stopped on success and
     * failure alike.
     */
    private void loadComments(int page) {
        VideoApi.loadComments(video.getNetId())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        addSubscription(disposable);
                    }
                })
                .subscribe(new Consumer<Result<List<CommentEntity>>>() {
                    @Override
                    public void accept(Result<List<CommentEntity>> result) {
                        commentAdapter.setData(result.getResult());
                        if (commentAdapter.getItemCount() == 0) {
                            recyclerView.setFooterMsg("暂无评论");
                        } else {
                            recyclerView.hideLoading();
                        }
                        refreshLayout.setRefreshing(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the error message takes the footer's place.
                        recyclerView.setFooterMsg(throwable.getMessage());
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setVisibility(View.INVISIBLE);
        videoPlayer = (JCVideoPlayerStandard) findViewById(R.id.video_detail_player);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoPlayer.getLayoutParams();
        // The player is kept at a 2:1 ratio; a 1080 px wide screen gives a 540 px tall player.
        params.height = ScreenUtils.getScreenWidth(getSelf()) / 2;
        videoPlayer.setLayoutParams(params);

        findViewById(R.id.back_press).setOnClickListener(this);
        findViewById(R.id.video_detail_comment).setOnClickListener(this);

        recyclerView = (RecyclerViewM) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getSelf()));
        commentAdapter = new CommentAdapter();
        recyclerView.setAdapter(commentAdapter);
        // A pull reloads the first comment page and, only while doctor information is still
        // missing, the detail as well.
        ImageLoader.setRefreshListener(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments(1);
                if (video.getDoctorInformation() == null) {
                    loadVideoDetail();
                }
            }
        });

        // Inflating with attachToRoot false gives the header the list's layout params while
        // leaving the adding to addHeaderView.
        View headerView = LayoutInflater.from(getSelf()).inflate(R.layout.head_video_detail, recyclerView, false);
        recyclerView.addHeaderView(headerView);

        playCountView = (TextView) headerView.findViewById(R.id.item_video_play_num);
        likesView = (TextView) headerView.findViewById(R.id.item_video_likes_num);
        likesView.setOnClickListener(this);
        attentionButton = (RoundTextView) headerView.findViewById(R.id.item_video_attention);
        attentionButton.setOnClickListener(this);
        authorHead = (ImageView) headerView.findViewById(R.id.item_video_author_head);
        authorName = (TextView) headerView.findViewById(R.id.item_video_author_name);
        headerView.findViewById(R.id.head_video_bottom).setOnClickListener(this);
        authorLevel = (TextView) headerView.findViewById(R.id.item_video_author_level);
        hospitalName = (TextView) headerView.findViewById(R.id.item_video_hospital_name);
        titleView = (TextView) headerView.findViewById(R.id.video_detail_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_press:
                onBackPressed();
                break;
            case R.id.video_detail_comment:
                // Not logged in means the login screen opens instead of the popup.
                if (UserSession.isTokenEmpty()) {
                    LoginActivity.start(getSelf());
                } else {
                    // The popup is built once; its submit callback sends the typed text to
                    // submitComment.
                    if (commentDialog == null) {
                        commentDialog = new CommentPopup(getSelf(), new CommentPopup.OnCommentSubmitListener() {
                            @Override
                            public void onSubmit(String content) {
                                submitComment(content);
                            }
                        });
                    }
                    commentDialog.show(attentionButton);
                }
                break;
            case R.id.item_video_likes_num:
                if (UserSession.isTokenEmpty()) {
                    LoginActivity.start(getSelf());
                } else {
                    likeVideo(video);
                }
                break;
            case R.id.head_video_bottom:
                // Ignored until doctor information with its doctor has loaded.
                if (video.getDoctorInformation() != null && video.getDoctorInformation().getDoctor() != null) {
                    ExpertDetailActivity.start(getSelf(), video.getDoctorInformation().getDoctor());
                }
                break;
            case R.id.item_video_attention:
                if (UserSession.isTokenEmpty()) {
                    LoginActivity.start(getSelf());
                } else {
                    // toggleFollow handles missing information by fetching the detail.
                    toggleFollow(video.getDoctorInformation());
                }
                break;
        }
    }

    /**
     * The label changes only after the server replies: it shows the value returned by
     * addLikeCount1 on the same entity, so a failed request leaves the displayed count unchanged.
     */
    private void likeVideo(final VideoEntity videoEntity) {
        VideoApi.likeVideo(UserSession.getUserId(), videoEntity.getNetId())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        addSubscription(disposable);
                        // The progress dialog shown at subscription is dismissed in both the
                        // success and the error callback.
                        showProgressDialogDelayed();
                    }
                })
                .subscribe(new Consumer<Result>() {
                    @Override
                    public void accept(Result result) {
                        MessageUtils.showShortToast(result.getErrmsg());
                        dismissProgressDialog();
                        likesView.setText(videoEntity.addLikeCount1() + "");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        MessageUtils.showShortToast(throwable.getMessage());
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * With no doctor information or doctor yet, a tap only loads the detail and the user has to
     * tap again. Otherwise it asks for the opposite of the current state and flips the local flag
     * only after the server replies.
     */
    private void toggleFollow(final DoctorInformation information) {
        if (information == null || information.getDoctor() == null) {
            loadVideoDetail();
        } else {
            // The request carries the negation of the current flag; the local flag changes only in
            // the success callback.
            VideoApi.setFollow(UserSession.getUserId(), information.getDoctor().getUserId(), !information.isOrFollow())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) {
                            addSubscription(disposable);
                            showProgressDialogDelayed();
                        }
                    })
                    .subscribe(new Consumer<Result>() {
                        @Override
                        public void accept(Result result) {
                            dismissProgressDialog();
                            MessageUtils.showShortToast(result.getErrmsg());
                            information.setOrFollow(!information.isOrFollow());
                            updateFollowState(information.isOrFollow());
                            // The event carries the doctor's user id, the new follow state and
                            // this activity's hashCode.
                            EventBus.getDefault().post(new EvenEn.refreshAttentionExpert(information.getDoctor().getUserId(),
                                    information.isOrFollow(), getSelf().hashCode()));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            dismissProgressDialog();
                            MessageUtils.showShortToast(throwable.getMessage());
                        }
                    });
        }
    }

    /**
     * Followed shows "已关注" in text_color, otherwise "+关注" in orange; stroke and text always get
     * the same colour.
     */
    private void updateFollowState(boolean follow) {
        if (follow) {
            attentionButton.setText("已关注");
            int color = ContextCompat.getColor(getSelf(), R.color.text_color);
            attentionButton.getDelegate().setStrokeColor(color);
            attentionButton.setTextColor(color);
        } else {
            attentionButton.setText("+关注");
            int color = ContextCompat.getColor(getSelf(), R.color.orange_ff921d);
            attentionButton.getDelegate().setStrokeColor(color);
            attentionButton.setTextColor(color);
        }
    }

    /**
     * Only when e.r() returns false does the screen clear e.a and finish without an animation;
     * otherwise the press does nothing else here.
     */
    @Override
    public void onBackPressed() {
        if (!e.r()) {
            e.a = false;
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // e.w() and clearing e.a happen before super.onDestroy.
        e.w();
        e.a = false;
        super.onDestroy();
    }

    /**
     * commentDialog is non-null here because this is reached only through the popup's submit
     * listener. Success shows the server message, reloads comments from page 1 and clears the
     * popup; onError reuses onComplete to close the progress dialog.
     */
    private void submitComment(String str) {
        VideoApi.addComment(video.getNetId(), UserSession.getUserId(), str)
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addSubscription(d);
                        showProgressDialogDelayed();
                    }

                    @Override
                    public void onComplete() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(Result result) {
                        MessageUtils.showShortToast(result.getErrmsg());
                        loadComments(1);
                        commentDialog.clearAndDismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        MessageUtils.showShortToast(e.getMessage());
                        onComplete();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // videoPlayer.c() runs on every pause, and the sensor listener is removed so it stays
        // registered only while the screen is resumed.
        videoPlayer.c();
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // b() is called on resume only when h equals 5.
        if (videoPlayer.h == 5) {
            videoPlayer.b();
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registration happens on each resume and is balanced by the unregister in onPause.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Binds each comment's avatar, name, time and text into item_comment.
     */
    class CommentAdapter extends BaseRecyclerAdapter<CommentEntity> {
        @Override
        protected int getLayoutId() {
            return R.layout.item_comment;
        }

        @Override
        protected void convert(BaseViewHolder holder, CommentEntity item) {
            holder.setImageUrl(R.id.item_comment_head, item.getHeadImg());
            holder.setText(R.id.item_comment_name, item.getName());
            holder.setText(R.id.item_comment_time, item.getTime());
            holder.setText(R.id.item_comment_content, item.getContent());
        }
    }

}
