/*
 * Shows one tab's paged video list in a SwipeRefreshLayout and a RecyclerViewM, fed by
 * VideoApi.loadChannelVideos. Page 1 is reloaded when the tab becomes visible, on pull-to-refresh,
 * on refreshData, and after view creation when the adapter is empty. Later pages come from the
 * list's load listener. On type -1 it also checks VideoApi.isLiveOpen, fetches the live entry, and
 * shows it in a header with an AliPlayer. The adapter and page counters outlive the view, so a
 * recreated view shows cached rows and paging state. Streams go into the base container, which is
 * cleared in onDestroyView. EventBus registration lasts from onCreate to onDestroy.
 */
package com.tormelio.video.fragment;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelio.video.adapter.VideoAdapter;
import com.tormelio.video.activity.LiveActivity;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.Live;
import com.tormelio.video.entitys.VideoEntity;
import com.p.library.en.Page;
import com.p.library.en.Result;
import com.p.library.util.ImageLoader;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.util.NetworkUtils;
import com.p.library.util.ScreenUtils;
import com.p.library.widget.recycler.RecyclerViewM;
import com.tormelio.video.R;

import fm.jiecao.jcvideoplayer_lib.h;
import fm.jiecao.jcvideoplayer_lib.player.AliPlayer;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * One list tab. type selects the feed passed to VideoApi.loadChannelVideos. Type -1 also puts a
 * live-stream header above the list.
 */
public class ChannelVideoFragment extends AppBaseFragment {
    /**
     * Prefixed with the class name so the argument key cannot clash with other keys in the bundle.
     */
    private static final String KEY_TYPE = ChannelVideoFragment.class.getName() + "type";
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerViewM recyclerView;
    private int type;   //-1是直播
    /**
     * Created together with headerView in showLive and set to null in onDestroyView, so each view
     * gets its own player.
     */
    private AliPlayer player;
    /**
     * Latest live entry from requestLive. While it is null, showLive removes the header. It
     * survives onDestroyView, so onViewCreated can show it again.
     */
    private Live live;
    /**
     * Created once in initViews and kept when the view is destroyed, so rows stay loaded between
     * views.
     */
    private VideoAdapter adapter;
    /**
     * Together with currentPage, written by each page response and restored into the list by
     * initViews when the adapter is reused.
     */
    private int totalPages;
    private int currentPage;
    private View headerView;

    public static ChannelVideoFragment newInstance(int type) {
        ChannelVideoFragment fragment = new ChannelVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type stays 0 and the fragment loads that channel with no live header.
        if (getArguments() != null)
            type = getArguments().getInt(KEY_TYPE);
        // Registered here and unregistered in onDestroy(). eventRefreshAttention depends on this.
        EventBus.getDefault().register(this);
        // Changes the pixel format of the whole host window, not just this fragment's views.
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager can call this before onCreateView or after onDestroyView, so every view access
        // below is guarded by swipeRefresh != null.
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the tab becomes visible, page 1 reloads, but only while views exist.
        // swipeRefresh is null before onCreateView() and after onDestroyView().
        if (isVisibleToUser && swipeRefresh != null) {   //可以刷新
            Logger.info(hashCode() + " getData()  setUserVisibleHint" + type);
            recyclerView.hideLoading();
            // The spinner started here is stopped in the delayed runnable in loadVideos or in its
            // onError.
            swipeRefresh.setRefreshing(true);
            loadVideos(1);
        } else if (!isVisibleToUser && swipeRefresh != null) {   //不可以刷新
            swipeRefresh.setRefreshing(false);
            recyclerView.hideLoading();
        }

        if (!isVisibleToUser && type == -1 && player != null) {
            player.a();
        } else if (isVisibleToUser && type == -1 && swipeRefresh != null) {  //刷新直播
            loadLive();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_swipe_recycler, container, false);
        initViews(view);
        Logger.info(hashCode() + "onCreateView " + type);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads page 1 only when visible and empty. For example, a view rebuilt with 20 cached
        // rows loads nothing, and initViews has already restored the paging state.
        if (getUserVisibleHint() && adapter.getItemCount() == 0) {
            Logger.info(hashCode() + " getData()  onViewCreated" + type);
            recyclerView.showLoading();
            loadVideos(1);
        }
        if (!getUserVisibleHint()) {
            recyclerView.hideLoading();
        }

        // The names differ from the effect: with a live entry cached from an earlier view,
        // clearLive calls showLive(false), which builds a new header and player for this view and
        // adds the cached entry back without autoplay.
        if (type == -1 && live != null) {
            clearLive();
        }
        if (type == -1 && getUserVisibleHint())
            loadLive();
    }

    @Override
    public void onDestroyView() {
        // super.onDestroyView() handles the subscription container first. The fields below are then nulled so
        // visibility callbacks and delayed posts can tell the view is gone.
        super.onDestroyView();
        Logger.info(hashCode() + "onDestroyView " + type);
        if (player != null) {
            player.a();
            player = null;
        }
        swipeRefresh.setRefreshing(false);
        recyclerView.hideLoading();
        // The header is removed only while the adapter has one. headerView is set to null so
        // showLive inflates a new one.
        if (type == -1 && headerView != null && adapter.getHeaderCount() > 0) {
            recyclerView.removeHeaderView(headerView);
            headerView = null;
        }
        // Later code checks these two nulls to see that the view is gone: setUserVisibleHint,
        // refreshData, the delayed runnable in loadVideos and eventRefreshAttention.
        recyclerView = null;
        swipeRefresh = null;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerViewM) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setBackgroundResource(R.color.gray_E9E9E9);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // On type -1, pull-to-refresh also reloads the live entry and casts getParentFragment() to
        // HomeFragment, so a live tab must be a child of HomeFragment.
        ImageLoader.setRefreshListener(swipeRefresh, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos(1);
                if (type == -1) {
                    loadLive();
                    ((HomeFragment) getParentFragment()).refreshChannels();
                }
            }
        });
        // True when the adapter is left from an earlier view. Only then does initViews restore the
        // page counters into the new list.
        boolean isCached = true;
        if (adapter == null) {
            adapter = new VideoAdapter(getSelf());
            isCached = false;
        }
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(View view) {
                //记录被移出列表的视频的播放进度
                if (fm.jiecao.jcvideoplayer_lib.f.d() != null) {
                    // Stores the playback position of the current video in its row's VideoEntity,
                    // so the row can resume from it, then calls m() on it. This happens only when
                    // the detached row contains that video and the i_3 and h checks pass.
                    fm.jiecao.jcvideoplayer_lib.e currentVideo = fm.jiecao.jcvideoplayer_lib.f.d();
                    if (currentVideo.i_3 != 2
                            && ((ViewGroup) view).indexOfChild(currentVideo) != -1
                            && currentVideo.h != 0) {
                        // Adapter positions count header rows. With the live header present (1),
                        // adapter position 4 maps to data index 3.
                        int position = recyclerView.getChildAdapterPosition(view) - adapter.getHeaderCount();
                        long timeNow = currentVideo.getCurrentPositionWhenPlaying();
                        Logger.info("DetachedFromWindow timeNow : " + timeNow);
                        adapter.getItem(position).setTimeNow(timeNow);
                        currentVideo.m();
                    }
                }
            }

            @Override
            public void onChildViewAttachedToWindow(View view) {

            }
        });
        // The adapter is set before the load listener so paging callbacks find rows already bound.
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadListener(new RecyclerViewM.OnLoadListener() {
            @Override
            public void onLoad(int page) {
                loadVideos(page);
            }
        });
        if (isCached)
            recyclerView.setPageInfo(totalPages, currentPage);
    }

    /**
     * Unlike pull-to-refresh, this path does not call the parent's refreshChannels.
     */
    public void refreshData() {
        Logger.info("SwipeRefresh getAllData");
        // Ignored unless the view exists and getUserVisibleHint() is true.
        if (swipeRefresh != null && getUserVisibleHint()) {
            swipeRefresh.setRefreshing(true);
            loadVideos(1);
            if (type == -1) loadLive();
        }
    }

    /**
     * When the live stream opens, requestLive(true) reloads it, and only this path passes true.
     * When it closes, the code acts only if a header player exists: it shows a toast if player.d()
     * is true, drops the live entry and removes the header.
     */
    public void onRefreshLiveStatus(final EvenEn.RefreshLiveStatus st) {
        if (type == -1) {
            if (st.isLiveOpen) {
                requestLive(true);
            } else {
                if (player != null) {
                    if (player.d())
                        MessageUtils.showShortToast("该直播已结束");
                    player.a();
                    live = null;
                    clearLive();
                }
            }
        }
    }

    private void loadLive() {
        requestLive(false);
    }

    /**
     * isAutoPlay only travels on to showLive. Subscriptions go into the base container, so
     * onDestroyView disposes an unfinished request.
     */
    private void requestLive(final boolean isAutoPlay) {
        Logger.info("getLive");
        VideoApi.isLiveOpen()
                .flatMap(new Function<Result<Boolean>, ObservableSource<Result<Live>>>() {
                    @Override
                    public ObservableSource<Result<Live>> apply(Result<Boolean> result) {
                        Observable<Result<Live>> observable;
                        if (result.getResult()) {
                            observable = VideoApi.getLive();
                        } else {//创建空的 不发射
                            // The header is cleared here because, on this branch, no result
                            // reaches onNext afterwards and getLive is never called.
                            if (type == -1) {
                                live = null;
                                clearLive();
                            }
                            // An empty Observable completes without onNext, so showLive is not
                            // called after the header has been cleared above.
                            observable = Observable.empty();
                        }
                        return observable;
                    }
                }).subscribe(new Observer<Result<Live>>() {
            @Override
            public void onNext(Result<Live> result) {
                live = result.getResult();
                showLive(isAutoPlay);
            }

            @Override
            public void onError(Throwable throwable) {
                onComplete();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable d) {
                addSubscription(d);
            }

        });
    }

    private void clearLive() {
        showLive(false);
    }

    private void showLive(boolean isAutoPlay) {
        Logger.info("setLive " + live);
        boolean isPlaying = false;
        // isPlaying records player.d() before player.a() is called. player.e() below runs only if
        // that was true and isAutoPlay is set.
        if (player != null && player.d()) {
            isPlaying = true;
            player.a();
        }
        // Header and player are built lazily, and rebuilt after onDestroyView() drops them, so each view gets
        // its own.
        if (headerView == null || player == null) {   //如果没有初始化过
            // recyclerView is passed as parent only to create layout params. attachToRoot is
            // false, so the header is added through addHeaderView below.
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.head_suggest_video, recyclerView, false);
            player = (AliPlayer) headerView.findViewById(R.id.head_sv_player);
            //初始化设置
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) player.getLayoutParams();
            // The player height is half the screen width: 1080 px wide gives 540 px.
            params.height = ScreenUtils.getScreenWidth(getContext()) / 2;
            player.setLayoutParams(params);
        }

        if (live == null) {
            // A header count above zero is taken to mean that headerView is the header shown.
            if (adapter.getHeaderCount() > 0)
                recyclerView.removeHeaderView(headerView);
        } else {
            if (adapter.getHeaderCount() == 0)
                recyclerView.addHeaderView(headerView);

            final TextView view = (TextView) headerView.findViewById(R.id.head_sv_name);
            view.setText(live.getLiveName());

            h dataSource;
            // With hasLive(), the source gets the id, an empty first URL and the two rtmp URLs.
            // Otherwise it gets the three before-live URLs.
            if (live.hasLive())
                dataSource = new h(live.getId(), "", live.getSdrtmpUrl(), live.getHdrtmpUrl());
            else
                dataSource = new h(live.getId(), live.getLdbeforeliveUrl(), live.getSdbeforeliveUrl(), live.getHdbeforeliveUrl());
            // A static field of h, set again from the Wi-Fi state on every call before player.a is
            // called.
            h.a = NetworkUtils.isWifi(getContext());
            player.a(dataSource, "", 10);
            player.d_3.setScaleType(ImageView.ScaleType.FIT_XY);
            // d_3 is stretched with FIT_XY and given the live entry's image URL.
            ImageLoader.load(player.d_3, live.getLiveImgUrl());

            if (isPlaying && isAutoPlay) {   //如果在播放，并且可以自动播放
                player.e();
            }

            // The listener reads the live field when clicked, so it passes the newest entry to
            // LiveActivity, together with player.f_3.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fm.jiecao.jcvideoplayer_lib.e.w();
                    LiveActivity.startWithLive(getActivity(), live, player.f_3);
                }
            });
        }
    }

    /**
     * Page 1 replaces the adapter data. Any other page appends to it and updates the paging state
     * at once.
     */
    private void loadVideos(final int page) {
        VideoApi.loadChannelVideos(type, page)
                .subscribe(new Observer<Result<Page<VideoEntity>>>() {
                    @Override
                    public void onNext(Result<Page<VideoEntity>> result) {
                        // The page counters are written before the branch, so a page-1 result also
                        // sets them before its delayed apply.
                        totalPages = result.getResult().getTotalPages();
                        currentPage = result.getResult().getNumber();
                        if (page == 1) {
                            final List<VideoEntity> content = result.getResult().getContent();
                            // Page 1 is applied 500 ms later. The runnable checks swipeRefresh
                            // again because the view may have been destroyed during the wait. It
                            // reads totalPages and currentPage when it runs, not when it was
                            // posted.
                            swipeRefresh.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (swipeRefresh != null) {
                                        // On the live tab, player.a() is called before the list is
                                        // replaced if player.d() is true.
                                        if (type == -1 && player != null && player.d())
                                            player.a();
                                        adapter.setData(content);
                                        swipeRefresh.setRefreshing(false);
                                        recyclerView.setPageInfo(totalPages, currentPage);
                                    }
                                }
                            }, 500);

                        } else {
                            adapter.addData(result.getResult().getContent());
                            recyclerView.setPageInfo(totalPages, currentPage);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The error message goes into the list footer, and the pull-to-refresh
                        // spinner stops.
                        recyclerView.setFooterMsg(throwable.getMessage());
                        Logger.warn(type + throwable.getMessage());
                        swipeRefresh.setRefreshing(false);//加载完成，停止刷新
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addSubscription(d);
                    }
                });
    }

    @Subscribe
    public void eventRefreshAttention(final EvenEn.refreshAttentionExpert st) {
        Logger.info("childHome send by this " + (hashCode() == st.code) + " isAdd " + isAdded());
        // Events this fragment sent itself (code equal to its hashCode) are skipped. The last
        // argument is true only when recyclerView exists and isAdded() is true.
        if (hashCode() != st.code && adapter != null) {
            adapter.updateDoctorFollow(-1, st.expertId, st.isAttention, !(recyclerView == null || !isAdded()));
        }
    }
}
