/*
 * Signs a user in with phone number and password, then loads that user's profile and closes with
 * RESULT_OK. A tap on submit runs validation, which stops at the first empty field. The network
 * chain stores the token before requesting user info, and on success saves the profile and
 * re-binds push to the user id. The title bar's end action opens registration with request code
 * 32. A successful registration result also closes this screen, first opening MainActivity when
 * nothing sits below it in its task.
 */
package com.tormelio.video.activity;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.LoginResult;
import com.tormelio.video.entitys.UserInfo;
import com.tormelio.video.entitys.UserInfoResult;
import com.tormelio.video.util.PushHelper;
import com.tormelio.video.util.UserSession;
import com.p.library.en.Result;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;
import com.p.library.widget.CleanableEditText;

public class LoginMobileActivity extends BaseActivity implements View.OnClickListener {
    private CleanableEditText mobileInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mobile);
        initViews();
    }

    /**
     * Phone is checked before password, and each field's old error is cleared first, so at most
     * one field shows an error after a tap. A field holding only spaces still passes, because
     * TextUtils.isEmpty tests only for null or zero length.
     */
    private void validateAndLogin() {
        String phone = mobileInput.getText().toString();
        mobileInput.setError(null);
        if (TextUtils.isEmpty(phone)) {
            mobileInput.requestFocus();
            mobileInput.setError(getString(R.string.no_phone));
            return;
        }
        String password = passwordInput.getText().toString();
        passwordInput.setError(null);
        if (TextUtils.isEmpty(password)) {
            passwordInput.requestFocus();
            passwordInput.setError(getString(R.string.no_pwd_login));
            return;
        }
        login(phone, password);
    }

    private void login(String phone, String password) {
        StatusBarUtils.hideSoftInput(getSelf());
        // The token is stored as soon as the login reply arrives, before the user-info request for
        // the returned id is built. A login failure never reaches flatMap and goes straight to
        // onError. observeOn moves only the final callbacks to the main thread.
        VideoApi.login(phone, password)
                .flatMap(new Function<Result<LoginResult>, ObservableSource<Result<UserInfoResult>>>() {
                    @Override
                    public ObservableSource<Result<UserInfoResult>> apply(Result<LoginResult> loginResultResult) {
                        UserSession.getInstance().setToken(loginResultResult.getResult().getToken());
                        return VideoApi.getUserInfo(loginResultResult.getResult().getId());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Result<UserInfoResult>>() {
            @Override
            public void onNext(Result<UserInfoResult> userInfoResultResult) {
                UserInfo userInfo = userInfoResultResult.getResult().getUserinfo();
                saveUserInfo(userInfo);
            }

            @Override
            public void onSubscribe(Disposable d) {
                addSubscription(d);
                // The dialog goes up at subscription time, so it covers both chained requests;
                // onError calls onComplete so a failure takes it down too.
                showProgressDialogDelayed();
            }

            @Override
            public void onError(Throwable e) {
                // Overwrites the token stored in flatMap, so a login that fails at either step
                // does not keep the new token.
                UserSession.getInstance().setToken("");
                MessageUtils.showAlert(getSelf(), e.getMessage());
                onComplete();
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
            }
        });
    }

    private void saveUserInfo(UserInfo userInfo) {
        UserSession.getInstance().setUserInfo(userInfo);
        // Push is stopped and restarted with the user id as its alias, e.g. id 1024 gives alias
        // "1024", so it follows the account that just signed in.
        PushHelper.stopPush();
        PushHelper.initPushWithAlias(String.valueOf(userInfo.getId()));
        // RESULT_OK reports a successful sign-in to whichever screen started this one for a
        // result; unlike registration, no login broadcast is sent here.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onEndClick() {
        super.onEndClick();
        // 32 is the request code onActivityResult matches to recognise a finished registration.
        RegisterActivity.start(getSelf(), 32);
    }

    private void initViews() {
        initTitleBar();
        setTitle(R.string.login);
        setEndTextResource(R.string.register);
        mobileInput = (CleanableEditText) findViewById(R.id.login_mobile);
        passwordInput = (CleanableEditText) findViewById(R.id.login_psw);
        findViewById(R.id.login_forgot_psw).setOnClickListener(this);
        findViewById(R.id.login_login_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_forgot_psw:
                // Request code 2 has no branch in onActivityResult, so returning from password
                // reset leaves this screen open.
                ResetPswActivity.start(getSelf(), 2);
                break;
            case R.id.login_login_submit:
                validateAndLogin();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 32) {
                // When registration succeeded and this screen is the root of its task,
                // MainActivity is opened first, so finishing does not leave the task with no
                // screen.
                if (this.isTaskRoot()) {
                    MainActivity.start(getSelf());
                }
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
