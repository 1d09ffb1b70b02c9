/*
 * Renders the video feed. Each row holds an inline player sized to half the screen width, the
 * title, play, like and comment counts, and the doctor's name, grade, hospital, portrait and
 * follow button. Taps go to helpers: the bottom bar and comment count to playVideo, the doctor's
 * name and portrait to openDoctorPage, likes to likeVideo, and follow to VideoApi.setFollow. A
 * follow change is applied to its own row first, then through updateDoctorFollow to every other
 * row by the same doctor, then posted on EventBus. setData and addData write the Wi‑Fi result into
 * h.a before the list changes.
 */
package com.tormelio.video.adapter;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.activity.ExpertDetailActivity;
import com.tormelio.video.activity.LoginActivity;
import com.tormelio.video.activity.VideoDetailActivity;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Doctor;
import com.tormelio.video.entitys.DoctorInformation;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.fragment.AppBaseFragment;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.util.NetworkUtils;
import com.p.library.util.ScreenUtils;
import com.p.library.util.TimeUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.BaseViewHolder;
import com.p.library.widget.round.RoundTextView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;
import fm.jiecao.jcvideoplayer_lib.h;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class VideoAdapter extends BaseRecyclerAdapter<VideoEntity> {

    /**
     * The host fragment gives context for sizes and colors, the container that request disposables
     * are added to, and the progress dialog.
     */
    private AppBaseFragment fragment;

    public VideoAdapter(AppBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_layout_video;
    }

    @Override
    protected void convert(final BaseViewHolder helper, final VideoEntity entity) {

        final JCVideoPlayerStandard videoPlayerStandard = (JCVideoPlayerStandard) helper.getView(R.id.item_video);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) videoPlayerStandard.getLayoutParams();
        // The height is half the screen width whatever the video's shape, e.g. a 1080 px wide
        // screen gives a 540 px player. The FIT_XY setting below stretches the image loaded into
        // ab to fill that box.
        linearParams.height = ScreenUtils.getScreenWidth(fragment.getContext()) / 2;
        videoPlayerStandard.setLayoutParams(linearParams);
        h dataSource = new h(entity.getNetId(), entity.getLdvoideUrl(), entity.getSdvoideUrl(), entity.getHdvoideUrl());
        videoPlayerStandard.a(dataSource, 1, entity.getVideoName());
        videoPlayerStandard.ab.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageLoader.load(videoPlayerStandard.ab, entity.getVideoImg());
        helper.setText(R.id.item_video_author_name, entity.getVideoName());
        helper.getView(R.id.item_video_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(videoPlayerStandard, entity);
            }
        });

        videoPlayerStandard.setVideoLength(TimeUtils.formatDuration(entity.getWhenLong()));
        // Only a positive saved timeNow is copied, cast to int, into the player's n. Zero or less
        // leaves n untouched.
        if (entity.getTimeNow() > 0) {
            videoPlayerStandard.n = (int) entity.getTimeNow();
        }


        // DoctorInformation and its Doctor are used below with no null checks, so every entity
        // must carry both.
        final DoctorInformation data = entity.getDoctorInformation();
        helper.setText(R.id.item_video_play_num, EntityConverter.formatCount(entity.getPlayerCount()));
        final TextView likeView = (TextView) helper.getView(R.id.item_video_likes_num);
        likeView.setText(EntityConverter.formatCount(entity.getLikeCount()));
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no token the tap opens login and nothing is liked.
                if (UserSession.isTokenEmpty()) {
                    LoginActivity.start(v.getContext());
                } else {
                    likeVideo(entity, likeView);
                }
            }
        });
        // The count is turned into text by appending an empty string. A tap opens the detail
        // screen, the same as the bottom bar.
        helper.setText(R.id.item_video_comment_num, entity.getCommentCount() + "").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(videoPlayerStandard, entity);
            }
        });

        final Doctor doctor = data.getDoctor();
        helper.setText(R.id.item_video_author_name, doctor.getName()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDoctorPage(doctor);
            }
        });
        helper.setText(R.id.item_video_author_level, doctor.getDepartmentName() + " " + doctor.getGradeName());
        helper.setText(R.id.item_video_hospital_name, doctor.getHospitalName());
        helper.setImageUrl(R.id.item_video_author_head, doctor.getPortraitUrl()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDoctorPage(doctor);
            }
        });

        final RoundTextView attention = (RoundTextView) helper.getView(R.id.item_video_attention);
        attention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserSession.isTokenEmpty()) {
                    LoginActivity.start(v.getContext());
                } else {
                    // Asks for the opposite of the current flag. The local flag flips only after
                    // the server replies.
                    VideoApi.setFollow(UserSession.getUserId(), doctor.getUserId(), !data.isOrFollow())
                            .doOnSubscribe(new Consumer<Disposable>() {
                                @Override
                                public void accept(Disposable disposable) throws Exception {
                                    fragment.getCompositeSubscription().add(disposable);
                                    fragment.showProgressDialogDelayed();
                                }
                            })
                            .subscribe(new Consumer<Result>() {
                                @Override
                                public void accept(Result result) throws Exception {
                                    fragment.dismissProgressDialog();
                                    MessageUtils.showShortToast(result.getErrmsg());
                                    // followData is computed once and used for the button, the
                                    // other rows and the event, so all three agree.
                                    boolean followData = !data.isOrFollow();
                                    data.setOrFollow(followData);
                                    updateFollowButton(data, attention);
                                    // Passes this row's data index, its adapter position minus
                                    // header rows, so updateDoctorFollow skips the row whose
                                    // button was just redrawn. needNotify true makes it redraw the
                                    // other rows by this doctor.
                                    updateDoctorFollow(helper.getPosition() - getHeaderCount(), entity.getDoctorId(), followData, true);
                                    // The fragment's hashCode identifies which screen posted the
                                    // event.
                                    EventBus.getDefault().post(new EvenEn.refreshAttentionExpert(entity.getDoctorId(), followData, fragment.hashCode()));
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    fragment.dismissProgressDialog();
                                    MessageUtils.showShortToast(throwable.getMessage());
                                }
                            });
                }
            }
        });

        // Runs on every bind, so a recycled row shows the follow state of this video's doctor.
        updateFollowButton(data, attention);

    }

    /**
     * Sets followState on every item whose doctorId matches, except the one at index position.
     * With a real position and needNotify, each changed row is redrawn on its own. With position
     * -1 nothing is skipped, and one notifyDataSetChanged runs only if an item matched. needNotify
     * false only changes the data. Example: doctor 7 in rows 0, 2 and 5 with position 2 updates
     * and redraws rows 0 and 5.
     */
    public void updateDoctorFollow(int position, long doctorId, boolean followState, boolean needNotify) {
        boolean needRefresh = false;
        for (int i = 0; i < getItemCount(); i++) {
            VideoEntity entity = getItem(i);
            if (i != position && entity.getDoctorId() == doctorId) {
                needRefresh = true;
                entity.getDoctorInformation().setOrFollow(followState);
                if (position != -1 && needNotify) {
                    notifyItemChanged(i);
                }
            }
        }
        if (position == -1) {
            if (needRefresh && needNotify) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The like count rises locally only after a reply, and the view then shows addLikeCount1's
     * return value as plain text, not in the formatCount form used at bind. Both branches dismiss
     * the dialog.
     */
    private void likeVideo(final VideoEntity entity, final TextView likeView) {
        VideoApi.likeVideo(UserSession.getUserId(), entity.getNetId())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        fragment.getCompositeSubscription().add(disposable);
                        fragment.showProgressDialogDelayed();
                    }
                })
                .subscribe(new Consumer<Result>() {
                    @Override
                    public void accept(Result result) throws Exception {
                        MessageUtils.showShortToast(result.getErrmsg());
                        fragment.dismissProgressDialog();
                        likeView.setText(entity.addLikeCount1() + "");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        MessageUtils.showShortToast(throwable.getMessage());
                        fragment.dismissProgressDialog();
                    }
                });
    }

    private void openDoctorPage(Doctor doctor) {
        fm.jiecao.jcvideoplayer_lib.f.e();
        ExpertDetailActivity.start(fragment.getContext(), doctor);
    }

    /**
     * The state h is read before v() is called. The player goes to f.b only when v() is true and h
     * is 1, 2 or 5, and the detail screen opens in every case with this player view.
     */
    private void playVideo(JCVideoPlayerStandard standard, VideoEntity entity) {
        int currentState = standard.h;
        if (standard.v()) {
            if (currentState == 2
                    || currentState == 5
                    || currentState == 1) {
                fm.jiecao.jcvideoplayer_lib.f.b(standard);
            }
        }
        VideoDetailActivity.start(fragment.getActivity(), entity, standard);
    }


    /**
     * Colors are taken from the fragment's context, so the fragment must be attached both when a
     * row binds and when a follow reply arrives.
     */
    private void updateFollowButton(DoctorInformation doctor, RoundTextView attention) {
        if (doctor.isOrFollow()) {
            attention.setText("已关注");
            int color = ContextCompat.getColor(fragment.getContext(), R.color.text_color);
            attention.getDelegate().setStrokeColor(color);
            attention.setTextColor(color);
        } else {
            attention.setText("+关注");
            int color = ContextCompat.getColor(fragment.getContext(), R.color.orange_ff921d);
            attention.getDelegate().setStrokeColor(color);
            attention.setTextColor(color);
        }
    }


    @Override
    public void setData(List<VideoEntity> data) {
        // The Wi‑Fi result is written before the base class takes the new list. addData below does
        // the same.
        h.a = NetworkUtils.isWifi(fragment.getContext());
        super.setData(data);
    }

    @Override
    public void addData(List<VideoEntity> data) {
        h.a = NetworkUtils.isWifi(fragment.getContext());
        super.addData(data);
    }
}
