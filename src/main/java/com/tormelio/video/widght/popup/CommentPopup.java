/*
 * Full-screen comment entry window that keeps the soft keyboard up and resizes around it. Typing
 * enables the submit button, coloring it blue and hooking its click listener; clearing the text
 * turns it gray and removes the listener, so empty text cannot be submitted. Tapping the root
 * layout dismisses the window. Submit passes the text to OnCommentSubmitListener without closing,
 * and the caller ends it, for example with clearAndDismiss.
 */
package com.tormelio.video.widght.popup;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.tormelio.video.R;
import com.tormelio.video.activity.AppBaseActivity;
import com.p.library.widget.round.RoundTextView;

public class CommentPopup extends PopupWindow implements View.OnClickListener {

    private EditText input;
    private RoundTextView submitButton;

    private OnCommentSubmitListener listener;

    public CommentPopup (AppBaseActivity baseActivity, OnCommentSubmitListener listener) {
        setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View contentView = LayoutInflater
                .from(baseActivity).inflate(R.layout.popup_comment, null);
        bindViews(contentView);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable());
        this.listener = listener;
    }

    public void show (View view) {
        showAtLocation(view, Gravity.CENTER, 0, 0);
        // Requesting focus on the input, together with SOFT_INPUT_STATE_ALWAYS_VISIBLE, brings the
        // keyboard up when the window shows.
        input.requestFocus();
    }

    private void bindViews (View view) {
        View close = view.findViewById(R.id.popup_comment_layout);
        submitButton = (RoundTextView) view.findViewById(R.id.popup_comment_submit);
        input = (EditText) view.findViewById(R.id.popup_comment_content);
        // The watcher runs only on edits, so until the first change the submit button has no
        // listener and keeps its layout styling.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    int gray = ContextCompat.getColor(submitButton.getContext(), R.color.gray_999999);
                    submitButton.getDelegate().setBackgroundColor(gray);
                    submitButton.getDelegate().setBackgroundPressColor(gray);
                    // With no listener, taps on submit do nothing while the text is empty.
                    submitButton.setOnClickListener(null);
                } else {
                    int blue = ContextCompat.getColor(submitButton.getContext(), android.R.color.holo_blue_light);
                    int blueDark = ContextCompat.getColor(submitButton.getContext(), android.R.color.holo_blue_dark);
                    submitButton.getDelegate().setBackgroundColor(blue);
                    submitButton.getDelegate().setBackgroundPressColor(blueDark);
                    submitButton.setOnClickListener(CommentPopup.this);
                }
            }
        });

        close.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_comment_layout:
                dismiss();
                break;
            case R.id.popup_comment_submit:
                if (listener != null) {
                    // The window stays open after submitting, and closing it is left to the
                    // caller.
                    listener.onSubmit(input.getText().toString());
                }
                break;
        }
    }

    public void clearAndDismiss () {
        // Setting empty text fires afterTextChanged first, so the submit button is grayed and
        // unhooked before the window closes, and the next show starts disabled.
        this.input.setText("");
        dismiss();
    }

    public interface OnCommentSubmitListener {
        void onSubmit(String content);
    }
}
