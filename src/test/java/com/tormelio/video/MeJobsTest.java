/*
 * Robolectric tests that drive the Me tab and every screen it opens, against the test server that
 * VideoApi calls reach. The screens covered are the login gates, profile editing with a camera or
 * gallery avatar that is cropped and uploaded, the comment and watch-record lists with select-all
 * and delete-after-confirm, feedback, contact and settings. Each test builds activities, clicks
 * views by id, then uses await to idle the main looper until an asynchronous result shows. Server
 * state is changed or read back directly with fetch. The UserSession singleton outlives each test,
 * so forgetSession clears it on both sides of every test.
 */
package com.tormelio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelio.video.activity.*;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.entitys.Expert;
import com.tormelio.video.entitys.VideoEntity;
import com.tormelio.video.util.PrefsHelper;
import com.tormelio.video.util.UserSession;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;

/** The Me tab and the screens it opens. */
public class MeJobsTest extends AppTest {

    /**
     * Runs both before and after each test, so a login made in one test never carries over into
     * the next one's starting look.
     */
    @Before
    @After
    public void forgetSession() {
        UserSession.getInstance().setToken("");
        UserSession.getInstance().setUserInfo(null);
    }

    @Test
    public void meTabShowsTheLoggedOutLookThenTheUserAndRefreshes() throws Exception {
        // No one is logged in here, so the tab shows the login entry and hides the nickname.
        MainActivity out = meTab();
        assertEquals(View.VISIBLE, out.findViewById(R.id.me_login).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.me_nickName_n).getVisibility());
        // While logged out, the watch record entry leads to LoginActivity, but feedback opens
        // directly.
        click(out, R.id.me_watch_record);
        assertEquals(LoginActivity.class.getName(), started(out));
        click(out, R.id.me_feedback);
        assertEquals(FeedbackActivity.class.getName(), started(out));

        logIn();
        // A new MainActivity is built after logging in, and the tab is switched again on it.
        MainActivity main = meTab();
        // The unread badge arrives asynchronously, so the test waits for it to read "1" before it
        // checks the nickname.
        await(() -> text(main, R.id.me_message_num).equals("1"));
        assertEquals("小李", text(main, R.id.me_nickName_n));
        // The nickname is changed on the server behind the screen's back, so only the
        // pull-to-refresh below can bring "老李" onto the tab.
        fetch(VideoApi.updateUserName("老李"));
        pull((SwipeRefreshLayout) main.findViewById(R.id.me_swipe_refresh));
        await(() -> text(main, R.id.me_nickName_n).equals("老李"));
        click(main, R.id.me_watch_record);
        assertEquals(WatchRecordActivity.class.getName(), started(main));
        click(main, R.id.me_message_linear);
        assertEquals(LeaveMessageActivity.class.getName(), started(main));
        // Opening the message list hides the unread badge.
        assertEquals(View.GONE, main.findViewById(R.id.me_message_num).getVisibility());
    }

    @Test
    public void unreadBadgeIsTheSumOverAllCommentedVideos() throws Exception {
        // A second account logs in and adds two comments, then the session is dropped and the
        // default user logs back in.
        logIn(start(LoginMobileActivity.class), "13800000002", "654321");
        fetch(VideoApi.addComment(3, 2, "一"));
        fetch(VideoApi.addComment(3, 2, "二"));
        forgetSession();
        logIn();
        MainActivity main = meTab();
        await(() -> main.findViewById(R.id.me_message_num).getVisibility() == View.VISIBLE);
        // The badge counts unread comments across all the user's videos: the 1 seen in the first
        // test plus these 2 gives 3.
        assertEquals("3", text(main, R.id.me_message_num));
    }

    @Test
    public void editProfileChangesNicknameAndAvatar() throws Exception {
        logIn();
        MainActivity main = meTab();
        // The intent that opens the editor is kept, because its result is handed back to main by
        // hand at the end.
        click(main, R.id.me_nickName_n);
        Intent open = shadowOf(main).getNextStartedActivity();
        ChangeUserInfoActivity edit = Robolectric.buildActivity(ChangeUserInfoActivity.class, open).setup().get();
        assertEquals("小李", text(edit, R.id.me_nickName));
        type(edit, R.id.me_nickName, "小李医生");
        // Saving sends the new nickname; the toast comes after the server answers, hence the wait.
        click(edit, R.id.title_end_text);
        await(() -> "昵称修改成功".equals(ShadowToast.getTextOfLatestToast()));

        // In the avatar dialog, item 1 picks from the gallery (ACTION_PICK) and item 0 takes a
        // photo, as the camera test shows.
        click(edit, R.id.me_head);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // writeImage puts a real 4x4 PNG behind the URI, so the crop step receives a readable
        // file.
        Uri photo = writeImage(Uri.fromFile(new File(edit.getCacheDir(), "photo.png")));
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        // After the gallery result, the screen starts a crop of the picked photo and names its own
        // EXTRA_OUTPUT, where the test writes the cropped image.
        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals(photo, crop.getData());
        Uri cropped = writeImage((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // Uploaded files are served under /o/file/, and both the local session and the server's
        // user record must point there.
        String uploaded = server.getBaseUrl() + "/o/file/";
        await(() -> UserSession.getInstance().getUserInfo().getPortraitUrl().startsWith(uploaded));
        assertTrue(fetch(VideoApi.getUserInfo(1)).getResult().getUserinfo().getPortraitUrl().startsWith(uploaded));

        // Robolectric does not pass results between activities on its own, so the result code the
        // editor sets on back is delivered to main here, which then shows the new nickname.
        edit.onBackPressed();
        shadowOf(main).receiveResult(open, shadowOf(edit).getResultCode(), null);
        assertEquals("小李医生", text(main, R.id.me_nickName_n));
    }

    @Test
    public void cameraAvatarIsWrittenThroughAContentUriThenCroppedAndUploaded() throws Exception {
        logIn();
        ChangeUserInfoActivity edit = start(ChangeUserInfoActivity.class);
        click(edit, R.id.me_head);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(edit).getNextStartedActivity();
        // On the camera path, EXTRA_OUTPUT must be a content URI and the intent must grant write
        // permission, so the camera app can store the photo.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        writeImage(photo);
        // The camera returns no data intent, so the screen has to read the photo from the URI it
        // handed out.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(edit).getNextStartedActivity();
        // The crop input is a non-empty file path, so the content-URI photo has been copied out to
        // a file before cropping.
        assertTrue(new File(crop.getData().getPath()).length() > 0);
        writeImage((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The crop also returns no data, so the upload reads the image from the crop's own
        // EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        await(() -> UserSession.getInstance().getUserInfo().getPortraitUrl().startsWith(server.getBaseUrl() + "/o/file/"));
    }

    @Test
    public void profileRules() throws Exception {
        logIn();
        ChangeUserInfoActivity edit = start(ChangeUserInfoActivity.class);
        // Saving an unchanged nickname sends nothing and shows no toast.
        click(edit, R.id.title_end_text);
        assertNull(ShadowToast.getTextOfLatestToast());
        type(edit, R.id.me_nickName, "");
        click(edit, R.id.title_end_text);
        // An empty nickname is refused locally with a toast, and the server copy stays "小李".
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("小李", fetch(VideoApi.getUserInfo(1)).getResult().getUserinfo().getNickname());
    }

    @Test
    public void myCommentsListThenSelectAllAndDeleteAfterTheConfirm() throws Exception {
        logIn();
        LeaveMessageActivity list = start(LeaveMessageActivity.class);
        View root = list.getWindow().getDecorView();
        await(() -> visibleText(root).contains("儿童发烧的家庭护理"));
        assertTrue(visibleText(root).contains("高血压的日常管理"));
        // title_end_text enters edit mode and title_start_text selects all, so the delete button
        // counts both comments.
        click(list, R.id.title_end_text);
        click(list, R.id.title_start_text);
        assertEquals("删除（2）", text(list, R.id.btn_leaveMessage));
        click(list, R.id.btn_leaveMessage);
        confirm(AlertDialog.BUTTON_POSITIVE);
        await(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(visibleText(root).contains("高血压的日常管理"));

        // A fresh list shows the empty view, which proves the delete reached the server and not
        // just the adapter.
        LeaveMessageActivity again = start(LeaveMessageActivity.class);
        await(() -> again.findViewById(R.id.leave_msg_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void commentSelectionRules() throws Exception {
        logIn();
        LeaveMessageActivity list = start(LeaveMessageActivity.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycle_leaveMessage);
        await(() -> visibleText(rows).contains("儿童发烧的家庭护理"));
        click(list, R.id.title_end_text);
        click(list, R.id.btn_leaveMessage);
        // With nothing selected, the delete button only toasts.
        assertEquals("请选择需要删除的评论", ShadowToast.getTextOfLatestToast());
        // Tapping a row toggles its selection, so two taps take the count from 1 back to 0.
        row(rows, "儿童发烧的家庭护理").performClick();
        assertEquals("删除（1）", text(list, R.id.btn_leaveMessage));
        row(rows, "儿童发烧的家庭护理").performClick();
        assertEquals("删除（0）", text(list, R.id.btn_leaveMessage));
        click(list, R.id.title_start_text);
        click(list, R.id.btn_leaveMessage);
        // Cancelling the confirm keeps both comments on the server.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, fetch(VideoApi.loadMessages(1)).getResult().size());
        row(rows, "儿童发烧的家庭护理").performClick();
        click(list, R.id.btn_leaveMessage);
        confirm(AlertDialog.BUTTON_POSITIVE);
        await(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        click(list, R.id.btn_leaveMessage); // the one left is not picked
        assertEquals("请选择需要删除的评论", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchRecordsListOpenAtThePositionAndDelete() throws Exception {
        logIn();
        WatchRecordActivity records = start(WatchRecordActivity.class);
        RecyclerView rows = (RecyclerView) records.findViewById(R.id.recycle_watchRecord);
        await(() -> visibleText(rows).contains("偏头痛发作怎么办"));
        row(rows, "偏头痛发作怎么办").performClick();
        Intent detail = shadowOf(records).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The entity passed to the detail screen carries the saved position, 95000 ms, which is
        // the "01:35" of 05:14 shown in recordRules.
        assertEquals(95000, ((VideoEntity) detail.getSerializableExtra("EXTRA_ACTIVITY")).getTimeNow());

        click(records, R.id.title_end_text);
        row(rows, "偏头痛发作怎么办").performClick();
        assertEquals("删除（1）", text(records, R.id.btn_watchRecord));
        click(records, R.id.btn_watchRecord);
        confirm(AlertDialog.BUTTON_POSITIVE);
        await(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the only record switches the list to its empty view, and the server list is
        // empty too.
        assertEquals(View.VISIBLE, records.findViewById(R.id.watch_record_empty).getVisibility());
        assertTrue(fetch(VideoApi.loadUserVideos(1)).getResult().isEmpty());
    }

    @Test
    public void recordRules() throws Exception {
        logIn();
        // Sends watch progress for video 1; its 217 seconds are 3×60+37, the "03:37" shown on its
        // finished row.
        fetch(VideoApi.uploadWatchProgress(1, 1, 217, 1));
        WatchRecordActivity records = start(WatchRecordActivity.class);
        RecyclerView rows = (RecyclerView) records.findViewById(R.id.recycle_watchRecord);
        await(() -> visibleText(rows).contains("高血压的日常管理"));
        assertTrue(visibleText(row(rows, "高血压的日常管理")).contains("已看完/03:37"));
        assertTrue(visibleText(row(rows, "偏头痛发作怎么办")).contains("已看到01:35/05:14"));
        row(rows, "高血压的日常管理").performClick();
        // A finished video reopens with position 0, so it starts from the beginning instead of at
        // the end.
        assertEquals(0, ((VideoEntity) shadowOf(records).getNextStartedActivity().getSerializableExtra("EXTRA_ACTIVITY")).getTimeNow());

        click(records, R.id.title_end_text);
        click(records, R.id.btn_watchRecord);
        assertEquals("请选择需要删除的视频", ShadowToast.getTextOfLatestToast());
        click(records, R.id.title_start_text);
        assertEquals("删除（2）", text(records, R.id.btn_watchRecord));
        // A second tap on title_end_text leaves edit mode, which clears the selection to 0 and
        // hides the delete button.
        click(records, R.id.title_end_text);
        assertEquals("删除（0）", text(records, R.id.btn_watchRecord));
        assertEquals(View.GONE, records.findViewById(R.id.btn_watchRecord).getVisibility());
    }

    @Test
    public void feedbackIsSentAndTheScreenCloses() throws Exception {
        FeedbackActivity feedback = start(FeedbackActivity.class);
        // Whitespace-only text counts as empty: the hint is toasted and the screen stays open.
        type(feedback, R.id.feedback_edit, "   ");
        click(feedback, R.id.feedback_submit);
        assertEquals(feedback.getString(R.string.feedback_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        type(feedback, R.id.feedback_edit, "希望增加夜间模式");
        click(feedback, R.id.feedback_submit);
        await(feedback::isFinishing);
    }

    @Test
    public void contactUsShowsTheServerText() throws Exception {
        MainActivity main = meTab();
        click(main, R.id.me_contact_us);
        // The contact dialog fills in after the server replies, so every shown dialog is searched
        // until one holds the server's text.
        await(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> visibleText(d.getWindow().getDecorView()).contains("客服邮箱：service@example.com")));
    }

    @Test
    public void settingsClearCacheAboutAndLogOut() throws Exception {
        logIn();
        MainActivity main = meTab();
        // Waits until channels and experts are cached, so that logout's clearing of them can be
        // seen.
        await(() -> Channel.findAll(Channel.class).size() > 1 && !Expert.findAll(Expert.class).isEmpty());
        File junk = new File(main.getCacheDir(), "junk");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // 2048 bytes of junk make the cache size label non-empty before clearing.
            out.write(new byte[2048]);
        }
        click(main, R.id.me_setting);
        SettingActivity settings = next(main, SettingActivity.class);
        assertFalse(text(settings, R.id.setting_cache_size).isEmpty());
        click(settings, R.id.setting_clear_cache);
        assertFalse(junk.exists());
        // Clearing the cache deletes the file and blanks the size label.
        assertEquals("", text(settings, R.id.setting_cache_size));

        click(settings, R.id.setting_about);
        AboutUsActivity about = next(settings, AboutUsActivity.class);
        assertEquals("V 1.0.2", text(about, R.id.about_version));
        assertTrue(((ImageView) about.findViewById(R.id.about_qr_code)).getDrawable() instanceof BitmapDrawable);

        click(settings, R.id.setting_logout);
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Logout drops the session and the cached experts, keeps push running with its KEY_JPUSH
        // value, and leaves one channel with id -1.
        assertTrue(UserSession.isTokenEmpty());
        assertNull(UserSession.getInstance().getUserInfo());
        assertFalse(JPushInterface.isPushStopped(main));
        assertTrue(PrefsHelper.getString("KEY_JPUSH").startsWith("a_"));
        assertTrue(Expert.findAll(Expert.class).isEmpty());
        List<Channel> channels = Channel.findAll(Channel.class);
        assertEquals(1, channels.size());
        assertEquals(-1, channels.get(0).getChannelId());
        // The restart of MainActivity is started from the application context, so it is read from
        // the application's shadow and not the activity's.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * Saves the suggested channel when none is cached, so MainActivity always has a channel to
     * show, then idles the looper so the tab switch settles.
     */
    private MainActivity meTab() throws Exception {
        if (Channel.findAll(Channel.class).isEmpty()) Channel.getSuggestChannel().save();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.main_tab_me);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Checks the condition once more after idling, so the test fails at this point if the
     * condition never came true.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        idleUntil(condition);
        assertTrue(condition.call());
    }

    /**
     * setup() runs the activity through create, start and resume.
     */
    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Takes the next started intent off the queue, so each call sees a different start.
     */
    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Goes through the content resolver, so the same code writes to both file and content URIs;
     * returns the URI for chaining.
     */
    private static Uri writeImage(Uri uri) throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    /**
     * Errors are ignored, so a failed call leaves nothing to return and the result is null once
     * idling ends.
     */
    private static <T> T fetch(Observable<T> call) throws Exception {
        AtomicReference<T> got = new AtomicReference<>();
        call.subscribe(got::set, e -> { });
        idleUntil(() -> got.get() != null);
        return got.get();
    }

    /**
     * Clicks one button of the latest dialog, then idles so its handler and any work it posts have
     * run.
     */
    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown row holding the title, once the list has laid out its last change. */
    private static View row(RecyclerView rows, String title) {
        // Idles 50 ms so pending layout passes finish; only laid-out children are searched, and
        // the first row whose text contains the title wins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (visibleText(rows.getChildAt(i)).contains(title)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** Pulls the list down as a user would: the layout's refresh listener runs. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called just as a finished pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
