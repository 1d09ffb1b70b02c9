/*
 * Drives the video features end to end under Robolectric: each test builds real activities, taps
 * their views and lets the main looper run until the screen or the server's data shows the
 * expected text. Main screens built by startMain are kept in mains so leave() can tear them down
 * around every test, along with the login session and any sticky VersionModel event. The helpers
 * startMain, row, open and page walk from a main screen down to a feed row, a detail screen or a
 * pager page. records and serverData read or change what the server holds. Waiting goes through
 * idleUntil, await, which also asserts, and later, which moves the looper clock on.
 */
package com.tormelio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.p.library.util.CacheUtils;
import com.p.library.util.TimeUtils;
import com.p.library.widget.recycler.BaseViewHolder;
import com.tormelio.video.activity.ExpertDetailActivity;
import com.tormelio.video.activity.LoginActivity;
import com.tormelio.video.activity.MainActivity;
import com.tormelio.video.activity.VideoDetailActivity;
import com.tormelio.video.activity.WatchRecordActivity;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.DoctorInformation;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.entitys.VersionModel;
import com.tormelio.video.entitys.VideoRecordEntity;
import com.tormelio.video.service.DownloadService;
import com.tormelio.video.util.EntityConverter;
import com.tormelio.video.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;
import fm.jiecao.jcvideoplayer_lib.e;
import fm.jiecao.jcvideoplayer_lib.f;

/** Video detail, comment, like, follow, watch progress, update. */
@Config(qualifiers = "w360dp-h3200dp")
public class VideoJobsTest extends AppTest {
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    /**
     * Runs both before and after each test, so every test starts logged out, with f.e() called and
     * with no sticky VersionModel, whatever an earlier test left behind.
     */
    @Before
    @After
    public void leave() {
        // main screens leave the EventBus: later events reach no stale fragment
        for (ActivityController<MainActivity> main : mains) main.pause().stop().destroy();
        f.e();
        UserSession.getInstance().setToken("");
        UserSession.getInstance().setUserInfo(null);
        // EventBus keeps a sticky event and hands it to any later subscriber of its type, so
        // without this one test's version result could reach the next test's screens.
        EventBus.getDefault().removeStickyEvent(VersionModel.class);
    }

    @Test
    public void feedRowOpensTheDetailWithPlayerHeaderAndComments() throws Exception {
        logIn();
        MainActivity main = startMain();
        VideoDetailActivity detail = open(main, 1);
        JCVideoPlayerStandard player = (JCVideoPlayerStandard) detail.findViewById(R.id.video_detail_player);
        // The detail loads its header and comments from the server asynchronously; a known comment
        // appearing means both have arrived.
        idleUntil(() -> text(detail).contains("请问偏头痛需要做检查吗？"));
        // video 2, watched to 95 s before: it plays on from there
        assertEquals("偏头痛发作怎么办 2", player.m + " " + player.h);
        // The check is at least 95000 rather than equal, because looper time that passes while
        // waiting can carry playback beyond the stored point.
        assertTrue(player.getCurrentPositionWhenPlaying() >= 95000);
        assertTrue(text(detail).contains("05:14\n") && text(detail).contains("79次播放\n26\n李华\n"));

        boolean[] sent = {false};
        // The comment is posted straight through the API, not the popup, so only the reload on
        // refresh is under test here.
        VideoApi.addComment(2, 1, "谢谢医生").subscribe(r -> sent[0] = true);
        idleUntil(() -> sent[0]);
        // SwipeRefreshLayout keeps its listener in the private field mListener and has no getter,
        // so reflection fetches it and onRefresh is called as a pull-down gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(detail.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        await(() -> text(detail).contains("谢谢医生"));
        Object[] found = {null}; // the detail with its video can be handed on as a Serializable
        VideoApi.getVideoDetail(2).subscribe(r -> found[0] = r.getResult());
        idleUntil(() -> found[0] != null);
        // ObjectOutputStream throws NotSerializableException if any object reachable from the
        // result is not Serializable, so this write is itself the assertion.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(found[0]);

        detail.findViewById(R.id.head_video_bottom).performClick();
        ExpertDetailActivity expert = next(detail, ExpertDetailActivity.class);
        // The expert screen loads its data later, so the test waits for both the video title and
        // the doctor's name.
        await(() -> text(expert).contains("偏头痛发作怎么办") && text(expert).contains("李华"));
    }

    @Test
    public void aVideoPlayingInTheFeedPlaysOnInTheDetail() throws Exception {
        MainActivity main = startMain();
        JCVideoPlayerStandard inFeed = (JCVideoPlayerStandard) row(main, 0).findViewById(R.id.item_video);
        inFeed.o.performClick();
        // 30 s of looper time pass so that the feed player has moved on before the detail is
        // opened.
        later(30000);
        VideoDetailActivity detail = open(main, 0);
        JCVideoPlayerStandard player = (JCVideoPlayerStandard) detail.findViewById(R.id.video_detail_player);
        assertEquals("高血压的日常管理 2 0", player.m + " " + player.h + " " + inFeed.h);
        // The detail player must go on from the feed's 30 s, not start again at zero.
        assertTrue(player.getCurrentPositionWhenPlaying() >= 30000);

        // the doctor, then another of his videos: that one is shown, not the one handed over
        detail.findViewById(R.id.head_video_bottom).performClick();
        ExpertDetailActivity expert = next(detail, ExpertDetailActivity.class);
        RecyclerView videos = (RecyclerView) expert.findViewById(R.id.recycler_view);
        // text() casts and reads without a null check, so the second child must exist and hold an
        // item_ev_name view before its name is read.
        await(() -> videos.getChildCount() > 1 && videos.getChildAt(1).findViewById(R.id.item_ev_name) != null);
        String other = text(videos.getChildAt(1), R.id.item_ev_name);
        // Ensures the tapped video differs from the one the detail was opened with; otherwise the
        // final check would pass even if the old video were simply reused.
        assertNotEquals("高血压的日常管理", other);
        videos.getChildAt(1).performClick();
        VideoDetailActivity next = next(expert, VideoDetailActivity.class);
        assertEquals(other, ((JCVideoPlayerStandard) next.findViewById(R.id.video_detail_player)).m);
    }

    @Test
    public void followOnAVideoWithoutItsDoctorLoadsTheDoctorFirst() throws Exception {
        logIn();
        VideoEntity video = new VideoEntity();
        video.setNetId(2);
        video.setDoctorInformation(new DoctorInformation());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class);
        // Only an id and an empty DoctorInformation travel in the intent under EXTRA_ACTIVITY, as
        // from a caller that never loaded the doctor.
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent.putExtra("EXTRA_ACTIVITY", video)).setup().get();
        TextView follow = (TextView) detail.findViewById(R.id.item_video_attention);
        follow.performClick();
        // The first tap must load the doctor, whose name then appears, rather than follow; only
        // the second tap follows.
        await(() -> text(detail).contains("李华"));
        follow.performClick();
        await(() -> "已关注".equals(follow.getText().toString()));
    }

    @Test
    public void commentIsSentAndTheListReloadsLoggedOutOpensLogin() throws Exception {
        MainActivity main = startMain();
        VideoDetailActivity detail = open(main, 0);
        detail.findViewById(R.id.video_detail_comment).performClick();
        // While logged out, the comment button starts LoginActivity instead of opening the comment
        // popup.
        assertStarted(detail, LoginActivity.class);

        logIn();
        detail.findViewById(R.id.video_detail_comment).performClick();
        // The popup is reached through the latest PopupWindow that Robolectric recorded on the
        // application, since the test holds no reference to it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        EditText input = (EditText) popup.getContentView().findViewById(R.id.popup_comment_content);
        input.setText("按时测血压");
        popup.getContentView().findViewById(R.id.popup_comment_submit).performClick();
        // The new comment and an older one must both be shown, so the whole list was reloaded
        // rather than the new entry alone appended.
        await(() -> text(detail).contains("按时测血压") && text(detail).contains("讲得很清楚"));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void likeOnAFeedRowAndOnTheDetail() throws Exception {
        MainActivity main = startMain();
        TextView likes = (TextView) row(main, 1).findViewById(R.id.item_video_likes_num);
        likes.performClick();
        // While logged out, the like count sends the user to login first.
        assertStarted(main, LoginActivity.class);

        logIn();
        likes.performClick();
        // The count goes from 26 to 27 once the server accepts the like.
        idleUntil(() -> "27".equals(likes.getText().toString()));
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        // video 1 was liked before: the server says so and the count stays
        TextView liked = (TextView) row(main, 0).findViewById(R.id.item_video_likes_num);
        liked.performClick();
        idleUntil(() -> "您已经点过赞了".equals(ShadowToast.getTextOfLatestToast()));
        // The server turns down a second like, and the row must keep 13 rather than count up on
        // its own.
        assertEquals("13", liked.getText().toString());

        VideoDetailActivity detail = open(main, 2);
        View header = detail.findViewById(R.id.head_video_bottom).getRootView();
        assertEquals("39", text(header, R.id.item_video_likes_num));
        header.findViewById(R.id.item_video_likes_num).performClick();
        // The header's count goes from 39 to 40; await also asserts it once the wait ends.
        await(() -> "40".equals(text(header, R.id.item_video_likes_num)));
    }

    @Test
    public void followADoctorFromAFeedRowAndFromTheDetail() throws Exception {
        logIn();
        MainActivity main = startMain();
        TextView button = (TextView) row(main, 0).findViewById(R.id.item_video_attention);
        // The logged-in user already follows this row's doctor, which also lists him on page 2,
        // the followed doctors.
        assertEquals("已关注", button.getText().toString());
        assertTrue(visibleText(page(main, 2)).contains("张明"));
        button.performClick();
        // Unfollowing must update both the button and the followed-doctors page, which then falls
        // back to its empty-list text.
        idleUntil(() -> "+关注".equals(button.getText().toString()) && visibleText(page(main, 2)).contains("暂无关注的专家"));
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
        // An unfollowed button is drawn in orange_ff921d, and a followed one in text_color, as
        // checked in the detail below.
        assertEquals(ContextCompat.getColor(main, R.color.orange_ff921d), button.getCurrentTextColor());
        // later(0) runs the work already queued on the main looper, so other rows and the experts
        // page take up the change before they are read.
        later(0);
        // video 6 is 张明's too; the expert list follows
        assertEquals("+关注", text(row(main, 5), R.id.item_video_attention));
        assertTrue(visibleText(page(main, 1)).contains("冠心病\n1粉丝\n133点赞\n6视频\n+关注"));

        VideoDetailActivity detail = open(main, 1);
        TextView follow = (TextView) detail.findViewById(R.id.item_video_attention);
        assertEquals("+关注", follow.getText().toString());
        follow.performClick();
        idleUntil(() -> "已关注".equals(follow.getText().toString()) && visibleText(page(main, 2)).contains("李华"));
        assertEquals(ContextCompat.getColor(main, R.color.text_color), follow.getCurrentTextColor());
        later(0);
        // video 7 is the same doctor's
        assertEquals("已关注", text(row(main, 6), R.id.item_video_attention));
        assertTrue(visibleText(page(main, 1)).contains("帕金森病\n0粉丝\n100点赞\n5视频\n已关注"));
    }

    @Test
    public void theDoctorsNextRowBelowTheLiveHeaderFollows() throws Exception {
        // a newer video of 张明's, so his rows are the first two under the live header
        JsonObject video = serverData("videos").getAsJsonArray().get(0).getAsJsonObject().deepCopy();
        video.addProperty("id", 27);
        video.addProperty("addTime", "2024-03-28 09:30:00");
        serverData("videos").getAsJsonArray().add(video);
        logIn();
        MainActivity main = startMain();
        row(main, 0).findViewById(R.id.item_video_attention).performClick();
        // later(20) inside the condition moves the clock on at every poll, which lets delayed
        // updates to the second row run.
        await(() -> later(20) && visibleText(row(main, 1)).contains("+关注"));
    }

    @Test
    public void watchProgressIsSentInWholeSecondsAndShowsInTheRecords() throws Exception {
        logIn();
        MainActivity main = startMain();
        row(main, 0).findViewById(R.id.item_video_bottom).performClick();
        // The detail is built from the intent that the row tap recorded, and its controller is
        // kept so the activity can be destroyed before the record is looked for.
        ActivityController<VideoDetailActivity> detail = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        later(0);
        // 95.5 s of playback pass; the record must come out in whole seconds.
        later(95500);
        // the whole seconds the player reached (the feed's own waits may add to the 95.5 s)
        long seconds = f.d().getCurrentPositionWhenPlaying() / 1000;
        assertTrue(seconds >= 95);
        detail.get().onBackPressed();
        assertTrue(detail.get().isFinishing());
        detail.pause().stop().destroy();
        // Waits for video 1's record with the reached seconds and complete 0, for example "
        // 1:95:0".
        idleUntil(() -> records().contains(" 1:" + seconds + ":0"));
        WatchRecordActivity records = Robolectric.buildActivity(WatchRecordActivity.class).setup().get();
        // Matches the records screen's format: 95 s gives 95 / 60 = 1 and 95 % 60 = 35, so
        // "已看到01:35/03:37".
        String watched = String.format("已看到%02d:%02d/03:37", seconds / 60, seconds % 60);
        await(() -> text(records).contains("高血压的日常管理") && text(records).contains(watched));
    }

    @Test
    public void watchProgressListenerSkipsLoggedOutUsersAndRepeats() throws Exception {
        // The listener sits in a private static field of e, so reflection reads it with get(null).
        Field field = e.class.getDeclaredField("stopPlayListener");
        field.setAccessible(true);
        e.c_2 listener = (e.c_2) field.get(null);
        listener.a(4, 30000, 0);
        logIn();
        // video 4 played again once logged in: sent once, with whether it ended; the repeat is not
        listener.a(4, 605000, 1);
        listener.a(4, 10000, 0);
        // First waits for any record of video 4, then requires exactly 605:1, so neither the
        // logged-out call nor the later repeat stored its values.
        idleUntil(() -> records().contains(" 4:"));
        await(() -> records().contains(" 4:605:1"));
    }

    @Test
    public void updateDialogDownloadsThePackageAndOffersNoInstallForAnInvalidOne() throws Exception {
        MainActivity main = startMain();
        // The update dialog appears by itself once the main screen has started and loaded.
        AlertDialog dialog = (AlertDialog) dialogOf(main);
        assertEquals("检测到新版本,是否立即更新？", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(0);
        // Robolectric only records the startService intent; the test then creates the service and
        // runs its start command by hand with startId 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        // the stand-in's package is 64 KB of bytes, no valid package: the notification goes, no install
        await(() -> CacheUtils.getCacheFile("ExampleApp1.1.0.apk").length() == 64 * 1024 && notifications().isEmpty());
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        // No activity was started, so no install screen was opened for the bad package.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aForcedUpdateShowsTheDownloadAndCancelFinishes() throws Exception {
        // Setting forceEnabled in the server's version data makes the main screen's version check
        // a forced update.
        serverData("version").getAsJsonObject().addProperty("forceEnabled", 1);
        MainActivity main = startMain();
        idleUntil(() -> message(dialogOf(main)).contains("当前版本已不可用"));
        AlertDialog dialog = (AlertDialog) dialogOf(main);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(0);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        // The same dialog turns into the download progress and shows 100% once the service is
        // done.
        await(() -> message(dialogOf(main)).equals("下载中 100%"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        later(0);
        // Cancelling a forced update finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void countsAndDurationsAreFormatted() {
        // Counts below 10000 stay as digits; 123456 becomes 12.3万, while 120500 gives 12万, so a
        // zero decimal is left off.
        assertEquals("9999 1万 12.3万 12万", EntityConverter.formatCount(9999) + " " + EntityConverter.formatCount(10000)
                + " " + EntityConverter.formatCount(123456) + " " + EntityConverter.formatCount(120500));
        // Under an hour shows mm:ss; from 3600 s an hours field is added, so 3661 s gives 1:01:01.
        assertEquals("00:07 59:59 1:00:00 1:01:01", TimeUtils.formatDuration(7) + " " + TimeUtils.formatDuration(3599)
                + " " + TimeUtils.formatDuration(3600) + " " + TimeUtils.formatDuration(3661));
    }

    private MainActivity startMain() throws Exception {
        Channel.getSuggestChannel().save();
        mains.add(Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = mains.get(mains.size() - 1).get();
        idleUntil(() -> later(500) && rows(main).size() > 6);
        return main;
    }

    /**
     * The condition is checked once more after idleUntil, so the test fails if it still does not
     * hold when the wait ends.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        idleUntil(condition);
        assertTrue(condition.call());
    }

    /** Lets time pass on the main looper's clock; true. */
    private static boolean later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    /** 0 home, 1 experts, 2 followed doctors */
    private static View page(MainActivity main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** The rows of the suggested channel, below the live header. */
    private static List<View> rows(MainActivity main) {
        ViewPager pager = (ViewPager) page(main, 0).findViewById(R.id.tab_layout_pager);
        RecyclerView list = (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.recycler_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof BaseViewHolder) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static View row(MainActivity main, int index) {
        return rows(main).get(index);
    }

    /** Taps the row's lower part and starts the detail screen it opens. */
    private static VideoDetailActivity open(MainActivity main, int index) {
        row(main, index).findViewById(R.id.item_video_bottom).performClick();
        return next(main, VideoDetailActivity.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    /** The last dialog showing on this activity. */
    private static Dialog dialogOf(Activity activity) {
        Dialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != activity) context = ((ContextWrapper) context).getBaseContext();
            if (context == activity && dialog.isShowing()) last = dialog;
        }
        return last;
    }

    /**
     * Framework AlertDialogs give their message through the shadow. Others, such as the support
     * AlertDialog, are read from the android.R.id.message view, and a null dialog gives "".
     */
    private static String message(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) return String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage());
        return dialog == null ? "" : text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /**
     * getNextStartedActivity takes the recorded intent off Robolectric's queue, so each started
     * activity can be checked only once.
     */
    private static void assertStarted(Activity from, Class<?> type) {
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static List<?> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The server stand-in's data under this key. */
    private com.google.gson.JsonElement serverData(String key) throws Exception {
        Field db = server.getClass().getDeclaredField("db");
        db.setAccessible(true);
        return ((JsonObject) db.get(server)).get(key);
    }

    /** The user's watch records from /video/lup: " videoId:playTime:complete" each. */
    private static String records() throws Exception {
        StringBuilder out = new StringBuilder();
        boolean[] done = {false};
        VideoApi.loadUserVideos(UserSession.getUserId()).subscribe(r -> {
            for (VideoRecordEntity record : r.getResult()) {
                out.append(' ').append(record.getId()).append(':').append(record.getPlayTime()).append(':').append(record.getComplete());
            }
            done[0] = true;
        }, t -> done[0] = true);
        idleUntil(() -> done[0]);
        return out.toString();
    }
}
