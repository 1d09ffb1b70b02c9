/*
 * Static helpers for Activity windows and small device tasks: status bar transparency and light
 * mode, hiding the soft keyboard, checking a mobile number, reading version info, vibrating and
 * showing a message dialog. The status bar methods branch on SDK level and change only the decor
 * view's system UI flags and the window's status bar color. restore undoes setLightStatusBar and
 * resets the color from the theme. The class keeps no state besides the compiled phone pattern.
 */
package com.p.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.p.library.R;

import java.util.regex.Pattern;

/**
 * 状态栏、软键盘等杂项工具
 */
public class StatusBarUtils {

    /**
     * Compiled once and reused. For example, 13800000000 matches, while 12800000000 (second digit
     * 2) or a ten-digit number does not.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 透明状态栏，内容延伸到状态栏下面（页面自己留出状态栏高度）
     */
    public static void setTransparent(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag must be cleared on 5.0+, or the system draws its own scrim and
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            // OR-ing keeps flags already set. LAYOUT_FULLSCREEN lets content draw under the bar,
            // and LAYOUT_STABLE keeps insets steady when bars change.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4 has no status bar color API, so the translucent flag is the only way to draw
            // content under the bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 浅色状态栏（白底深色图标），6.0 以下无法使用深色图标，不改变
     */
    public static void setLightStatusBar(Window window, boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            // Current flags are read first, so only the light-status-bar bit changes and other
            // visibility settings survive.
            int flags = decorView.getSystemUiVisibility();
            if (light) {
                decorView.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The white background keeps dark icons readable; the else branch leaves the color
                // alone, and restore resets it.
                window.setStatusBarColor(Color.WHITE);
            } else {
                decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * 恢复主题的状态栏颜色，取消浅色模式
     */
    public static void restore(Activity activity) {
        Window window = activity.getWindow();
        // Clears the light bit first; below 6.0 this call does nothing.
        setLightStatusBar(window, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reads the theme's statusBarColor attribute, falling back to black when the theme
            // does not set it; the TypedArray is recycled right after.
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.statusBarColor});
            window.setStatusBarColor(a.getColor(0, Color.BLACK));
            a.recycle();
        }
    }

    /**
     * 收起软键盘
     */
    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view still supplies the window token needed to close
            // the keyboard.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(view);
    }

    /**
     * 收起软键盘
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 does not limit hiding to implicitly shown keyboards, so an explicitly opened
            // one closes too.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 是否为手机号码（11 位，1 开头，第二位 3-9）
     */
    public static boolean isMobileNumber(String phone) {
        // A null input returns false instead of throwing.
        return phone != null && MOBILE.matcher(phone).matches();
    }

    /**
     * 应用版本信息："versionName;versionCode"
     */
    public static String getAppInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // For example, versionName 1.2.0 and versionCode 12 give "1.2.0;12".
        return info.versionName + ";" + info.versionCode;
    }

    /**
     * 短振动（需要 VIBRATE 权限）
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates for 50 ms; if the service is missing, nothing happens.
            vibrator.vibrate(50);
        }
    }

    /**
     * 弹出消息对话框
     */
    public static void show(Context context, String text) {
        // The OK button has a null listener, so tapping it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
