package com.tormelio.video.fragment;

import a.a.d_2;
import a.a.e_2;

import android.app.ProgressDialog;
import android.support.v4.b.k;

/**
 * Fragment counterpart of AppBaseActivity, with the same delayed progress dialog and subscription
 * container.
 */
public abstract class VideoListFragment extends k {

    private a.a.b.b_2 subscription;
    protected ProgressDialog progressDialog;

    public VideoListFragment getSelf() {
        return this;
    }

    private a.a.b.a_2 compositeSubscription;

    public a.a.b.a_2 getCompositeSubscription() {
        if (compositeSubscription == null)
            compositeSubscription = new a.a.b.a_2();
        return compositeSubscription;
    }

    protected void addSubscription(a.a.b.b_2 s) {
        getCompositeSubscription().a(s);
    }

    /**
     * The container is dropped after a(), so getCompositeSubscription makes a fresh one if the
     * view is built again.
     */
    @Override
    public void r() {
        dismissProgressDialog();
        super.r();
        if (compositeSubscription != null) {
            compositeSubscription.a();
            compositeSubscription = null;
        }
    }

    /**
     * Same 800 ms delay as the activity version. Nothing happens while j() is true.
     */
    public void showProgressDialogDelayed() {
        if (!j()) {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(c());
            progressDialog.setMessage(a(com.tormelio.video.R.string.waiting));

            if (subscription != null && !subscription.b())
                subscription.a();

            subscription = a.a.c_2.a(new e_2<Boolean>() {
                @Override
                public void a(d_2<Boolean> e) {
                    try {
                        Thread.sleep(800);
                        e.a(true);
                    } catch (InterruptedException ignored) {
                        progressDialog.dismiss();
                    }
                }
            })
                    .b(a.a.g.a_2.a()) //在指定线程执行
                    .a(a.a.a.b.a_2.a()) //观察者线程
                    .c(new a.a.d.d<Boolean>() {
                        @Override
                        public void a(Boolean ignored) {
                            progressDialog.show();
                        }
                    });
        }
    }


    /**
     * Nothing runs while j() is true or before a dialog was ever created.
     */
    public void dismissProgressDialog() {
        if (!j() && progressDialog != null) {
            if (!subscription.b())
                subscription.a();
            progressDialog.dismiss();
        }
    }
}
