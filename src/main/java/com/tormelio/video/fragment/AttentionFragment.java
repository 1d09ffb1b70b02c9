/*
 * Shows the experts the user follows in a pull-to-refresh list, or a login prompt when there is no
 * session. The fragment is registered with EventBus from onCreate to onDestroy, while its views
 * exist only from onCreateView to onDestroyView, so reloadData returns early when recyclerView is
 * null. reloadData chooses between prompt and list from UserSession; for the list it starts the
 * spinner and calls loadExperts. The Observer in loadExperts fills the adapter and stops the
 * spinner through onComplete, and onError calls onComplete as well.
 */
package com.tormelio.video.fragment;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.activity.AppBaseActivity;
import com.tormelio.video.activity.ExpertDetailActivity;
import com.tormelio.video.activity.LoginActivity;
import com.tormelio.video.adapter.ExpertAdapter;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.Expert;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.MessageUtils;
import com.p.library.util.ScreenUtils;
import com.p.library.widget.recycler.BaseRecyclerAdapter;
import com.p.library.widget.recycler.RecyclerViewM;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 关注 tab: the experts the user follows, or a login prompt without a login.
 */
public class AttentionFragment extends AppBaseFragment {

    private View loginLayout;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerViewM recyclerView;
    private ExpertAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering for the fragment's whole life means events can arrive while no view exists;
        // reloadData's null check covers that.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_attention, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadData();
    }

    @Override
    public void onDestroyView() {
        // super disposes the pending requests first, then the views are nulled so reloadData
        // returns early until a new view is built.
        super.onDestroyView();
        loginLayout = null;
        refreshLayout = null;
        recyclerView = null;
    }

    private void initViews(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Same as HomeFragment: the main screen draws under the status bar.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + ScreenUtils.getStatusBarHeight(getContext()), v.getPaddingRight(), v.getPaddingBottom());
        }
        ((TextView) v.findViewById(R.id.title_title)).setText(R.string.tab_attention);
        loginLayout = v.findViewById(R.id.attention_login_layout);
        v.findViewById(R.id.attention_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.start(getContext());
            }
        });

        recyclerView = (RecyclerViewM) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        ImageLoader.setRefreshListener(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadExperts();
            }
        });
        // The host activity must be an AppBaseActivity, or this cast throws.
        adapter = new ExpertAdapter((AppBaseActivity) getActivity());
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Expert>() {
            @Override
            public void onItemClick(int position, Expert item) {
                // The detail screen takes a Doctor, so the tapped Expert is converted first.
                ExpertDetailActivity.start(getActivity(), EntityConverter.toDoctor(item));
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the login prompt without a login, otherwise reloads the list. Called by MainActivity
     * after a login. Does nothing while there is no view.
     */
    public void reloadData() {
        if (recyclerView == null) {
            return;
        }
        // A session counts only when there is a token and a non-zero user id; either one missing
        // shows the prompt.
        if (UserSession.isTokenEmpty() || UserSession.getUserId() == 0) {
            loginLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            // Clearing the list keeps a previous user's experts from showing after the next login.
            adapter.setData(null);
        } else {
            loginLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            // setRefreshing(true) does not call the refresh listener, so loadExperts is called
            // directly.
            refreshLayout.setRefreshing(true);
            loadExperts();
        }
    }

    private void loadExperts() {
        VideoApi.loadFollowingVideos(UserSession.getUserId())
                .subscribe(new Observer<Result<List<Expert>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the request lets onDestroyView cancel it, so no callback
                        // reaches views that have been nulled.
                        addSubscription(d);
                    }

                    @Override
                    public void onNext(Result<List<Expert>> result) {
                        adapter.setData(result.getResult());
                        // When the adapter ends up with no items, the footer shows the
                        // no-attention message in place of the list.
                        if (adapter.getItemCount() == 0) {
                            recyclerView.setFooterMsg(getString(R.string.no_attention));
                        } else {
                            recyclerView.hideLoading();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // RxJava does not call onComplete after onError, so it is called here to
                        // stop the spinner.
                        onComplete();
                        recyclerView.setFooterMsg(e.getMessage());
                        MessageUtils.showShortToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Any follow change, from this list or another screen, reloads the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventRefreshAttention(EvenEn.refreshAttentionExpert st) {
        // Goes through reloadData, so a change in login state and a missing view are both handled.
        reloadData();
    }
}
