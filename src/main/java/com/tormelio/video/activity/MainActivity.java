/*
 * Hosts the app's four main pages (home, expert, attention and me) in a ViewPager with a matching
 * row of tab labels, and starts an app-update check on creation. Start-up first requires stored
 * channels; without any, channel selection replaces this screen. Tab taps and swipes both end in
 * the show*Tab methods, which keep one label selected and the pager on the matching index. The
 * fragment fields, filled lazily by the adapter, are shared with a one-shot login receiver. That
 * receiver is registered only when no token exists at creation and refreshes each added page once
 * a login-success broadcast arrives.
 */
package com.tormelio.video.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.VersionModel;
import com.tormelio.video.fragment.AppBaseFragment;
import com.tormelio.video.fragment.AttentionFragment;
import com.tormelio.video.fragment.ExpertFragment;
import com.tormelio.video.fragment.HomeFragment;
import com.tormelio.video.fragment.MeFragment;
import com.tormelio.video.receiver.LoginSuccessReceiver;
import com.tormelio.video.util.UserSession;
import com.p.library.en.Result;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.functions.Consumer;

public class MainActivity extends AppBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    private HomeFragment homeFragment;
    private ExpertFragment expertFragment;
    private AttentionFragment attentionFragment;
    private MeFragment meFragment;
    private LoginSuccessReceiver loginReceiver;
    private TextView homeTab, expertTab, attentionTab, meTab;


    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP, any activities above an existing MainActivity in the task are finished,
        // so no second copy is stacked above them; the login screen's isTaskRoot branch starts it
        // this way.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 没有保存的频道：频道选择页作为任务的根页面打开（它的 isTaskRoot 分支再回到这里）
        if (Channel.findAll(Channel.class).isEmpty()) {
            Intent intent = new Intent(this, ChooseChannelActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            // Returning here skips setContentView, initViews and the receiver, so the view fields
            // stay null on this instance and onDestroy finds no receiver to unregister.
            return;
        }
        StatusBarUtils.setTransparent(getSelf());
        setContentView(R.layout.activity_main);
        initViews();
        checkVersion();
        // Only a user who starts logged out gets the receiver; with a token at creation, later
        // login broadcasts are not handled by this instance.
        if (UserSession.isTokenEmpty()) {
            initLoginReceiver();
        }
    }


    /**
     * 检查更新：发布的版本号（去掉点后的数字）大于已安装的 versionCode 时发出粘性事件，
     * 由 HomeFragment.eventUpdate 提示。
     */
    private void checkVersion() {
        addSubscription(VideoApi.getVersionUpdate().subscribe(new Consumer<Result<VersionModel>>() {
            @Override
            public void accept(Result<VersionModel> result) throws Exception {
                VersionModel versionModel = result.getResult();
                int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // Example: published version "1.2.3" becomes 123 and is compared with an installed
                // versionCode of 122, so the event is posted; a null result posts nothing. If
                // getPackageInfo or parseInt throws, e.g. on a version containing letters, RxJava
                // hands the exception to the error consumer below, which only logs it.
                if (versionModel != null && Integer.parseInt(versionModel.getVersion().replace(".", "")) > versionCode) {
                    // A sticky post keeps the latest event for a subscriber that registers after
                    // this reply arrives.
                    EventBus.getDefault().postSticky(versionModel);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.info("checkVersion " + throwable.getMessage());
            }
        }));
    }

    private void initLoginReceiver() {
        // Runs on the first login broadcast. Each fragment that exists and passes isAdded() reloads, and
        // the expert list restarts from page 1.
        loginReceiver = new LoginSuccessReceiver() {
            @Override
            public void onLoginSuccess() {
                if (meFragment != null && meFragment.isAdded()) {
                    meFragment.showUserInfo(UserSession.getInstance().getUserInfo());
                }
                if (attentionFragment != null && attentionFragment.isAdded()) {
                    attentionFragment.reloadData();
                }
                if (expertFragment != null && expertFragment.isAdded()) {
                    expertFragment.loadPage(1);
                }
                if (homeFragment != null && homeFragment.isAdded()) {
                    homeFragment.refreshChannels();
                }
                // Unregistering inside the callback makes the refresh run once; clearing the field
                // keeps onDestroy from unregistering the same receiver a second time.
                LocalBroadcastManager.getInstance(getSelf()).unregisterReceiver(loginReceiver);
                loginReceiver = null;
            }
        };
        LocalBroadcastManager.getInstance(getSelf()).registerReceiver(loginReceiver, new IntentFilter(LoginSuccessReceiver.loginSuccessAction));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is null when no receiver was registered or when it has already run and removed
        // itself.
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(getSelf()).unregisterReceiver(loginReceiver);
        }
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter asks for a position only when its FragmentManager holds no
                // fragment for it; getFragment also stores the instance in the field the login
                // receiver reads.
                return getFragment(position);
            }

            @Override
            public int getCount() {
                // Must agree with the positions handled in getFragment, onPageSelected and the
                // four show*Tab methods.
                return 4;
            }
        });
        // With a limit of 3 and 4 pages, every page lies within the limit of whichever page is
        // current. All four fragments are therefore created as soon as the pager is populated, and
        // none is destroyed when switching tabs.
        viewPager.setOffscreenPageLimit(3);
        homeTab = (TextView) findViewById(R.id.main_tab_home);
        homeTab.setOnClickListener(this);
        expertTab = (TextView) findViewById(R.id.main_tab_expert);
        expertTab.setOnClickListener(this);
        attentionTab = (TextView) findViewById(R.id.main_tab_attention);
        attentionTab.setOnClickListener(this);
        meTab = (TextView) findViewById(R.id.main_tab_me);
        meTab.setOnClickListener(this);
        // The initial call puts the pager on page 0 and leaves only the home label selected.
        showHomeTab();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_tab_home:
                showHomeTab();
                break;
            case R.id.main_tab_expert:
                showExpertTab();
                break;
            case R.id.main_tab_attention:
                showAttentionTab();
                break;
            case R.id.main_tab_me:
                showMeTab();
                break;
        }
    }

    private Fragment getFragment(int position) {
        AppBaseFragment fragment;
        if (position == 0) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
            }
            fragment = homeFragment;
        } else if (position == 2) {
            if (attentionFragment == null) {
                attentionFragment = new AttentionFragment();
            }
            fragment = attentionFragment;
        } else if (position == 1) {
            if (expertFragment == null) {
                expertFragment = new ExpertFragment();
            }
            fragment = expertFragment;
        } else if (position == 3) {
            if (meFragment == null) {
                meFragment = new MeFragment();
            }
            fragment = meFragment;
        } else {
            // Unreachable while getCount returns 4, since positions 0 to 3 are all handled above.
            fragment = homeFragment;
        }
        return fragment;
    }

    public void showHomeTab() {
        clearTabSelection();
        // Passing false jumps without the scroll animation. If the page changes, ViewPager calls
        // onPageSelected, which calls back into this method; that nested call ends there because
        // the item is already current.
        viewPager.setCurrentItem(0, false);
        homeTab.setSelected(true);
    }

    private void showExpertTab() {
        clearTabSelection();
        viewPager.setCurrentItem(1, false);
        expertTab.setSelected(true);
    }

    private void showAttentionTab() {
        clearTabSelection();
        viewPager.setCurrentItem(2, false);
        attentionTab.setSelected(true);
    }

    void showMeTab() {
        clearTabSelection();
        viewPager.setCurrentItem(3, false);
        meTab.setSelected(true);
    }

    private void clearTabSelection() {
        homeTab.setSelected(false);
        expertTab.setSelected(false);
        attentionTab.setSelected(false);
        meTab.setSelected(false);
    }

    @Override
    public void onBackPressed() {
        // The exit confirmation, and with it finish, appears only when the check in the condition
        // returns false. Otherwise the press does nothing here, since super.onBackPressed is never
        // called.
        if (!fm.jiecao.jcvideoplayer_lib.e.r()) {
            MessageUtils.showConfirm(getSelf(), getString(R.string.log_out), true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // This is how swipes keep the tab labels in step; when a show*Tab method caused the
        // change, the nested call only repeats the same selection.
        if (position == 0) {
            showHomeTab();
        } else if (position == 1) {
            showExpertTab();
        } else if (position == 2) {
            showAttentionTab();
        } else if (position == 3) {
            showMeTab();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("onStop");
    }


}
