/*
 * Shows the "me" tab: avatar, nickname, login button and an unread-message badge, plus entries to
 * other screens. showUserInfo picks the logged-out or logged-in look from the session token; the
 * logged-in look also starts loadMessageCount, which sums unread counts into the badge.
 * Pull-to-refresh fetches the user from the server, stores it in UserSession and redisplays it
 * from there. Without a token, most taps go to login; profile edits return through request code
 * 201. Network calls register their disposables with the base class through addSubscription.
 */
package com.tormelio.video.fragment;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.activity.ChangeUserInfoActivity;
import com.tormelio.video.activity.FeedbackActivity;
import com.tormelio.video.activity.LeaveMessageActivity;
import com.tormelio.video.activity.LoginActivity;
import com.tormelio.video.activity.SettingActivity;
import com.tormelio.video.activity.WatchRecordActivity;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.UserInfo;
import com.tormelio.video.entitys.UserInfoResult;
import com.tormelio.video.entitys.VideoLeaveEntity;
import com.tormelio.video.util.UserSession;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;
import com.p.library.util.ImageLoader;
import com.p.library.en.Result;
import com.p.library.widget.RedCircleView;
import com.p.library.widget.round.RoundTextView;

import java.util.List;

/**
 * A single click listener serves every tappable view wired in initView and dispatches on view id.
 */
public class MeFragment extends AppBaseFragment implements View.OnClickListener {

    private LinearLayout messageLayout;
    private RedCircleView messageNum;
    private SwipeRefreshLayout refreshLayout;
    private ImageView headImage;
    private TextView nickNameText;
    private RoundTextView loginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab_me, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the views found in initView exist.
        showUserInfo(UserSession.getInstance().getUserInfo());
    }

    /**
     *  显示用户信息
     */
    public void showUserInfo(UserInfo userInfo) {
        // The token check comes first: with an empty token the logged-out look is shown even when
        // userInfo is non-null. With a token but a null userInfo, the views keep their previous
        // state.
        if (UserSession.isTokenEmpty()) {
            headImage.setImageResource(R.mipmap.ic_wdl_xgrzx);
            nickNameText.setVisibility(View.GONE);
            messageNum.setNumber(0);
            loginButton.setVisibility(View.VISIBLE);
        } else if (userInfo != null) {
            loginButton.setVisibility(View.GONE);
            headImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ImageLoader.load(headImage, userInfo.getPortraitUrl());
            nickNameText.setVisibility(View.VISIBLE);
            nickNameText.setText(userInfo.getNickname());
            // The badge is reset before the count request, so a failed request leaves 0 rather
            // than a stale number.
            messageNum.setNumber(0);
            loadMessageCount();
        }
    }

    private void loadMessageCount() {
        VideoApi.loadMessages(0L)
                .subscribe(new Observer<Result<List<VideoLeaveEntity>>>() {
                    @Override
                    public void onNext(Result<List<VideoLeaveEntity>> listResult) {
                        // A null result leaves the badge at the 0 set by showUserInfo. Entries
                        // with getOnRead values 1, 0 and 2 give a badge of 3.
                        if (listResult.getResult() != null) {
                            int unReadCount = 0;
                            for (VideoLeaveEntity entity : listResult.getResult()) {
                                unReadCount = unReadCount + entity.getOnRead();
                            }
                            messageNum.setNumber(unReadCount);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addSubscription(disposable);
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 刷新用户信息
     */
    private void refreshUserInfo(UserInfo userInfo) {
        // Without a stored user there is nothing to fetch, so only the spinner is stopped.
        if (userInfo == null) {
            refreshLayout.setRefreshing(false);
        } else {
            VideoApi.getUserInfo(userInfo.getId())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) {
                            addSubscription(disposable);
                        }
                    })
                    .subscribe(new Consumer<Result<UserInfoResult>>() {
                        @Override
                        public void accept(Result<UserInfoResult> result) {
                            // The fetched user is stored first and then read back from the
                            // session. Through showUserInfo this also reloads the message count.
                            UserSession.getInstance().setUserInfo(result.getResult().getUserinfo());
                            showUserInfo(UserSession.getInstance().getUserInfo());
                            refreshLayout.setRefreshing(false);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // On failure the error text is toasted and the session is left
                            // unchanged.
                            MessageUtils.showShortToast(throwable.getMessage());
                            refreshLayout.setRefreshing(false);
                        }
                    });
        }
    }


    private void initView(View v) {
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.me_swipe_refresh);
        ImageLoader.setRefreshListener(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Uses whatever UserInfo the session holds at the moment of the pull.
                refreshUserInfo(UserSession.getInstance().getUserInfo());
            }
        });
        messageNum = (RedCircleView) v.findViewById(R.id.me_message_num);

        messageLayout = (LinearLayout) v.findViewById(R.id.me_message_linear);
        messageLayout.setOnClickListener(this);
        v.findViewById(R.id.me_watch_record).setOnClickListener(this);
        v.findViewById(R.id.me_setting).setOnClickListener(this);
        v.findViewById(R.id.me_contact_us).setOnClickListener(this);
        v.findViewById(R.id.me_feedback).setOnClickListener(this);

        headImage = (ImageView) v.findViewById(R.id.me_head_n);
        headImage.setOnClickListener(this);

        nickNameText = (TextView) v.findViewById(R.id.me_nickName_n);
        nickNameText.setOnClickListener(this);

        loginButton = (RoundTextView) v.findViewById(R.id.me_login);
        loginButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        // Contact-us and feedback work without login; every other id, including the login button,
        // opens LoginActivity when the token is empty.
        if (UserSession.isTokenEmpty() && view.getId() != R.id.me_contact_us && view.getId() != R.id.me_feedback) {
            LoginActivity.start(getContext());
        } else {
            switch (view.getId()) {
                case R.id.me_message_linear: {
                    // The badge is cleared locally when the message screen opens, without waiting
                    // for any server update.
                    messageNum.setNumber(0);
                    LeaveMessageActivity.start(getActivity());
                }
                break;
                case R.id.me_watch_record: {
                    // 播放记录
                    WatchRecordActivity.start(getActivity());
                }
                break;
                case R.id.me_setting: {
                    // 设置
                    SettingActivity.start(getContext());
                }
                break;
                case R.id.me_contact_us: {
                    // 联系我们
                    contactUs();
                }
                break;
                case R.id.me_feedback: {
                    FeedbackActivity.start(getContext());
                }
                break;
                case R.id.me_head_n: {
                    // 修改头像
                    ChangeUserInfoActivity.startForResult(getSelf(), 201);
                }
                break;
                case R.id.me_nickName_n: {
                    // 修改昵称
                    ChangeUserInfoActivity.startForResult(getSelf(), 201);
                }
                break;
                case R.id.me_login: {
                    LoginActivity.start(getContext());
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 201: {
                if (resultCode == Activity.RESULT_OK) {
                    // The refreshed user is read from the session; the returned Intent data is not
                    // used.
                    showUserInfo(UserSession.getInstance().getUserInfo());
                }
            }
            break;
        }
    }

    /**
     * 联系我们
     */
    private void contactUs() {
        // The dialog is dismissed in both callbacks before the result is shown or the error is
        // toasted.
        VideoApi.getConfigMessage()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        addSubscription(disposable);
                        showProgressDialogDelayed();
                    }
                })
                .subscribe(new Consumer<Result<String>>() {
                    @Override
                    public void accept(Result<String> result) {
                        dismissProgressDialog();
                        StatusBarUtils.show(getContext(), result.getResult());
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
