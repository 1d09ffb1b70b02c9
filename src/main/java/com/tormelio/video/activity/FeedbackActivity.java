package com.tormelio.video.activity;

import a.a.d.d;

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
        feedbackEdit = findViewById(R.id.feedback_edit);
        findViewById(R.id.feedback_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String content = feedbackEdit.getText().toString();
        if (content.trim().equals("")) {
            MessageUtils.showShortToast(getString(R.string.feedback_hint));
        } else {
            VideoApi.sendFeedback(content)
                    .b(new d<a.a.b.b_2>() {
                        @Override
                        public void a(a.a.b.b_2 disposable) {
                            addSubscription(disposable);
                            showProgressDialogDelayed();
                        }
                    })
                    .a(new d<Result>() {
                        @Override
                        public void a(Result result) {
                            dismissProgressDialog();
                            MessageUtils.showShortToast("");
                            onBackPressed();
                        }
                    }, new d<Throwable>() {
                        @Override
                        public void a(Throwable throwable) {
                            dismissProgressDialog();
                            MessageUtils.showAlert(getSelf(), throwable.getMessage());
                        }
                    });
        }
    }
}
