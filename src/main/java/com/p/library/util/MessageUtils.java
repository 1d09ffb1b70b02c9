/*
 * Shows dialogs tied to an Activity or Context and toasts tied to the application context. Both
 * toast methods share one Toast, rebuilding it only when the wanted duration differs from the
 * current one, so a new message replaces the text of the visible toast rather than queuing.
 */
package com.p.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.Toast;

import com.p.library.BaseApplication;
import com.p.library.R;
import com.p.library.widget.ConfirmDialog;

/**
 * 消息提示
 */
public class MessageUtils {

    /**
     * Shared by both toast methods; because it is built from the application context, it can be
     * shown without an Activity.
     */
    private static Toast toast;

    /**
     * 弹出提示消息
     */
    public static void showAlert(Activity activity, String message) {
        // A finishing or null Activity is skipped, since showing a dialog on it can fail.
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * 弹出选择/确定消息提示框
     *
     * @param context
     * @param message
     * @param isConfirm 是否为弹出确定/取消消息提示框，还是为提示信息，确定消息框
     * @param listener
     */
    public static void showConfirm(Context context, String message, boolean isConfirm, DialogInterface.OnClickListener listener) {
        if (context != null && !context.isRestricted()) {
            // The confirm variant adds a Cancel button that only dismisses; in both variants the
            // listener runs only for OK.
            if (isConfirm) {
                new ConfirmDialog(context).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, null).show();
            } else {
                new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, listener).show();
            }
        }
    }


    /**
     * 显示短消息
     */
    public static void showShortToast(String message) {
        // Reuses the toast while it is short and rebuilds it after a long toast, so duration
        // always matches the method called.
        if (toast == null || toast.getDuration() == Toast.LENGTH_LONG) {
            toast = Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.setText(message);
        toast.show();

    }

    /**
     * 显示长消息
     */
    public static void showLongToast(String message) {
        if (toast == null || toast.getDuration() == Toast.LENGTH_SHORT) {
            toast = Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.setText(message);
        toast.show();
    }

}
