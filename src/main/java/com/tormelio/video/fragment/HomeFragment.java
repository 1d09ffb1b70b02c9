/*
 * Shows the home tab: a ViewPager of per-channel video pages with a TabLayout bound to it. Channel
 * rows are read from the local database, reconciled against the AllChannel table, and turned into
 * ChannelVideoFragment pages, reusing the existing first page. When zero or one channel is left,
 * the list is fetched from the server, stored with the suggest channel first, and read back
 * through the same loading path. The channel-manage screen and EventBus events (live status, new
 * version, download progress) feed back into the pages and dialogs. Lifecycle callbacks pair the
 * EventBus registration and the accelerometer listener registration.
 */
package com.tormelio.video.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tormelio.video.R;
import com.tormelio.video.activity.ChannelManageActivity;
import com.tormelio.video.activity.SearchVideoActivity;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.AllChannel;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.VersionModel;
import com.tormelio.video.adapter.ChannelPagerAdapter;
import com.tormelio.video.service.DownloadService;
import com.p.library.util.Logger;
import com.p.library.util.ScreenUtils;
import com.p.library.en.Result;
import com.p.library.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment listens to its own ViewPager, attached in initView, so page switches reach
 * onPageSelected.
 */
public class HomeFragment extends AppBaseFragment implements ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Created once in initView with empty lists; loadChannels edits the fragment list taken from
     * getFragments and hands it back through updateData.
     */
    private ChannelPagerAdapter pagerAdapter;

    private SensorManager sensorManager;
    private fm.jiecao.jcvideoplayer_lib.e.a_2 sensorListener;
    /**
     * True only between onResume and onPause; eventRefreshLive reads it to decide whether to clear
     * a push notification.
     */
    private boolean isResumed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView. A sticky VersionModel can be delivered
        // during this call, before initView, which is acceptable because eventUpdate uses only
        // getActivity(), not the views.
        EventBus.getDefault().register(this);
        View v = inflater.inflate(R.layout.fragment_tab_home, container, false);
        initView(v);
        // Must follow initView, because loadChannels uses pagerAdapter and viewPager. On an empty
        // database it ends in fetchChannels.
        loadChannels(true);
        return v;
    }

    /**
     * Reads Channel rows by sortIndex. With notify and a non-empty AllChannel table, it drops
     * channels with no match and saves renamed ones. It then rebuilds the pages and, with notify,
     * loads from the server when at most one channel is left.
     */
    private void loadChannels(boolean notify) {
        // Ascending sortIndex is the page order used below.
        List<Channel> channelList = Channel.order("sortIndex asc").find(Channel.class);
        if (notify) {
            List<AllChannel> allChannels = AllChannel.findAll(AllChannel.class);
            // With an empty AllChannel table nothing is reconciled, and every stored channel is
            // kept unchanged.
            if (allChannels.size() > 0) {
                // 与全部频道同步：删除已不存在的频道，更新改名的频道
                Iterator<Channel> iterator = channelList.iterator();
                while (iterator.hasNext()) {
                    Channel channel = iterator.next();
                    // Rows with channelId -1 are never deleted or renamed here.
                    if (channel.getChannelId() == -1) {
                        continue;
                    }
                    boolean found = false;
                    for (AllChannel allChannel : allChannels) {
                        // Channels are matched by channelId against netId.
                        if (channel.getChannelId() != allChannel.getNetId()) {
                            continue;
                        }
                        found = true;
                        if (!TextUtils.equals(channel.getChannelName(), allChannel.getChannelName())) {
                            channel.setChannelName(allChannel.getChannelName());
                            channel.save();
                        }
                        // Only the first matching AllChannel is used, and any later duplicate with
                        // the same netId is ignored.
                        break;
                    }
                    if (!found) {
                        // The row is removed both from the database and from this list;
                        // iterator.remove avoids a ConcurrentModificationException during the
                        // loop.
                        channel.delete();
                        iterator.remove();
                    }
                }
            }
        }
        // An empty list leaves the current pages and tabs as they were.
        if (channelList.size() > 0) {
            List<Channel> olds = pagerAdapter.getChannels();
            // When the list shrinks, the pager jumps to page 0 without animation. For example,
            // sitting on index 5 of 6 pages and shrinking to 3 would otherwise leave the selection
            // past the end.
            if (channelList.size() < olds.size()) {
                viewPager.setCurrentItem(0, false);
            }
            // 保留第一个页面，其余按频道重建
            List<Fragment> fragments = pagerAdapter.getFragments();
            int count = fragments.size();
            // count is the previous page count. With pages [A,B,C] and channels [s,x,y], the list
            // becomes [A] and the loop adds new pages for x and y, giving [A,X,Y].
            if (count > 0) {
                Fragment f = fragments.get(0);
                fragments.clear();
                fragments.add(f);
            }
            boolean first = false;
            for (Channel c : channelList) {
                // Only the first channel is skipped, and only when a page was kept. On the first
                // load (count 0), every channel gets a new fragment.
                if (!first && count != 0) {
                    first = true;
                    continue;
                }
                fragments.add(ChannelVideoFragment.newInstance(c.getChannelId()));
            }
            pagerAdapter.updateData(fragments, channelList);
            // Runs after updateData so it sees the new page count.
            addLastTabTitle();
        }
        // With zero or one channel, the list is loaded from the server, but not again for a list
        // that is the server's answer or the user's own edit (notify=false), even when empty.
        if (notify && channelList.size() <= 1) {
            fetchChannels();
        }
    }

    public void refreshChannels() {
        // Fetches only when the adapter holds zero or one page.
        if (pagerAdapter.getCount() <= 1) {
            fetchChannels();
        }
    }

    public void fetchChannels() {
        // doOnSubscribe registers the disposable with the base class and starts the delayed
        // progress dialog; both the success and error callbacks dismiss it.
        VideoApi.loadChannels().doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) {
                addSubscription(disposable);
                showProgressDialogDelayed();
            }
        }).subscribe(new Consumer<Result<List<Channel>>>() {
            @Override
            public void accept(Result<List<Channel>> result) {
                List<Channel> channelList = result.getResult();
                // A null result is treated as an empty list, so only the suggest channel is
                // stored.
                if (channelList == null) {
                    channelList = new ArrayList();
                }
                // All local rows are deleted first so the server list replaces them. The suggest
                // channel is inserted at index 0 so it becomes the first page.
                Channel.deleteAll(Channel.class);
                channelList.add(0, Channel.getSuggestChannel());
                Channel.saveAll(channelList);
                loadChannels(false);
                dismissProgressDialog();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
				// On error the stored channels and pages stay unchanged, and nothing is retried.
				dismissProgressDialog();
            }
        });
    }

    private void initView(View v) {
        // From KitKat on, the top padding grows by the status bar height so content starts below
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + ScreenUtils.getStatusBarHeight(getContext()), v.getPaddingRight(), v.getPaddingBottom());
        }
        tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) v.findViewById(R.id.tab_layout_pager);

        List<Fragment> fragments = new ArrayList<>();
        List<Channel> channelList = new ArrayList<>();

        // The child fragment manager is used because the pages are nested inside this fragment.
        pagerAdapter = new ChannelPagerAdapter(getChildFragmentManager(), fragments, channelList);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);
        // With no pages yet, this call changes nothing.
        addLastTabTitle();
        viewPager.addOnPageChangeListener(this);

        v.findViewById(R.id.home_channel_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fm.jiecao.jcvideoplayer_lib.f.e();
                // Request code 33 is matched in onActivityResult(int, int, Intent) below. The cast requires
                // getChannels to return an ArrayList.
                ChannelManageActivity.start(getSelf(), (ArrayList<Channel>) pagerAdapter.getChannels(), 33);
            }
        });

        v.findViewById(R.id.home_video_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fm.jiecao.jcvideoplayer_lib.f.e();
                SearchVideoActivity.start(getContext());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or any other request code, leaves the pages as they are.
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            Logger.info("onActivityResult home");
            // notify=false takes the manage screen's saved list as is, with no AllChannel
            // reconciliation and no server fetch.
            loadChannels(false);
            ((ChannelVideoFragment) pagerAdapter.getItem(0)).refreshData();
        }
    }

    private void addLastTabTitle() {
        // Only with four or more pages does the last tab get a custom view from
        // item_tab_home_title, carrying the text from tab.getText().
        if (pagerAdapter.getCount() >= 4) {
            // The last tab is getCount() - 1; with 5 pages that is tab 4.
            TabLayout.Tab tab = tabLayout.getTabAt(pagerAdapter.getCount() - 1);
            if (tab != null) {
                // Inflated with a null parent, so layout params on the XML root are not applied.
                TextView text = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_tab_home_title, null);
                text.setText(tab.getText());
                tab.setCustomView(text);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        fm.jiecao.jcvideoplayer_lib.f.e();
        // Applied to the page that has just become selected.
        pagerAdapter.getItem(position).setMenuVisibility(false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can run before onCreateView, which is why viewPager is checked for null and isAdded() is
        // checked.
        if (!isVisibleToUser) {
            fm.jiecao.jcvideoplayer_lib.f.e();
        } else if (viewPager != null && isAdded()) {
            // Becoming visible refreshes page 0 only when it is the current page.
            if (viewPager.getCurrentItem() == 0) {
                ((ChannelVideoFragment) pagerAdapter.getItem(0)).refreshData();
            }
        }
    }

    @Override
    public void onDestroyView() {
        Logger.info("onDestroyView");
        // Without this, the next onCreateView would register a second time, which EventBus rejects
        // with an exception.
        EventBus.getDefault().unregister(this);
        fm.jiecao.jcvideoplayer_lib.e.w();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        fm.jiecao.jcvideoplayer_lib.e player = fm.jiecao.jcvideoplayer_lib.f.d();
        if (player != null) {
            if (player.h == 5) {
                player.b();
            }
        }
        isResumed = true;
        // The manager and listener are created once and reused. The listener is registered on
        // every onResume() and unregistered in onPause(), one for one.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorListener = new fm.jiecao.jcvideoplayer_lib.e.a_2();
        }
        // The accelerometer is requested at normal delay each time the fragment resumes.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        fm.jiecao.jcvideoplayer_lib.e player = fm.jiecao.jcvideoplayer_lib.f.d();
        if (player != null) {
            if (player.h == 2 || player.h == 1) {
                player.c();
            }
        }
        // sensorManager is first set in onResume(), so this relies on onResume() having run before onPause().
        sensorManager.unregisterListener(sensorListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventRefreshLive(EvenEn.RefreshLiveStatus status) {
        // Live status goes only to page 0, and only while it is the current page. The notification
        // for status.notifyId is cleared only when getUserVisibleHint() holds and the fragment is resumed.
        if (viewPager.getCurrentItem() == 0) {
            if (getUserVisibleHint() && isResumed) {
                // The notification id comes from the event itself.
                JPushInterface.clearNotificationById(getContext(), status.notifyId);
            }
            ((ChannelVideoFragment) pagerAdapter.getItem(0)).onRefreshLiveStatus(status);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void eventUpdate(final VersionModel versionModel) {
        // A forceEnabled of 0 gives an optional update. Any other value gives the forced dialog
        // below. Neither dialog can be cancelled by back or an outside tap.
        if (versionModel.getForceEnabled() == 0) {
            new ConfirmDialog(getActivity()).setMessage("检测到新版本,是否立即更新？")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK starts the download; Cancel has a null listener and only closes
                            // the dialog.
                            DownloadService.start(getActivity(), versionModel);
                        }
                    }).setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .show();
        } else {
            // In the forced dialog, Cancel finishes the hosting activity. The OK handler is set on
            // the button obtained after show(), in place of the null passed to setPositiveButton.
            new ConfirmDialog(getActivity())
                    .setMessage("检测到新版本,当前版本已不可用,是否立即更新？")
                    .setPositiveButton(R.string.ok, null).setCancelable(false)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getActivity().finish();
                        }
                    })
                    .show()
                    .getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showProgressDialogDelayed();
                            progressDialog.setMessage("下载中…");
                            progressDialog.show();
                            // The download starts while the progress dialog says "下载中…";
                            // eventDownloadStatus updates it later.
                            DownloadService.start(getActivity(), versionModel);
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventDownloadStatus(EvenEn.EventDownloadPercent percent) {
        // A percent of -100 finishes the hosting activity instead of updating the dialog. Any
        // other value, for example 42, sets the message to "下载中 42%".
        if (progressDialog != null && percent.percent != -100) {
            progressDialog.setMessage("下载中 " + percent.percent + "%");
            progressDialog.show();
        }
        if (percent.percent == -100) {
            getActivity().finish();
        }
    }
}
