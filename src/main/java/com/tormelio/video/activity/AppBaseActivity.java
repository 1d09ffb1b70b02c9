/*
 * Base activity that keeps Rx subscriptions in a CompositeDisposable created on first use, reports
 * resume and pause to MobclickAgent, and keeps one ProgressDialog per activity. That dialog can be
 * shown at once or after a delay. The delayed show sleeps on an io thread, then shows the dialog
 * on the main thread. The returned Disposable is kept in subscription, so dismissProgressDialog
 * can cancel a pending show as well as close a visible one. onDestroy disposes the container and
 * clears the dialog before handing off to super.
 */
package com.tormelio.video.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tormelio.video.R;
import com.p.library.util.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class AppBaseActivity extends AppCompatActivity {

    /**
     * Holds only the pending delayed-show stream. It is kept out of compositeSubscription so it
     * can be cancelled on its own, each time a new delayed show starts or the dialog is dismissed.
     */
    private Disposable subscription;
    protected ProgressDialog progressDialog;

    /**
     * After unsubscribe() this stays disposed and is not reset, so RxJava disposes any Disposable
     * added later through addSubscription right away.
     */
    private CompositeDisposable compositeSubscription;

    protected AppBaseActivity getSelf() {
        return this;
    }

    public void addSubscription(Disposable s) {
        getCompositeSubscription().add(s);
    }

    public CompositeDisposable getCompositeSubscription() {
        if (compositeSubscription == null)
            compositeSubscription = new CompositeDisposable();
        return compositeSubscription;
    }

    protected void unsubscribe() {
        if (compositeSubscription != null) {
            compositeSubscription.dispose();
        }
    }

    /**
     * Because super is not called, the base classes write nothing into outState, so a recreated
     * activity starts without saved view or fragment state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    @Override
    public void onBackPressed() {
        // Runs before super.onBackPressed(), which may finish the activity, so the status bar is
        // restored while this activity is still in front.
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
        // unsubscribe() ends tracked streams. dismissProgressDialog() also cancels a pending
        // delayed show, so its callback cannot call show() after the activity is gone.
        unsubscribe();
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * The dialog appears only after 800 ms, so short waits never flash it. An earlier request
     * still open (isDisposed() false) gets dispose() first, so only one is pending.
     */
    public void showProgressDialogDelayed() {
        // A finishing activity gets no new dialog and no new timer.
        if (!isFinishing()) {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.waiting));

            if (subscription != null && !subscription.isDisposed())
                subscription.dispose();

            subscription = Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) {
                    try {
                        // If the sleep is interrupted, nothing is emitted, so accept never runs
                        // and the dialog is not shown.
                        Thread.sleep(800);
                        // Emits a single value and never completes. The Disposable stays open
                        // until the next call or dismissProgressDialog disposes it.
                        e.onNext(true);
                    } catch (InterruptedException ignored) {
                        progressDialog.dismiss();
                    }
                }
            })
                    .subscribeOn(Schedulers.io()) //在指定线程执行
                    .observeOn(AndroidSchedulers.mainThread()) //观察者线程
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean ignored) {
                            // Runs on the main thread about 800 ms after the call, unless the
                            // stream was disposed first.
                            progressDialog.show();
                        }
                    });
        }
    }

    /**
     * Uses the same dialog instance as the delayed path, so dismissProgressDialog closes a dialog
     * opened by either one.
     */
    public void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.show();
    }

    /**
     * Clears a pending delayed show as well as a visible dialog, also while the activity is
     * finishing (onDestroy), so the dialog's window goes with it.
     */
    public void dismissProgressDialog() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        // progressDialog is null only if neither show method has ever run.
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
