package com.tormelio.video.activity;

import a.a.f_2;
import a.a.g_2;
import a.a.b.b_2;
import a.a.d.e;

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

/**
 * Phone-and-password login screen. It finishes with RESULT_OK after its own login succeeds, or
 * after RegisterActivity returns RESULT_OK for request code 32.
 */
public class LoginMobileActivity extends BaseActivity implements View.OnClickListener {
    private CleanableEditText mobileInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mobile);
        initViews();
    }

    /**
     * Fields are checked in order, phone then password. Only the first empty one gets focus and an
     * error, and nothing is sent.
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
        StatusBarUtils.hideSoftInput(getActivity());
        VideoApi.login(phone, password)
                .a(new e<Result<LoginResult>, f_2<Result<UserInfoResult>>>() {
                    @Override
                    public f_2<Result<UserInfoResult>> a(Result<LoginResult> loginResultResult) {
                        // The login token is saved as soon as login answers, before the user info
                        // request is built. If a later step throws, the Throwable handler below
                        // resets it.
                        UserSession.getInstance().setToken(loginResultResult.getResult().getToken());
                        return VideoApi.getUserInfo(loginResultResult.getResult().getId());
                    }
                })
                .a(a.a.a.b.a_2.a()).a(new g_2<Result<UserInfoResult>>() {
            @Override
            public void a_(Result<UserInfoResult> userInfoResultResult) {
                UserInfo userInfo = userInfoResultResult.getResult().getUserinfo();
                saveUserInfo(userInfo);
            }

            @Override
            public void a(b_2 d) {
                LoginMobileActivity.this.addDisposable(d);
                showLoading();
            }

            @Override
            public void a(Throwable e) {
                // This undoes the token saved after login, so a failed user info step doesn't
                // leave a token with no user info beside it.
                UserSession.getInstance().setToken("");
                MessageUtils.showAlert(getActivity(), e.getMessage());
                b_();
            }

            @Override
            public void b_() {
                hideLoading();
            }
        });
    }

    private void saveUserInfo(UserInfo userInfo) {
        UserSession.getInstance().setUserInfo(userInfo);
        // Push is stopped before it is started again with the new user's id as alias, in that
        // order.
        PushHelper.stopPush();
        PushHelper.initPushWithAlias(String.valueOf(userInfo.getId()));
        // Unlike RegisterActivity, this path sends no loginSuccessAction broadcast. RESULT_OK is
        // the only signal of the login.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onRightButtonClick() {
        super.onRightButtonClick();
        // Request code 32 must match the check in onActivityResult.
        RegisterActivity.start(getActivity(), 32);
    }

    private void initViews() {
        initToolbar();
        setTitle(R.string.login);
        showRightButton();
        mobileInput = (CleanableEditText) findViewById(R.id.login_mobile);
        passwordInput = (CleanableEditText) findViewById(R.id.login_psw);
        findViewById(R.id.login_forgot_psw).setOnClickListener(this);
        findViewById(R.id.login_login_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_forgot_psw:
                // Results for request code 2 are not handled in onActivityResult.
                ResetPswActivity.start(getActivity(), 2);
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
                // When this screen is the task root, MainActivity is started before finishing so
                // the task isn't left empty.
                if (this.isTaskRoot()) {
                    MainActivity.start(getActivity());
                }
                finish();
            }
        }
    }
}
