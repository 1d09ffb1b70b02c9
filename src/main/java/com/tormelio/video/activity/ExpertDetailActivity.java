/*
 * Shows an expert's profile and video list, with a follow toggle and a compact header bar that
 * appears once the video section's title scrolls up to it. The Doctor from the intent fills the
 * name, avatar, department and hospital at once. loadExpert then fetches the ExpertDetail, swaps
 * in the server's doctor while keeping the intent's user id, and rebinds follow state, counts and
 * videos. A follow click reloads the detail if it is missing, opens login if there is no token,
 * and otherwise flips the follow state on the server, updates both buttons and posts an EventBus
 * event. Tapping a video attaches the current doctor and follow state to it and opens
 * VideoDetailActivity.
 */
package com.tormelio.video.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Doctor;
import com.tormelio.video.entitys.DoctorInformation;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.ExpertDetail;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.util.ScreenUtils;
import com.p.library.util.StatusBarUtils;
import com.p.library.util.TimeUtils;
import com.p.library.widget.ScrollViewM;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.FullyLinearLayoutManager;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.recycler.RecyclerViewM;
import com.p.library.widget.round.RoundTextView;

import org.greenrobot.eventbus.EventBus;

public class ExpertDetailActivity extends AppBaseActivity implements View.OnClickListener {

    private Doctor doctor;
    private ExpertDetail expertDetail;
    private ImageView authorHead, topBackButton;
    private TextView authorName, topNameView, topVideoTitle, videoTitle;
    private TextView authorLevel;
    private TextView hospitalName;
    private TextView attentionNum;
    private TextView likesNum;
    private TextView videoNum;
    private RoundTextView attentionButton;
    private RoundTextView topAttentionButton;
    private RecyclerViewM videoList;
    private LinearLayout topLinear, topOldLinear;
    private VideoAdapter videoAdapter;

    private ScrollViewM scrollView;
    /**
     * Screen coordinates as {x, y}; topLocation is filled once after layout, while videoLocation
     * is overwritten on every scroll event.
     */
    private int[] topLocation = new int[2];
    private int[] videoLocation = new int[2];

    public static void start(Context context, Doctor doctor) {
        Intent starter = new Intent(context, ExpertDetailActivity.class);
        // With CLEAR_TOP, activities above an existing instance in the task are removed;
        // onNewIntent below only logs, so an intent delivered to an existing instance does not
        // change the doctor shown.
        starter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        starter.putExtra("EXTRA_ACTIVITY", doctor);
        context.startActivity(starter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info("onNewIntent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTransparent(getSelf());
        setContentView(R.layout.activity_expert_detail);
        initViews();
        // The extra must hold a Doctor: bindDetail and loadExpert dereference it straight away.
        // initViews runs earlier because bindDetail writes to the views it looks up.
        doctor = (Doctor) getIntent().getSerializableExtra("EXTRA_ACTIVITY");
        // A null detail binds only the intent's doctor fields; counts, follow state and videos
        // wait for loadExpert.
        bindDetail(null);
        videoList.showLoading();
        loadExpert();
    }

    private void bindDetail(ExpertDetail expertDetail) {
        ImageLoader.load(authorHead, doctor.getPortraitUrl());
        authorName.setText(doctor.getName());
        topNameView.setText(doctor.getName());
        authorLevel.setText(doctor.getDepartmentName() + " " + doctor.getGradeName());
        hospitalName.setText(doctor.getHospitalName());
        if (expertDetail != null) {
            updateAttentionButtons(expertDetail.isOrFollow());
            // formatCount's result is joined with "" to get a String for setText.
            attentionNum.setText(EntityConverter.formatCount(expertDetail.getFollowCount()) + "");
            likesNum.setText(EntityConverter.formatCount(expertDetail.getLikesCount()) + "");
            // A null video list leaves the adapter and the count as they were; a null or empty
            // list both set the footer message.
            if (expertDetail.getVideo() != null) {
                videoAdapter.setData(expertDetail.getVideo());
                videoNum.setText(expertDetail.getVideo().size() + "");
            }
            if (expertDetail.getVideo() == null || expertDetail.getVideo().size() == 0) {
                videoList.setFooterMsg("");
            }
        }
    }

    private void updateAttentionButtons(boolean  orFollow) {
        if (orFollow) {
            attentionButton.setText("");
            topAttentionButton.setText("");
        } else {
            attentionButton.setText("");
            topAttentionButton.setText("");
        }
    }

    private void loadExpert() {
        VideoApi.loadExpertDetail(doctor.getUserId())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        addSubscription(disposable);
                    }
                })
                .subscribe(new Consumer<Result<ExpertDetail>>() {
                    @Override
                    public void accept(Result<ExpertDetail> result) {
                        expertDetail = result.getResult();
                        if (expertDetail.getDoctor() != null) {
                            // keep the user id from the intent
                            expertDetail.getDoctor().setUserId(doctor.getUserId());
                            // From here on, follow requests and video taps use the server's doctor
                            // object.
                            doctor = expertDetail.getDoctor();
                        }
                        videoList.hideLoading();
                        bindDetail(expertDetail);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        videoList.setFooterMsg(throwable.getMessage());
                    }
                });
    }

    private void initViews() {
        findViewById(R.id.ed_back).setOnClickListener(this);
        attentionButton = (RoundTextView) findViewById(R.id.expert_detail_attention);
        attentionButton.setOnClickListener(this);
        authorHead = (ImageView) findViewById(R.id.expert_detail_author_head);
        authorName = (TextView) findViewById(R.id.expert_detail_author_name);
        authorLevel = (TextView) findViewById(R.id.expert_detail_author_level);
        hospitalName = (TextView) findViewById(R.id.expert_detail_hospital_name);
        attentionNum = (TextView) findViewById(R.id.expert_detail_attention_num);
        likesNum = (TextView) findViewById(R.id.expert_detail_likes_num);
        videoNum = (TextView) findViewById(R.id.expert_detail_video_num);

        // top linear
        topBackButton = (ImageView) findViewById(R.id.ed_top_back);
        topBackButton.setOnClickListener(this);
        topNameView = (TextView) findViewById(R.id.expert_top_detail_name);
        topAttentionButton = (RoundTextView) findViewById(R.id.expert_top_detail_attention);
        topAttentionButton.setOnClickListener(this);
        topVideoTitle = (TextView) findViewById(R.id.ed_top_video_title);
        // post runs after the first layout pass, so getLocationOnScreen returns the real position;
        // until then topLocation stays {0, 0}.
        topVideoTitle.post(new Runnable() {
            @Override
            public void run() {
                topVideoTitle.getLocationOnScreen(topLocation);
            }
        });
        videoTitle = (TextView) findViewById(R.id.ed_video_title);
        topLinear = (LinearLayout) findViewById(R.id.ed_top_linear);
        // set status bar padding
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // The status bar is made transparent in onCreate, so from KitKat on the bar gets top
            // padding equal to the status bar height and its content sits below the bar.
            topLinear.setPadding(0, ScreenUtils.getStatusBarHeight(getSelf()), 0, 0);
        }
        topOldLinear = (LinearLayout) findViewById(R.id.ed_top_old_linear);
        scrollView = (ScrollViewM) findViewById(R.id.expert_detail_scroll);
        scrollView.setOnScrollListener(new ScrollViewM.OnScrollListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                videoTitle.getLocationOnScreen(videoLocation);
                // The bar shows once the video title's y on screen is at or above the fixed
                // title's y: with topLocation y 80, a title at 120 keeps it hidden and one at 80
                // or less shows it. INVISIBLE keeps its space in the layout.
                if (topLocation[1] >= videoLocation[1]) {
                    topLinear.setVisibility(View.VISIBLE);
                } else {
                    topLinear.setVisibility(View.INVISIBLE);
                }
            }
        });
        videoList = (RecyclerViewM) findViewById(R.id.recycler_view);
        videoList.setLayoutManager(new FullyLinearLayoutManager(getSelf()));
        videoAdapter = new VideoAdapter();
        videoList.setAdapter(videoAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ed_back:
            case R.id.ed_top_back:
                onBackPressed();
                break;
            case R.id.expert_detail_attention:
            case R.id.expert_top_detail_attention:
                // A null detail means the load has not finished or has failed, so a tap retries
                // the load instead of toggling.
                if (expertDetail == null) {
                    loadExpert();
                } else if (UserSession.isTokenEmpty()) {
                    LoginActivity.start(getSelf());
                } else {
                    toggleAttention();
                }
                break;
        }
    }

    private void toggleAttention() {
        // The request asks for the opposite of the current state; the local flag flips only in the
        // success consumer, so after an error it still matches the last known server state.
        VideoApi.setFollow(UserSession.getUserId(), doctor.getUserId(), !expertDetail.isOrFollow())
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
                        // The toast shows the server's errmsg text even on success.
                        MessageUtils.showShortToast(result.getErrmsg());
                        expertDetail.setOrFollow(!expertDetail.isOrFollow());
                        updateAttentionButtons(expertDetail.isOrFollow());
                        // The event carries the doctor's id, the new follow state and this
                        // activity's hashCode.
                        EventBus.getDefault().post(new EvenEn.refreshAttentionExpert(doctor.getUserId(), expertDetail.isOrFollow(), getSelf().hashCode()));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        dismissProgressDialog();
                        MessageUtils.showShortToast(throwable.getMessage());
                    }
                });
    }

    class VideoAdapter extends BaseRecyclerAdapter<VideoEntity> {

        @Override
        protected int getLayoutId() {
            return R.layout.item_expert_video;
        }

        @Override
        protected void convert(BaseViewHolder holder, final VideoEntity videoEntity) {
            holder.setImageUrl(R.id.item_ev_img, videoEntity.getVideoImg());
            holder.setText(R.id.item_ev_num, "" + EntityConverter.formatCount(videoEntity.getPlayerCount()));
            holder.setText(R.id.item_ev_name, videoEntity.getVideoName());
            holder.setText(R.id.item_video_time, TimeUtils.formatDuration(videoEntity.getWhenLong()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Built at tap time, so it reflects any follow change made since the list
                    // loaded; expertDetail is non-null here because videos are bound only after it
                    // loads. The entity itself is changed before it is passed on.
                    DoctorInformation doctorInformation = new DoctorInformation();
                    doctorInformation.setDoctor(doctor);
                    doctorInformation.setOrFollow(expertDetail.isOrFollow());
                    doctorInformation.setLikesCount(videoEntity.getLikeCount());
                    doctorInformation.setPlayrCount(videoEntity.getPlayerCount());
                    videoEntity.setDoctorInformation(doctorInformation);
                    VideoDetailActivity.start(getSelf(), videoEntity, view);
                }
            });
        }
    }
}
