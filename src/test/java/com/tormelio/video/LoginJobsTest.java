/*
 * Runs the login, registration, password reset and change, and session storage flows through their
 * real activities under Robolectric. It reads sent codes through the server that AppTest provides.
 * Screens are built with start and filled with type. click idles the main looper after the tap so
 * that local checks settle, and answers from the network are waited on with idleUntil. Results
 * passed between screens are delivered by hand with receiveResult, and setIsTaskRoot decides
 * whether a closing login screen also opens the main screen. loggedOut resets the in-memory
 * session and the WeChat auth answer before and after each test.
 */
package com.tormelio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.p.library.util.DesCipher;
import com.tormelio.video.activity.LoginActivity;
import com.tormelio.video.activity.LoginMobileActivity;
import com.tormelio.video.activity.MainActivity;
import com.tormelio.video.activity.RegisterActivity;
import com.tormelio.video.activity.ResetPswActivity;
import com.tormelio.video.activity.SettingActivity;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.Channel;
import com.tormelio.video.util.PrefsHelper;
import com.tormelio.video.util.UserSession;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;

/** WeChat and phone login, register, find and change password. */
public class LoginJobsTest extends AppTest {

    @Before
    @After
    public void loggedOut() {
        // the session keeps its values in memory across tests: log out through the app's own setters
        UserSession.getInstance().setToken("");
        UserSession.getInstance().setUserInfo(null);
        // Clears any auth answer set by installWeChat in an earlier test.
        UMShareAPI.setAuthResult(null);
    }

    @Test
    public void wechatLoginSyncsTheLocalChannelsOnAFirstLoginAndRefreshesTheMainScreen() throws Exception {
        Channel.getSuggestChannel().save();
        // A local channel with channel id 5 is saved before login, so a first login has something
        // to send.
        Channel local = new Channel(0, "骨科");
        local.setChannelId(5);
        local.save();
        // The main screen is built before login, so the test can check that the nickname it shows
        // changes afterwards.
        MainActivity main = start(MainActivity.class);
        installWeChat("unionid", "wx-union-0009", "access_token", "wx-token");
        // With WeChat present, the login screen starts the WeChat sign-in on its own and closes
        // when that is done. No taps are needed.
        LoginActivity login = start(LoginActivity.class);
        // the main screen lies beneath
        shadowOf(login).setIsTaskRoot(false);
        idleUntil(login::isFinishing);
        assertEquals("登录成功", toast());
        assertEquals("微信用户0009", text(main, R.id.me_nickName_n));
        // the first login sent the local channel to /video/umcs: the server now lists it for this user
        List<Channel> mine = await(VideoApi.loadChannels()).getResult();
        assertEquals(1, mine.size());
        assertEquals(5, mine.get(0).getChannelId());
    }

    @Test
    public void wechatErrorsShowAToastAndClose() throws Exception {
        // Called with no pairs, the auth answer is null, and the login reports that it cannot
        // reach WeChat.
        installWeChat();
        LoginActivity login = start(LoginActivity.class);
        idleUntil(login::isFinishing);
        assertEquals("无法连接微信", toast());

        // an authorization without a unionid: the server refuses and no token stays
        UserSession.getInstance().setToken("old");
        installWeChat("access_token", "wx-token");
        LoginActivity again = start(LoginActivity.class);
        idleUntil(again::isFinishing);
        assertEquals("微信授权失败", toast());
        assertTrue(UserSession.isTokenEmpty());
    }

    @Test
    public void phoneLoginWithoutWeChatReturnsToTheMainScreenShowingTheNickname() throws Exception {
        Channel.getSuggestChannel().save();
        MainActivity main = start(MainActivity.class);
        LoginActivity login = start(LoginActivity.class);
        shadowOf(login).setIsTaskRoot(false);
        // Without WeChat, the login screen opens the phone login, which next picks up.
        LoginMobileActivity mobile = next(login, LoginMobileActivity.class);
        type(mobile, R.id.login_mobile, "13800000001");
        type(mobile, R.id.login_psw, "123456");
        click(mobile, R.id.login_login_submit);
        idleUntil(mobile::isFinishing);
        // The phone login only sets its result. The test hands that result to the login screen,
        // which then closes and refreshes the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(mobile).getResultCode());
        shadowOf(login).receiveResult(mobile.getIntent(), Activity.RESULT_OK, null);
        idleUntil(login::isFinishing);
        assertEquals("小李", text(main, R.id.me_nickName_n));
    }

    @Test
    public void phoneLoginChecksPhoneThenPasswordAndShowsTheServerMessage() throws Exception {
        LoginMobileActivity mobile = start(LoginMobileActivity.class);
        // The checks run in order. An empty phone number flags the phone field first, and a number
        // alone then flags the password field.
        click(mobile, R.id.login_login_submit);
        assertNotNull(error(mobile, R.id.login_mobile));
        type(mobile, R.id.login_mobile, "13800000001");
        click(mobile, R.id.login_login_submit);
        assertNull(error(mobile, R.id.login_mobile));
        assertNotNull(error(mobile, R.id.login_psw));
        type(mobile, R.id.login_psw, "000000");
        click(mobile, R.id.login_login_submit);
        // A wrong password reaches the server, which answers with a message shown in an alert. The
        // screen stays open and no token is stored.
        idleUntil(() -> alertText() != null);
        assertTrue(alertText().contains("密码错误"));
        assertFalse(mobile.isFinishing());
        assertTrue(UserSession.isTokenEmpty());
    }

    @Test
    public void registerSendsCodesThenRegistersAndLogsIn() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        LoginMobileActivity mobile = next(login, LoginMobileActivity.class);
        // The title's end text opens registration from the phone login.
        click(mobile, R.id.title_end_text);
        RegisterActivity register = next(mobile, RegisterActivity.class);
        type(register, R.id.login_register_mobile, "13900000009");
        click(register, R.id.register_get_identify);
        // Once a code is sent, the button's text becomes a countdown beginning with the
        // "remaining" text.
        idleUntil(() -> text(register, R.id.register_get_identify).startsWith("剩余"));
        assertNotNull(server.getLastCode("13900000009"));
        // the voice code: confirm, then the link hides
        click(register, R.id.register_get_voice_code);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View voice = register.findViewById(R.id.register_get_voice_code);
        idleUntil(() -> voice.getVisibility() == View.GONE);
        assertEquals(View.GONE, voice.getVisibility());
        // The code typed is the last one the server recorded for this number.
        type(register, R.id.login_register_identify, server.getLastCode("13900000009"));
        type(register, R.id.login_register_psw, "abc123");
        click(register, R.id.login_register_submit);
        idleUntil(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("用户0009", UserSession.getInstance().getUserInfo().getNickname());
        // the phone login, as the task's root, opens the main screen as it closes
        shadowOf(mobile).receiveResult(register.getIntent(), Activity.RESULT_OK, null);
        assertTrue(mobile.isFinishing());
        assertEquals(MainActivity.class.getName(), started(mobile));
        // and hands the login on to the see-through login, which closes too
        shadowOf(login).receiveResult(mobile.getIntent(), shadowOf(mobile).getResultCode(), null);
        assertTrue(login.isFinishing());
        assertEquals("登录成功", toast());
    }

    @Test
    public void registerChecksItsFieldsInOrder() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        // a registered number is reported as soon as it has eleven digits
        type(register, R.id.login_register_mobile, "13800000001");
        // The number is checked as soon as its eleventh digit is typed, with no submit, so the
        // toast can only be waited for.
        idleUntil(() -> "该手机号已注册".equals(toast()));
        assertEquals("该手机号已注册", toast());
        type(register, R.id.login_register_mobile, "");
        click(register, R.id.login_register_submit);
        assertNotNull(error(register, R.id.login_register_mobile));
        // Seven digits pass the submit's empty check on the phone field, and the code field is
        // flagged next.
        type(register, R.id.login_register_mobile, "1390000");
        click(register, R.id.login_register_submit);
        assertNull(error(register, R.id.login_register_mobile));
        assertNotNull(error(register, R.id.login_register_identify));
        type(register, R.id.login_register_identify, "123456");
        click(register, R.id.login_register_submit);
        assertNull(error(register, R.id.login_register_identify));
        // The expected error is read from the string resource, so the check follows the app's
        // text.
        assertEquals(register.getString(R.string.no_pwd), error(register, R.id.login_register_psw));
        // Five characters are one short of the six-character minimum.
        type(register, R.id.login_register_psw, "abc12");
        click(register, R.id.login_register_submit);
        assertEquals("密码长度至少6位", error(register, R.id.login_register_psw));
        // a short number asks for no code
        click(register, R.id.register_get_identify);
        assertTrue(alertText().contains("手机号格式不正确"));
    }

    @Test
    public void passwordBoxesDropCharactersTheyDoNotAllow() throws Exception {
        // Both screens use the same password field id, so one loop checks both.
        Activity[] screens = {start(RegisterActivity.class),
                start(ResetPswActivity.class)};
        for (Activity screen : screens) {
            EditText psw = screen.findViewById(R.id.login_register_psw);
            psw.requestFocus();
            // Each key is inserted at the caret one at a time. Letters, digits, "@" and "_" are
            // kept, while the CJK character, the space and the accented letter are dropped, which
            // leaves five characters and the caret at 5.
            for (String key : new String[]{"a", "B", "3", "中", "@", " ", "é", "_"}) {
                psw.getText().insert(psw.getSelectionStart(), key);
            }
            assertEquals("aB3@_", psw.getText().toString());
            assertEquals(5, psw.getSelectionStart());
            // a paste at the caret holding one character not allowed is dropped whole
            psw.setSelection(2);
            // The pasted text holds a space, so the whole insert is refused, and both the text and
            // the caret stay as they were.
            psw.getText().insert(2, "xy z");
            assertEquals("aB3@_", psw.getText().toString());
            assertEquals(2, psw.getSelectionStart());
        }
    }

    @Test
    public void findPasswordSetsANewPasswordThatLogsIn() throws Exception {
        LoginMobileActivity mobile = start(LoginMobileActivity.class);
        click(mobile, R.id.login_forgot_psw);
        ResetPswActivity reset = next(mobile, ResetPswActivity.class);
        // Reached from the phone login, the reset screen asks for the phone number.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.login_register_mobile).getVisibility());
        type(reset, R.id.login_register_mobile, "13800000002");
        click(reset, R.id.register_get_identify);
        idleUntil(() -> server.getLastCode("13800000002") != null);
        type(reset, R.id.login_register_identify, server.getLastCode("13800000002"));
        type(reset, R.id.login_register_psw, "new-pass");
        click(reset, R.id.login_register_submit);
        idleUntil(reset::isFinishing);
        assertEquals("密码重置成功", toast());
        // Logging in with the new password has to close the login screen, which shows that the
        // server accepted the new password.
        assertTrue(login("13800000002", "new-pass").isFinishing());
        assertEquals("老王", UserSession.getInstance().getUserInfo().getNickname());
    }

    @Test
    public void findPasswordChecksItsFieldsInOrderAndAWrongCodeKeepsTheScreen() throws Exception {
        ResetPswActivity reset = start(ResetPswActivity.class);
        // The checks run in order: phone, then code, then an empty new password, then the length,
        // and only after those the server's check of the code.
        click(reset, R.id.login_register_submit);
        assertNotNull(error(reset, R.id.login_register_mobile));
        type(reset, R.id.login_register_mobile, "13800000002");
        click(reset, R.id.login_register_submit);
        assertNotNull(error(reset, R.id.login_register_identify));
        type(reset, R.id.login_register_identify, "000000");
        click(reset, R.id.login_register_submit);
        assertEquals(reset.getString(R.string.no_new_pass), error(reset, R.id.login_register_psw));
        type(reset, R.id.login_register_psw, "abc12");
        click(reset, R.id.login_register_submit);
        assertEquals("密码长度至少6位", error(reset, R.id.login_register_psw));
        type(reset, R.id.login_register_psw, "abc123");
        click(reset, R.id.login_register_submit);
        idleUntil(() -> "验证码错误".equals(toast()));
        assertEquals("验证码错误", toast());
        // A wrong code keeps the screen open, so the user can type it again.
        assertFalse(reset.isFinishing());
    }

    @Test
    public void changePasswordSendsTheCodeToTheOwnMobileThenLogsOutAndRestarts() throws Exception {
        login("13800000001", "123456");
        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.setting_change_psw);
        ResetPswActivity reset = next(setting, ResetPswActivity.class);
        // Reached from settings while logged in, the phone field is hidden, and the code goes to
        // the account's own number.
        assertEquals(View.GONE, reset.findViewById(R.id.login_register_mobile).getVisibility());
        click(reset, R.id.register_get_identify);
        idleUntil(() -> server.getLastCode("13800000001") != null);
        type(reset, R.id.login_register_identify, server.getLastCode("13800000001"));
        type(reset, R.id.login_register_psw, "changed1");
        click(reset, R.id.login_register_submit);
        idleUntil(reset::isFinishing);
        assertEquals("修改密码成功", toast());
        // A changed password logs the user out and restarts the main screen. The restart is
        // started from the application context, so that is where the intent is read.
        assertTrue(UserSession.isTokenEmpty());
        assertNull(UserSession.getInstance().getUserInfo());
        assertEquals(MainActivity.class.getName(), started(RuntimeEnvironment.getApplication()));
        // Only the new password logs in afterwards.
        assertTrue(login("13800000001", "changed1").isFinishing());
    }

    @Test
    public void theStoredTokenAndUserSurviveARestartOfTheSession() throws Exception {
        login("13800000001", "123456");
        String token = UserSession.getInstance().getToken();
        // stored encrypted: neither the token nor the nickname shows in the preferences
        assertFalse(PrefsHelper.getString("KEY_TOKEN").contains(token));
        assertFalse(PrefsHelper.getString("KEY_USER_INFO").contains("小李"));
        // A new UserSession reads its values from the preferences, so it stands for the app's next
        // start.
        UserSession restarted = new UserSession();
        assertEquals(token, restarted.getToken());
        assertEquals("小李", restarted.getUserInfo().getNickname());
        // logged out: a new session finds nothing
        UserSession.getInstance().setToken("");
        UserSession.getInstance().setUserInfo(null);
        assertEquals("", new UserSession().getToken());
        assertNull(new UserSession().getUserInfo());
        // a stored value that is not DesCipher text reads as no token
        PrefsHelper.putString("KEY_TOKEN", "plain-token");
        // A stored value that is not DesCipher text decrypts to the empty result, which the
        // session reads as no token.
        assertEquals("", DesCipher.decrypt("plain-token"));
        assertEquals("", new UserSession().getToken());
    }

    /**
     * Waits until the screen either closes on success or shows an alert. Callers check isFinishing
     * to tell which happened.
     */
    private LoginMobileActivity login(String mobile, String password) throws Exception {
        LoginMobileActivity a = start(LoginMobileActivity.class);
        type(a, R.id.login_mobile, mobile);
        type(a, R.id.login_psw, password);
        click(a, R.id.login_login_submit);
        idleUntil(() -> a.isFinishing() || alertText() != null);
        return a;
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String started(ContextWrapper from) {
        // getNextStartedActivity takes the intent off the queue, so each start can be read only
        // once.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Marks WeChat installed; the sign-in stand-in answers with these key, value pairs, or fails. */
    private static void installWeChat(String... auth) {
        Map<String, String> result = new HashMap<>();
        // The arguments are read as key, value pairs, so their count must be even.
        for (int i = 0; i < auth.length; i += 2) result.put(auth[i], auth[i + 1]);
        UMShareAPI.setAuthResult(auth.length > 0 ? result : null);
        // A package with WeChat's package name is registered, so the app finds WeChat installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static <T> T await(Observable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        // Only the first emitted value matters. The wait lasts until the observable has emitted a
        // non-null value.
        call.subscribe(result::set);
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs any work posted by the tap before the test checks the
        // result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // Returns null when the field shows no error, so tests can assert that an error has been
        // cleared.
        return e == null ? null : e.toString();
    }

    private static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only an AlertDialog that is still showing counts. Otherwise null is returned, which lets
        // idleUntil wait for an alert to appear.
        return d instanceof AlertDialog && d.isShowing() ? visibleText(d.getWindow().getDecorView()) : null;
    }
}
