package com.tormelio.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.tormelio.video.activity.LoginMobileActivity;
import com.tormelio.video.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.VideoServer;

/**
 * Base of the app's tests: starts the server stand-in and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected VideoServer server;

    @Before
    public void startServer() throws Exception {
        // each test starts as a new process would: no session, no subscribers or receivers left
        // from the screens of earlier tests
        UserSession.getInstance().setToken("");
        UserSession.getInstance().setUserInfo(null);
        for (Field single : new Field[]{EventBus.class.getDeclaredField("defaultInstance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
        server = VideoServer.start();
        System.setProperty("video.api.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in through the given phone login screen as a user would; the screen closes. */
    public static void logIn(LoginMobileActivity login, String mobile, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.login_psw)).setText(password);
        login.findViewById(R.id.login_login_submit).performClick();
        idleUntil(login::isFinishing);
        assertTrue(login.isFinishing());
    }

    /** Logs in as the first seed user. */
    public static void logIn() throws Exception {
        logIn(Robolectric.buildActivity(LoginMobileActivity.class).setup().get(), "13800000001", "123456");
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(visibleText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
