package com.tormelio.video.fragment;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

/**
 * Fragment counterpart of AppBaseActivity, with the same delayed progress dialog and subscription
 * container.
 */
public abstract class VideoListFragment extends Fragment {

    private io.reactivex.disposables.Disposable subscription;
    protected ProgressDialog progressDialog;

    public VideoListFragment getSelf() {
        return this;
    }

    private io.reactivex.disposables.CompositeDisposable compositeSubscription;

    public io.reactivex.disposables.CompositeDisposable getCompositeSubscription() {
        if (compositeSubscription == null)
            compositeSubscription = new io.reactivex.disposables.CompositeDisposable();
        return compositeSubscription;
    }

    protected void addSubscription(io.reactivex.disposables.Disposable s) {
        getCompositeSubscription().add(s);
    }

    /**
     * The container is dropped after dispose(), so getCompositeSubscription makes a fresh one if the
     * view is built again.
     */
    @Override
    public void onDestroyView() {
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
            progressDialog.setMessage(getString(com.tormelio.video.R.string.waiting));

            if (subscription != null && !subscription.isDisposed())
                subscription.dispose();

            subscription = io.reactivex.Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) {
                    try {
                        Thread.sleep(800);
                        e.onNext(true);
                    } catch (InterruptedException ignored) {
                        progressDialog.dismiss();
                    }
                }
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()) //在指定线程执行
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) //观察者线程
                    .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean ignored) {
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
            if (!subscription.isDisposed())
                subscription.dispose();
            progressDialog.dismiss();
        }
    }
}
