/*
 * Collects feedback text and submits it, closing the screen on success and showing an alert on
 * failure.
 */
package com.tormelio.video.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.p.library.en.Result;
import com.p.library.util.MessageUtils;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    EditText feedbackEdit;

    public static void start(Context context) {
        Intent starter = new Intent(context, FeedbackActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        setTitle(R.string.feedback);
        showStartImg();
        feedbackEdit = (EditText) findViewById(R.id.feedback_edit);
        findViewById(R.id.feedback_submit).setOnClickListener(this);
    }

    /**
     * Only the submit button is wired to this listener, so the clicked view is not checked.
     */
    @Override
    public void onClick(View view) {
        String content = feedbackEdit.getText().toString();
        // Empty or whitespace-only input gets the hint toast and no request; otherwise the
        // untrimmed text is sent.
        if (content.trim().equals("")) {
            MessageUtils.showShortToast(getString(R.string.feedback_hint));
        } else {
            VideoApi.sendFeedback(content)
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) {
                            // The disposable is registered with the activity and a delayed
                            // progress dialog starts before the request runs.
                            addSubscription(disposable);
                            showProgressDialogDelayed();
                        }
                    })
                    .subscribe(new Consumer<Result>() {
                        @Override
                        public void accept(Result result) {
                            dismissProgressDialog();
                            MessageUtils.showShortToast("");
                            // On success the screen closes through the normal back path.
                            onBackPressed();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            dismissProgressDialog();
                            // On failure the dialog is dismissed and the text stays in the box, so
                            // the user can submit again.
                            MessageUtils.showAlert(getSelf(), throwable.getMessage());
                        }
                    });
        }
    }
}
