/*
 * Behaves exactly as AlertDialog.Builder; it only forwards the context to the base constructor.
 */
package com.p.library.widget;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * 确定/取消对话框
 */
public class ConfirmDialog extends AlertDialog.Builder {

    public ConfirmDialog(Context context) {
        super(context);
    }
}
