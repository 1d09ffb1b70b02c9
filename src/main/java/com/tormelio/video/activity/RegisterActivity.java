/*
 * Registers an account with a phone number, an SMS or voice verification code and a password, then
 * signs straight in with the same credentials. Watchers on the phone and password fields run as
 * the user types. The phone is checked with the server once it reaches 11 characters, and
 * disallowed characters are stripped from the password. Submit validates the fields in order,
 * sends the registration with a device description, and on success runs the same
 * login-then-user-info chain as the login screen. The final step stores the user, sends the local
 * login-success broadcast, and finishes with RESULT_OK for the caller.
 */
package com.tormelio.video.activity;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelio.video.ApplicationD;
import com.tormelio.video.R;
import com.tormelio.video.api.VideoApi;
import com.tormelio.video.entitys.LoginResult;
import com.tormelio.video.entitys.UserInfo;
import com.tormelio.video.entitys.UserInfoResult;
import com.tormelio.video.receiver.LoginSuccessReceiver;
import com.tormelio.video.util.UserSession;
import com.tormelio.video.widght.CountDownTextView;
import com.p.library.en.Result;
import com.p.library.util.Logger;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;
import com.p.library.widget.CleanableEditText;
import com.p.library.widget.ConfirmDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private CleanableEditText mobileInput, passwordInput;
    private EditText identifyInput;
    private TextView getIdentifyButton, voiceCodeView;
    private LinearLayout agreementLayout, contentLayout;
    private Button submitButton;
    private CountDownTextView countDownTimer;
    private String cachedText = "";

    public static void start(Activity activity, int reqCode) {
        // The caller gets RESULT_OK in onActivityResult with reqCode only after registration and
        // the following login both succeed; the login screen passes 32.
        activity.startActivityForResult(new Intent(activity, RegisterActivity.class), reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        setTitle(R.string.register);
        setEndTextResource(R.string.login);
        mobileInput = (CleanableEditText) findViewById(R.id.login_register_mobile);
        identifyInput = (EditText) findViewById(R.id.login_register_identify);
        getIdentifyButton = (TextView) findViewById(R.id.register_get_identify);
        passwordInput = (CleanableEditText) findViewById(R.id.login_register_psw);
        voiceCodeView = (TextView) findViewById(R.id.register_get_voice_code);
        agreementLayout = (LinearLayout) findViewById(R.id.register_agreement);
        submitButton = (Button) findViewById(R.id.login_register_submit);

        contentLayout = (LinearLayout) findViewById(R.id.login_register_content2);

        getIdentifyButton.setOnClickListener(this);
        voiceCodeView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        mobileInput.addTextChangedListener(mobileWatcher);
        passwordInput.addTextChangedListener(passwordWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_get_identify:
                requestIdentifyFromButton();
                break;
            case R.id.register_get_voice_code:
                showVoiceCodeDialog();
                break;
            case R.id.login_register_submit:
                validateAndRegister();
                break;
        }
    }

    public void requestIdentifyFromButton() {
        String phone = mobileInput.getText().toString();
        mobileInput.setError(null);
        if (TextUtils.isEmpty(phone)) {
            mobileInput.requestFocus();
            mobileInput.setError(getString(R.string.no_phone));
            return;
        }
        // The format check runs only after the empty check, so an empty field gets an inline error
        // while a malformed number gets an alert dialog.
        if (StatusBarUtils.isMobileNumber(phone)) {
            requestIdentifyCode(phone);
        } else {
            MessageUtils.showAlert(getSelf(), "手机号格式不正确，请输入正确手机号");
        }
    }

    public void requestIdentifyCode(String phone) {
        // The dialog is shown before subscribing, and onNext does not close it, so it stays up
        // until onComplete or onError.
        showProgressDialogDelayed();
        VideoApi.sendMobileCode(phone, 1).subscribe(new Observer<Result>() {
            @Override
            public void onNext(Result result) {
                // One timer is built on the first successful send and restarted on later ones: 120
                // * 1000 ms with 1000 ms ticks gives 120 one-second steps on the code button.
                if (countDownTimer == null) {
                    countDownTimer = new CountDownTextView(120 * 1000, 1000, getIdentifyButton);
                }
                countDownTimer.start();
            }

            @Override
            public void onSubscribe(Disposable d) {
                addSubscription(d);
            }

            @Override
            public void onError(Throwable e) {
                MessageUtils.showShortToast(e.getMessage());
                dismissProgressDialog();
                onComplete();
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
            }
        });
    }

    public void showVoiceCodeDialog() {
        new ConfirmDialog(getSelf()).setTitle("获取语音验证码").setMessage("验证码将以电话形式通知到您，请注意接听").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialogDelayed();
                VideoApi.sendVerifyCode(mobileInput.getText().toString()).subscribe(new Observer<Result>() {
                    @Override
                    public void onNext(Result result) {
                        dismissProgressDialog();
                        // After one successful request the link is hidden, and nothing in this
                        // class shows it again, so a voice code can be requested once while this
                        // screen is open.
                        voiceCodeView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addSubscription(d);
                    }

                    @Override
                    public void onError(Throwable e) {
                        MessageUtils.showShortToast(e.getMessage());
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        dismissProgressDialog();
                    }
                });
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Checks stop at the first failure, in the order phone, code, password, then length. For
     * example, a 5-character password with the other fields filled sets only the length error and
     * focuses the password field.
     */
    public void validateAndRegister() {
        String phone = mobileInput.getText().toString();
        mobileInput.setError(null);
        if (TextUtils.isEmpty(phone)) {
            mobileInput.requestFocus();
            mobileInput.setError(getString(R.string.no_phone));
            return;
        }
        String identifyCode = identifyInput.getText().toString();
        identifyInput.setError(null);
        if (TextUtils.isEmpty(identifyCode)) {
            identifyInput.requestFocus();
            identifyInput.setError(getString(R.string.no_code));
            return;
        }
        String psw = passwordInput.getText().toString();
        passwordInput.setError(null);
        if (TextUtils.isEmpty(psw)) {
            passwordInput.requestFocus();
            passwordInput.setError(getString(R.string.no_pwd));
            return;
        }
        if (psw.length() < 6) {
            passwordInput.requestFocus();
            passwordInput.setError("密码长度至少6位");
            return;
        }
        // Device description sent with the registration request
        String deviceInfo = "Android|";
        // The whole right-hand side is built before the += assignment, so if getAppInfo throws,
        // deviceInfo stays "Android|" and registration still goes ahead. A full value looks like
        // "Android|X;9;28|" followed by the app info, for model X, release 9 and SDK 28.
        try {
            deviceInfo += Build.MODEL + ";" + Build.VERSION.RELEASE + ";" + Build.VERSION.SDK_INT + "|" + StatusBarUtils.getAppInfo(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showProgressDialogDelayed();
        VideoApi.register(phone, identifyCode, psw, true, deviceInfo)
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onNext(Result result) {
                        // Registration success does not finish the screen itself; the login chain
                        // started here does that when it succeeds, and the analytics event is
                        // recorded right after starting it.
                        loginAfterRegister();
                        MobclickAgent.onEvent(ApplicationD.getInstance(), "register");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addSubscription(d);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The dialog is taken down first, then the error's message is shown as a
                        // toast.
                        onComplete();
                        MessageUtils.showShortToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * State passed between the password watcher's callbacks: the cursor from before the edit, plus
     * the validity, filtered text and cursor index worked out after it.
     */
    private int cursorPosition;
    private CharSequence filteredText;
    private boolean validInput;
    private int selectionStart;
    // Removes typed or pasted characters that are not allowed in a password
    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The cursor before the edit is where the new text begins when the user types or
            // pastes at the cursor.
            selectionStart = passwordInput.getSelectionStart();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            CharSequence changed = "";
            // Deletions have count 0 and so give an empty change, which isValidInput accepts; the
            // bounds check also leaves the change empty when the range would run past the text.
            if (selectionStart + count <= s.length()) {
                changed = s.subSequence(selectionStart, selectionStart + count);
            }
            validInput = isValidInput(changed);
            if (!validInput) {
                String string = s.toString();
                // Example: with "abc" and the cursor at 3, typing a character outside the allowed
                // set makes changed that character. filteredText then becomes "abc" and
                // cursorPosition becomes start, 3.
                filteredText = string.replace(changed, "");
                cursorPosition = start;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!validInput) {
                // setText runs this watcher again. In the example above, the old cursor 4 plus the
                // new count 3 passes the length of "abc", so that pass sees an empty change and
                // leaves the text alone.
                passwordInput.setText(filteredText);
                passwordInput.setSelection(cursorPosition);
            }
        }
    };
    TextWatcher mobileWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires only when the length is exactly 11, so every edit that leaves 11 characters,
            // including retyping the last digit, sends another check.
            if (s.toString().length() == 11) {
                if (!StatusBarUtils.isMobileNumber(s.toString())) {
                    MessageUtils.showShortToast("手机号码格式不正确，请输入正确手机号码");
                } else {
                    VideoApi.checkMobile(s.toString()).subscribe(new Observer<Result>() {
                        @Override
                        public void onNext(Result result) {
                            // A successful reply is only logged; the user sees a result only when
                            // the request errors, through the toast in onError.
                            Logger.debug(result.getErrmsg());
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            addSubscription(d);
                        }

                        @Override
                        public void onError(Throwable e) {
                            MessageUtils.showShortToast(e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                }
            }
        }
    };

    private boolean isValidInput(CharSequence changed) {
        // An empty change passes. Otherwise every character of the change must be a letter, digit
        // or one of the listed punctuation marks, because matches() requires the whole sequence to
        // fit the one-or-more pattern.
        return TextUtils.isEmpty(changed) || Pattern.compile("[A-Z0-9a-z!@#$%^&*.~/\\{\\}|()'\"?><,.`\\+-=_\\[\\]:;]+").matcher(changed).matches();
    }

    private void loginAfterRegister() {
        // The credentials are read from the fields again, so they are whatever the fields hold
        // when the registration reply arrives.
        String phone = mobileInput.getText().toString();
        String password = passwordInput.getText().toString();
        StatusBarUtils.hideSoftInput(getSelf());
        VideoApi.login(phone, password)
                .flatMap(new Function<Result<LoginResult>, ObservableSource<Result<UserInfoResult>>>() {
                    @Override
                    public ObservableSource<Result<UserInfoResult>> apply(Result<LoginResult> loginResultResult) {
                        // Same chain as the login screen: the token is stored before the user-info
                        // request for the returned id, and onError below overwrites it if either
                        // step fails.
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
                showProgressDialogDelayed();
            }

            @Override
            public void onError(Throwable e) {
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
        // Sent through LocalBroadcastManager, so it reaches only receivers registered in this
        // app's process, such as the one MainActivity registers when it starts without a token.
        LocalBroadcastManager.getInstance(getSelf()).sendBroadcast(new Intent(LoginSuccessReceiver.loginSuccessAction));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The timer exists only after a code was sent successfully; cancelling it here ends the
        // countdown together with the screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
