/*
 * Fragment counterpart of the activity base class. It keeps a CompositeDisposable created on first
 * use for subscriptions and one ProgressDialog shown after a delay. The dialog is created only
 * inside showProgressDialogDelayed, and the same call assigns subscription. dismissProgressDialog
 * relies on that pairing. onDestroyView first closes the dialog and cancels any pending show, then
 * disposes and drops the container.
 */
package com.tormelio.video.fragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.tormelio.video.R;

public abstract class AppBaseFragment extends Fragment {

    /**
     * Whenever progressDialog is non-null, this is non-null too, because only
     * showProgressDialogDelayed creates the dialog and it assigns this field in the same call.
     */
    private Disposable subscription;
    protected ProgressDialog progressDialog;

    public AppBaseFragment getSelf() {
        return this;
    }

    private CompositeDisposable compositeSubscription;

    public CompositeDisposable getCompositeSubscription() {
        if (compositeSubscription == null)
            compositeSubscription = new CompositeDisposable();
        return compositeSubscription;
    }

    /**
     * Subscriptions added here last until onDestroyView. After that, getCompositeSubscription
     * returns a new container.
     */
    protected void addSubscription(Disposable s) {
        getCompositeSubscription().add(s);
    }

    /**
     * The container is dropped after dispose(), so getCompositeSubscription makes a fresh one if the
     * view is built again.
     */
    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView() so the dialog and any pending delayed show are cleared
        // while the fragment still has its view.
        dismissProgressDialog();
        super.onDestroyView();
        if (compositeSubscription != null) {
            compositeSubscription.dispose();
            compositeSubscription = null;
        }
    }

    /**
     * Same 800 ms delay as the activity version. Nothing happens while isDetached() is true.
     */
    public void showProgressDialogDelayed() {
        if (!isDetached()) {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.waiting));

            if (subscription != null && !subscription.isDisposed())
                subscription.dispose();

            subscription = Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) {
                    try {
                        // Sleeps on an io thread. An interrupt skips onNext, so the main-thread
                        // show below never runs.
                        Thread.sleep(800);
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
                            // Called on the main thread once the 800 ms have passed without the
                            // stream being disposed.
                            progressDialog.show();
                        }
                    });
        }
    }


    /**
     * Nothing runs while isDetached() is true or before a dialog was ever created.
     */
    public void dismissProgressDialog() {
        if (!isDetached() && progressDialog != null) {
            // subscription cannot be null here, because progressDialog is non-null and both are
            // assigned together in showProgressDialogDelayed.
            if (!subscription.isDisposed())
                subscription.dispose();
            progressDialog.dismiss();
        }
    }
}
