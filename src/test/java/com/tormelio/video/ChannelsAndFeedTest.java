/*
 * UI tests of the channel chooser, the home feed, channel management, the live header and push
 * handling, all talking to the VideoServer that AppTest starts. Each test saves the Channel and
 * AllChannel rows it needs, then opens screens through start so that closeAndLogOut can tear them
 * down. It drives the main looper with waitFor. saved() renders the Channel table in sortIndex
 * order for comparison, and serverLog copies standard output so a test can check what the server
 * printed.
 */
package com.tormelio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tormelio.video.activity.ChannelManageActivity;
import com.tormelio.video.activity.ChooseChannelActivity;
import com.tormelio.video.activity.LiveActivity;
import com.tormelio.video.activity.MainActivity;
import com.tormelio.video.adapter.ChannelPagerAdapter;
import com.tormelio.video.entitys.AllChannel;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.util.UserSession;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;
import fm.jiecao.jcvideoplayer_lib.e;
import fm.jiecao.jcvideoplayer_lib.player.AliPlayer;
import server.VideoServer;

public class ChannelsAndFeedTest extends AppTest {
    /**
     * The System.out that serverLog replaced; null when a test never called it.
     */
    private PrintStream stdout;
    /**
     * The intent the home screen used to open channel management, kept for closeManage to answer.
     */
    private Intent request;
    /**
     * Controllers of every screen opened through start, in opening order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void closeAndLogOut() { // nothing stays registered for the next test
        // Reverse order closes the screens opened last first, each through pause, stop and
        // destroy.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        UserSession.getInstance().setToken("");
        UserSession.getInstance().setUserInfo(null);
        if (stdout != null) System.setOut(stdout);
    }

    @Test
    public void firstStartSavesThePickedChannelsAfterTheSuggestedOne() throws Exception {
        // With no channels saved, the home screen is expected to open the chooser on its own.
        ChooseChannelActivity chooser = open(start(MainActivity.class), ChooseChannelActivity.class);
        RecyclerView list = list(chooser, R.id.recycler_view);
        waitFor(() -> visibleText(list).contains("儿科")); // from /video/scbg
        click(chooser, R.id.title_end_text);
        // Confirming with nothing picked only shows this toast; the screen stays open.
        assertEquals("请至少选择一个频道", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        // Picks two rows; the expected save puts the suggested channel at -1 and the picked ones
        // from 0.
        tap(list, 2, R.id.item_cc_content);
        tap(list, 0, R.id.item_cc_content);
        click(chooser, R.id.title_end_text);
        assertEquals("推荐:-1 心血管:0 儿科:1 ", saved());
        assertEquals("推荐\n心血管\n儿科\n", text(open(chooser, MainActivity.class), R.id.tab_layout));
    }

    @Test
    public void chooserShowsTheSavedChannelsAndBackKeepsOnlyTheSuggestedOne() throws Exception {
        // With an AllChannel row saved, the chooser is expected to list just that row.
        new AllChannel(9, "本地频道").save();
        channel(1, "心血管", 1);
        ChooseChannelActivity chooser = start(ChooseChannelActivity.class);
        waitFor(() -> true);
        assertEquals("本地频道\n", text(chooser, R.id.recycler_view));
        click(chooser, R.id.title_end_text); // nothing picked: what is saved stays
        assertEquals("心血管:1 ", saved());
        // Picking a row and then going back must drop the saved channels except the suggested one
        // and start the home screen.
        tap(list(chooser, R.id.recycler_view), 0, R.id.item_cc_content);
        chooser.onBackPressed();
        assertEquals("推荐:-1 ", saved());
        assertTrue(chooser.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsSavedChannelsAndPagesTheirVideos() throws Exception {
        Channel.getSuggestChannel().save();
        // Saved out of sortIndex order, so the tabs must follow sortIndex and not insertion order.
        channel(2, "神经", 2);
        channel(1, "心血管", 1);
        ByteArrayOutputStream log = serverLog();
        MainActivity main = start(MainActivity.class);
        assertEquals("推荐\n心血管\n神经\n", text(main, R.id.tab_layout));
        RecyclerView list = page(main, 0);
        waitFor(() -> list.getAdapter().getItemCount() > 2);
        // Page 1 brings 20 videos.
        assertEquals(1 + 20 + 1, list.getAdapter().getItemCount()); // live header, page 1, footer
        // Row 21 is the footer; reaching it loads page 2, which brings 6 more.
        list.scrollToPosition(21);
        waitFor(() -> list.getAdapter().getItemCount() > 22);
        assertEquals(1 + 26 + 1, list.getAdapter().getItemCount());
        list.scrollToPosition(27);
        waitFor(() -> visibleText(list).contains("没有更多了"));
        // Only two pages are fetched, and the saved channels mean the channel list is never asked
        // for.
        assertFalse(log.toString().contains("pageNo=3"));
        assertFalse(log.toString().contains("/video/lmc"));
        // The listener is read by reflection so the refresh runs without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // pull to refresh
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        // A refresh keeps only the first page: 1 + 20 + 1 rows.
        await(() -> list.getAdapter().getItemCount() == 22);
        pager(main).setCurrentItem(1, false);
        waitFor(() -> page(main, 1).getAdapter().getItemCount() > 1);
        // Five videos and a footer; this channel's list has no live header.
        assertEquals(5 + 1, page(main, 1).getAdapter().getItemCount());
        assertEquals("高血压的日常管理", player(page(main, 1), 0).m);
    }

    @Test
    public void homeKeepsNamesInStepWithAllChannelAndDropsChannelsNoLongerServed() throws Exception {
        Channel.getSuggestChannel().save();
        channel(5, "骨科", 1);
        // Channel 1 is saved under an old name and channel 5 has no AllChannel row.
        channel(1, "旧名", 2);
        new AllChannel(1, "心血管").save();
        new AllChannel(2, "神经").save();
        assertEquals("推荐\n心血管\n", text(start(MainActivity.class), R.id.tab_layout));
        // Channel 1 takes the AllChannel name and keeps its sortIndex 2, while channel 5 is
        // dropped.
        assertEquals("推荐:-1 心血管:2 ", saved());
    }

    @Test
    public void anEmptyChannelListFromTheServerIsAskedForOnce() throws Exception {
        // Reflection into the server's private db, so its default channel list comes back empty.
        Field db = VideoServer.class.getDeclaredField("db");
        db.setAccessible(true);
        ((JsonObject) db.get(server)).add("defaultChannels", new JsonArray());
        Channel.getSuggestChannel().save();
        ByteArrayOutputStream log = serverLog();
        MainActivity main = start(MainActivity.class);
        // A full second of real time gives a retry loop the chance to show up.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // Splitting with limit -1 keeps a trailing empty piece, so two pieces mean exactly one
        // "/video/lmc" request.
        assertEquals(2, log.toString().split("/video/lmc", -1).length);
        assertEquals("推荐\n", text(main, R.id.tab_layout));
    }

    @Test
    public void listsShowTheNetworkErrorWhenTheServerIsDown() throws Exception {
        // Stopped before any screen loads, so each request fails in transport.
        server.stop();
        ChooseChannelActivity chooser = start(ChooseChannelActivity.class);
        // The chooser, the home feed and the live screen must each show 网络错误, the last one as a
        // toast.
        await(() -> text(chooser, R.id.recycler_view).equals("网络错误\n"));
        Channel.getSuggestChannel().save();
        channel(1, "心血管", 1);
        RecyclerView list = page(start(MainActivity.class), 0);
        await(() -> visibleText(list).equals("网络错误\n"));
        ShadowToast.reset();
        start(LiveActivity.class);
        await(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRowLeavingTheSuggestedListKeepsItsOwnPlayPosition() throws Exception {
        Channel.getSuggestChannel().save();
        channel(1, "心血管", 1);
        MainActivity main = start(MainActivity.class);
        RecyclerView list = page(main, 0);
        // Waits for both the feed rows and the live header, since the header shifts the videos
        // down one row.
        waitFor(() -> list.getAdapter().getItemCount() > 2 && main.findViewById(R.id.head_sv_name) != null);
        assertEquals("高血压的日常管理", player(list, 1).m); // row 1: the live header is row 0
        // Clicks the row's player and lets three seconds of looper time pass.
        player(list, 1).o.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 5; i <= 20; i += 5) { // far enough that the row is bound again
            list.scrollToPosition(i);
            waitFor(() -> true);
        }
        // Back at the top, row 1 is bound again from the saved data.
        list.scrollToPosition(0);
        waitFor(() -> true);
        assertEquals("高血压的日常管理", player(list, 1).m);
        assertTrue(player(list, 1).n >= 3000); // where the next start begins
    }

    @Test
    public void liveHeaderOpensTheLiveAndPushesUpdateBoth() throws Exception {
        Channel.getSuggestChannel().save();
        channel(1, "心血管", 1);
        MainActivity main = start(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.head_sv_name) != null);
        assertEquals("高血压防治直播课\n", text(main, R.id.head_sv_name));
        // Notification 7 has the same id that push sends, so the test can see whether the app
        // cancels it.
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        click(main, R.id.head_sv_name);
        // The live screen shares its player state with the home header, as the check on f_3
        // compares.
        LiveActivity live = open(main, LiveActivity.class);
        AliPlayer player = (AliPlayer) live.findViewById(R.id.live_video_player);
        assertTrue(player.d());
        assertTrue(player.f_3 == ((AliPlayer) main.findViewById(R.id.head_sv_player)).f_3);
        assertEquals("张明主任在线答疑\n", text(live, R.id.live_introduction));

        // A push of type 2 must leave the live screen, the header and notification 7 alone.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":2,\"liveOpen\":false}");
        assertFalse(live.isFinishing());
        assertNotNull(main.findViewById(R.id.head_sv_name));
        assertNotNull(shadowOf(notifications).getNotification(7));
        // Type 1 with liveOpen false closes the live screen with a toast, removes the header and
        // cancels notification 7.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":1,\"liveOpen\":false}");
        assertTrue(live.isFinishing());
        assertFalse(player.d());
        assertEquals("该直播已结束", ShadowToast.getTextOfLatestToast());
        assertNull(main.findViewById(R.id.head_sv_name));
        assertNull(shadowOf(notifications).getNotification(7));
        // liveOpen true brings the header back.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"type\":1,\"liveOpen\":true}");
        await(() -> main.findViewById(R.id.head_sv_name) != null);
    }

    @Test
    public void anOpenedLiveNotificationStartsTheLiveWhichLoadsAndEndsItself() throws Exception {
        // Opening a push for a closed live starts nothing.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":1,\"liveOpen\":false}");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":1,\"liveOpen\":true}");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), intent.getComponent().getClassName());
        LiveActivity live = start(LiveActivity.class, intent);
        await(() -> ((AliPlayer) live.findViewById(R.id.live_video_player)).d());
        assertEquals("张明主任在线答疑\n", text(live, R.id.live_introduction));

        Field db = VideoServer.class.getDeclaredField("db"); // the live ends on the server
        db.setAccessible(true);
        ((JsonObject) db.get(server)).getAsJsonObject("live").addProperty("open", false);
        // A second live screen from the same intent now finds the live closed and finishes itself.
        LiveActivity ended = start(LiveActivity.class, intent);
        await(ended::isFinishing);
        assertEquals("该直播已结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelManageEditsAndSavesLocallyWhenLoggedOut() throws Exception {
        Channel.getSuggestChannel().save();
        MainActivity main = start(MainActivity.class);
        waitFor(() -> pager(main).getAdapter().getCount() == 4); // one channel saved: /video/lmc
        assertEquals("推荐\n心血管\n神经\n儿科\n", text(main, R.id.tab_layout));
        // Opened with only the suggested channel saved, so the channel list shown came from the
        // server.
        ChannelManageActivity manage = openManage(main);
        RecyclerView mine = list(manage, R.id.channel_manage_my_channel);
        RecyclerView suggest = list(manage, R.id.channel_manage_suggest_channel);
        assertEquals("推荐\n心血管\n神经\n儿科\n", visibleText(mine));
        assertEquals("妇产\n骨科\n养生\n", visibleText(suggest));
        click(manage, R.id.channel_manage_edit);
        // In edit mode the suggested channel at row 0 has no delete button while the others do.
        assertEquals(View.GONE, holder(mine, 0).findViewById(R.id.item_mc_delete).getVisibility());
        assertEquals(View.VISIBLE, holder(mine, 1).findViewById(R.id.item_mc_delete).getVisibility());
        // Deletes 神经 from row 2 of the user's list and adds 骨科 from row 2 of the suggested list.
        tap(mine, 2, R.id.item_mc_delete);
        tap(suggest, 2, 0);
        assertEquals("推荐\n心血管\n儿科\n骨科\n", visibleText(mine));
        assertEquals("神经\n妇产\n养生\n", visibleText(suggest));
        drag(mine, 3, 0); // the suggested channel stays first
        // 骨科 ends at row 1, not 0, since the suggested channel keeps its place.
        assertEquals("推荐\n骨科\n心血管\n儿科\n", visibleText(mine));
        // Leaving edit mode saves the order, numbered from 1 after the suggested channel.
        click(manage, R.id.channel_manage_edit);
        assertEquals("推荐:-1 骨科:1 心血管:2 儿科:3 ", saved());
        closeManage(main, manage);
        assertEquals("推荐\n骨科\n心血管\n儿科\n", text(main, R.id.tab_layout));
        pager(main).setCurrentItem(1, false);
        waitFor(() -> page(main, 1).getAdapter().getItemCount() > 1);
        assertEquals("腰椎间盘突出微创手术", player(page(main, 1), 0).m);
    }

    @Test
    public void channelManageSendsTheOrderToTheServerWhenLoggedIn() throws Exception {
        // Logged in as the first seed user, whose channel list from the server includes 养生.
        logIn();
        Channel.getSuggestChannel().save();
        MainActivity main = start(MainActivity.class);
        waitFor(() -> text(main, R.id.tab_layout).contains("养生"));
        ChannelManageActivity manage = openManage(main);
        RecyclerView mine = list(manage, R.id.channel_manage_my_channel);
        assertEquals("推荐\n心血管\n神经\n养生\n", visibleText(mine));
        click(manage, R.id.channel_manage_edit);
        tap(mine, 2, R.id.item_mc_delete);
        tap(list(manage, R.id.channel_manage_suggest_channel), 2, 0);
        tap(list(manage, R.id.channel_manage_suggest_channel), 0, 0); // the deleted 神经 back
        click(manage, R.id.channel_manage_edit);
        // the list comes back from the server (妇产 and 神经 now have their ids there), in the order sent
        waitFor(() -> {
            // Waits for the server's reply: five rows, the fourth with channelId 4 and the fifth
            // with a netId.
            List<Channel> c = Channel.order("sortIndex asc").find(Channel.class);
            return c.size() == 5 && c.get(3).getChannelId() == 4 && c.get(4).getNetId() > 0;
        });
        assertEquals("推荐\n心血管\n养生\n妇产\n神经\n", visibleText(mine));
        // The server's order numbers the channels from 0 after the suggested one.
        assertEquals("推荐:-1 心血管:0 养生:1 妇产:2 神经:3 ", saved());
        closeManage(main, manage);
        assertEquals("推荐\n心血管\n养生\n妇产\n神经\n", text(main, R.id.tab_layout));
    }

    /** next(from, type) whose activity the test closes. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    private ChannelManageActivity openManage(MainActivity main) throws Exception {
        click(main, R.id.home_channel_manage);
        // Peek leaves the intent queued, so open can still take it with getNextStartedActivity.
        request = shadowOf(main).peekNextStartedActivity();
        ChannelManageActivity manage = open(main, ChannelManageActivity.class);
        // Waits until the suggested channels have loaded.
        waitFor(() -> list(manage, R.id.channel_manage_suggest_channel).getAdapter().getItemCount() > 0);
        return manage;
    }

    /** Closes the screen and hands its result to the home screen. */
    private void closeManage(MainActivity main, ChannelManageActivity manage) throws Exception {
        click(manage, R.id.channel_manage_close);
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        // Robolectric does not deliver the result by itself; this hands it to the home screen with
        // the saved request intent.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> true);
    }

    private <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        started.add(Robolectric.buildActivity(type, intent).setup());
        // The activity of the controller just added.
        return type.cast(started.get(started.size() - 1).get());
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // waitFor(() -> true) is one round: 100 ms of looper time, then one more idle.
        waitFor(() -> true);
    }

    private static String text(Activity activity, int id) {
        return visibleText(activity.findViewById(id));
    }

    private static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    private static ViewPager pager(Activity main) {
        return (ViewPager) main.findViewById(R.id.tab_layout_pager);
    }

    private static RecyclerView page(Activity main, int position) {
        // The page's fragment from ChannelPagerAdapter, and the recycler_view inside its view.
        return (RecyclerView) ((ChannelPagerAdapter) pager(main).getAdapter()).getItem(position).getView().findViewById(R.id.recycler_view);
    }

    private static e player(RecyclerView list, int position) {
        return (e) holder(list, position).findViewById(R.id.item_video);
    }

    private static View holder(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so a row off
        // screen fails here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view with the id in the row (0: the row itself). */
    private static void tap(RecyclerView list, int position, int id) throws Exception {
        View row = holder(list, position);
        (id == 0 ? row : row.findViewById(id)).performClick();
        waitFor(() -> true);
    }

    /** Long-presses the row and drags it left past the row at {@code to}. */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        View row = holder(list, from);
        // The drag runs along x only, from the row's centre.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Ten pixels past the target's left edge, e.g. a row at left 300 and a target at 0 give
        // 310.
        float distance = row.getLeft() - holder(list, to).getLeft() + 10;
        row.performLongClick();
        // 22 events: DOWN at step 0, MOVE at steps 1 to 20, each a twentieth further, and UP at
        // step 21 at the full distance.
        for (int i = 0; i <= 21; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x - distance * Math.min(i, 20) / 20, y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
            waitFor(() -> true);
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Unlike waitFor, this fails the test when the condition is still false after the wait.
        waitFor(condition);
        assertTrue(condition.call());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper clock 100 ms before checking, so delayed posts run;
        // idleUntil also sleeps 10 ms of real time between rounds.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private static void channel(int channelId, String name, int sortIndex) {
        // The first constructor argument is channelId + 10, e.g. 11 for channel 1.
        Channel c = new Channel(channelId + 10, name);
        c.setChannelId(channelId);
        c.setSortIndex(sortIndex);
        c.save();
    }

    private static String saved() {
        StringBuilder s = new StringBuilder();
        // Each row as name, colon, sortIndex and a space, e.g. "推荐:-1 心血管:0 ".
        for (Channel c : Channel.order("sortIndex asc").find(Channel.class)) {
            s.append(c.getChannelName()).append(':').append(c.getSortIndex()).append(' ');
        }
        return s.toString();
    }

    /** Sends a JPush broadcast to the app as the push service would. */
    private static void push(String action, String extra) throws Exception {
        // The category is the app's package so that the app's receiver matches the broadcast.
        Intent intent = new Intent(action).addCategory("com.tormelio.video");
        // Notification id 7 matches the notification the live test posts.
        intent.putExtra(JPushInterface.EXTRA_EXTRA, extra).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        waitFor(() -> true);
    }

    /** What the server stand-in logs from now on. */
    private ByteArrayOutputStream serverLog() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The original stream is kept for writing through and for the restore in closeAndLogOut.
        PrintStream out = stdout = System.out;
        // Every byte goes both to the real output and to log; auto-flush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        return log;
    }
}
