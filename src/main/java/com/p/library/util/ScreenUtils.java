/*
 * Reads screen metrics and converts density-independent units to pixels. Width and height are
 * measured together on the first call to either getter and then served from static fields.
 */
package com.p.library.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.p.library.BaseApplication;

public class ScreenUtils {

    /**
     * Zero means not yet measured; once set, these values are never re-read, so later size or
     * orientation changes are not picked up.
     */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * 获取屏幕的宽度（px）
     */
    public static int getScreenWidth(Context context) {
        if (screenWidth == 0) {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            // Both dimensions are stored here so that a later call to the other getter skips
            // measuring.
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }
        return screenWidth;

    }

    /**
     * 获取屏幕的高度（px）
     */
    public static int getScreenHeight(Context context) {
        if (screenHeight == 0) {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }
        return screenHeight;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // Stays -1 when the system dimen is not found, since getIdentifier returns 0 then; the
        // 24dp fallback applies only when the resource lookup throws.
        int result = -1;
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

            if (resourceId > 0)
                result = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Resources.NotFoundException e) {
            Logger.warn("statusBar", e);
            result = dpToPx(24);
        }
        return result;
    }

    /**
     * 根据手机的分辨率将dp的单位转成为px(像素)
     */
    public static int dpToPx(float dp) {
        // Uses the application's display density, so it needs BaseApplication set; 24dp at density
        // 2.0 becomes 48px.
        float scale = BaseApplication.getInstance().getResources().getDisplayMetrics().density;

        return Math.round(dp * scale);
    }
}
