package com.tormelio.video.activity;

import a.a.d.d;
import a.a.d_2;
import a.a.e_2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.c_2;

import com.tormelio.video.R;
import com.p.library.util.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Base for all activities. It holds the subscription container that onDestroy passes to
 * unsubscribe, drives one shared progress dialog, and reports resume and pause to MobclickAgent.
 */
public abstract class AppBaseActivity extends c_2 {

    private a.a.b.b_2 subscription;
    protected ProgressDialog progressDialog;

    private a.a.b.a_2 compositeSubscription;

    protected AppBaseActivity getSelf() {
        return this;
    }

    public void addSubscription(a.a.b.b_2 s) {
        getCompositeSubscription().a(s);
    }

    /**
     * Created lazily. unsubscribe skips a container that was never made.
     */
    public a.a.b.a_2 getCompositeSubscription() {
        if (compositeSubscription == null)
            compositeSubscription = new a.a.b.a_2();
        return compositeSubscription;
    }

    protected void unsubscribe() {
        if (compositeSubscription != null) {
            compositeSubscription.a();
        }
    }

    /**
     * super is not called and outState stays empty, so no view state is restored after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    @Override
    public void onBackPressed() {
        StatusBarUtils.restore(getSelf());
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        unsubscribe();
        // This runs before super.onDestroy, while the window still exists.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * The dialog appears only after 800 ms, so short waits never flash it. An earlier request
     * still open (b() false) gets a() first, so only one is pending.
     */
    public void showProgressDialogDelayed() {
        if (!isFinishing()) {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.waiting));

            if (subscription != null && !subscription.b())
                subscription.a();

            subscription = a.a.c_2.a(new e_2<Boolean>() {
                @Override
                public void a(d_2<Boolean> e) {
                    try {
                        // This sleep is the delay. An interrupt dismisses the dialog instead of
                        // showing it.
                        Thread.sleep(800);
                        e.a(true);
                    } catch (InterruptedException ignored) {
                        progressDialog.dismiss();
                    }
                }
            })
                    .b(a.a.g.a_2.a()) //在指定线程执行
                    .a(a.a.a.b.a_2.a()) //观察者线程
                    .c(new d<Boolean>() {
                        @Override
                        public void a(Boolean ignored) {
                            progressDialog.show();
                        }
                    });
        }
    }

    public void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.show();
    }

    /**
     * Clears a pending delayed show as well as a visible dialog. dismiss is skipped once the
     * activity is finishing.
     */
    public void dismissProgressDialog() {
        if (subscription != null && !subscription.b())
            subscription.a();
        if (!isFinishing() && progressDialog != null)
            progressDialog.dismiss();
    }
}
