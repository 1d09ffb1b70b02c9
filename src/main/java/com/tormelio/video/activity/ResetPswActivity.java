/*
 * Lets a user either recover a forgotten password, typing a phone number (mode 2), or change it
 * while signed in, using the number stored in UserSession. getCode validates the phone and hands
 * it to sendCode, which requests an SMS code and then starts a countdown on the get-code view.
 * submit checks the inputs. In mode 2 it chains getCaptcha into resetPassword; otherwise it calls
 * updatePassword and logs the user out. A TextWatcher strips characters that isAllowedInput
 * rejects from the password field, passing state between its callbacks through fields, and
 * onDestroy cancels the countdown.
 */
package com.tormelio.video.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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
import com.tormelio.video.util.UserSession;
import com.tormelio.video.widght.CountDownTextView;
import com.p.library.en.Result;
import com.p.library.util.MessageUtils;
import com.p.library.util.StatusBarUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 找回密码 / 修改密码
 */

public class ResetPswActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 页面的功能
     * mode == 2 - 找回密码，其他 - 修改密码
     */
    private int mode;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private TextView getCodeView;
    private TextView voiceCodeView;
    private Button submitButton;
    private LinearLayout contentLayout;

    private TextInputLayout phoneInputLayout;

    private CountDownTextView countDownTimer;

    /**
     * These four fields carry state between the TextWatcher callbacks. beforeTextChanged stores
     * the old cursor, onTextChanged decides whether the insertion is allowed and builds the
     * replacement, and afterTextChanged applies it, so the callbacks must run in that order for a
     * single edit.
     */
    private boolean inputAllowed;
    private CharSequence filteredText;
    private int selectionStart;
    private int cursorPosition;

    /**
     * The mode travels as the EXTRA_ACTIVITY extra and decides which of the two flows this screen
     * runs.
     */
    public static void start(Context context, int mode) {
        Intent intent = new Intent(context, ResetPswActivity.class);
        intent.putExtra("EXTRA_ACTIVITY", mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_psw);

        // A missing extra falls back to 2, the recovery flow, and mode is set before initViews
        // reads it for the title and field visibility.
        mode = getIntent().getIntExtra("EXTRA_ACTIVITY", 2);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        setTitle(mode == 2 ? "找回密码" : "修改密码");
        showStartImg();
        phoneInput = (EditText) findViewById(R.id.login_register_mobile);
        phoneInputLayout = (TextInputLayout) findViewById(R.id.login_register_mobile_ly);
        codeInput = (EditText) findViewById(R.id.login_register_identify);
        getCodeView = (TextView) findViewById(R.id.register_get_identify);
        getCodeView.setOnClickListener(this);
        passwordInput = (EditText) findViewById(R.id.login_register_psw);
        voiceCodeView = (TextView) findViewById(R.id.register_get_voice_code);
        submitButton = (Button) findViewById(R.id.login_register_submit);
        submitButton.setOnClickListener(this);
        contentLayout = (LinearLayout) findViewById(R.id.login_register_content2);

        // In change mode the phone field and its wrapper are hidden, so getCode reads the number
        // from the session and submit never sends one.
        phoneInput.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        phoneInputLayout.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);

        passwordInput.addTextChangedListener(passwordFilterWatcher);
    }

    /**
     * 过滤密码中不允许输入的字符
     */
    TextWatcher passwordFilterWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Typed text is inserted at the cursor, so the cursor position before the change is
            // where the new characters begin.
            selectionStart = passwordInput.getSelectionStart();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            CharSequence input = "";
            // This slices out the count characters just inserted from the old cursor. The bounds
            // check leaves input empty when the slice would run past the text. For example, "abc"
            // with the cursor at 3 plus a typed "d" gives s = "abcd", count 1 and input "d". A
            // pure deletion has count 0, so input is empty and allowed.
            if (selectionStart + count <= s.length()) {
                input = s.subSequence(selectionStart, selectionStart + count);
            }
            inputAllowed = isAllowedInput(input);
            if (!inputAllowed) {
                // replace removes every occurrence of the rejected chunk anywhere in the text. For
                // example, inserting "é" into "ab" at 1 gives "aéb", which becomes "ab", and the
                // cursor returns to start = 1.
                filteredText = s.toString().replace(input, "");
                cursorPosition = start;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The replacement is applied here, once the edit has finished, rather than inside
            // onTextChanged. setSelection then puts the cursor back where the rejected insertion
            // began.
            if (!inputAllowed) {
                passwordInput.setText(filteredText);
                passwordInput.setSelection(cursorPosition);
            }
        }
    };

    /**
     * 判断输入密码是否合规
     */
    private boolean isAllowedInput(CharSequence s) {
        // Empty input is accepted, which covers deletions and an out-of-range slice.
        if (TextUtils.isEmpty(s)) {
            return true;
        }
        // The whole inserted chunk must match the character class. One character outside it, such
        // as a Chinese character inside a pasted string, rejects the entire chunk.
        String regex = "[A-Z0-9a-z!@#$%^&*.~/\\{\\}|()'\"?><,.`\\+-=_\\[\\]:;]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(s);
        return matcher.matches();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_get_identify:
                getCode();
                break;
            case R.id.login_register_submit:
                submit();
                break;
        }
    }

    /**
     * 提交修改密码
     */
    private void submit() {
        // phone stays empty in change mode and is only read inside the mode 2 branch.
        String phone = "";
        if (mode == 2) {
            phone = phoneInput.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                phoneInput.requestFocus();
                phoneInput.setError(getString(R.string.no_phone));
                return;
            }
        }
        // The checks run in field order and stop at the first failure, focusing that field and
        // showing its error.
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            codeInput.requestFocus();
            codeInput.setError(getString(R.string.no_code));
            return;
        }
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            passwordInput.requestFocus();
            passwordInput.setError(getString(R.string.no_new_pass));
            return;
        }
        // Length is checked after emptiness so that each case gets its own message. Only a minimum
        // of 6 characters is enforced here.
        if (password.length() < 6) {
            passwordInput.requestFocus();
            passwordInput.setError("密码长度至少6位");
            return;
        }

        showProgressDialogDelayed();
        if (mode == 2) {
            // These are two chained requests. getCaptcha turns the phone and SMS code into a
            // result map, and that map's "code" entry is passed to resetPassword with the new
            // password. Because of flatMap, a failure in the first request skips the second and
            // goes straight to onError.
            VideoApi.getCaptcha(phone, code)
                    .flatMap(new Function<Result<Map<String, String>>, ObservableSource<Result>>() {
                        @Override
                        public ObservableSource<Result> apply(Result<Map<String, String>> result) {
                            return VideoApi.resetPassword(result.getResult().get("code"), password);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Result>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            addSubscription(disposable);
                        }

                        @Override
                        public void onNext(Result result) {
                            // The dialog is dismissed before finish() so that it is not left
                            // attached to a finishing activity.
                            MessageUtils.showShortToast("密码重置成功");
                            dismissProgressDialog();
                            finish();
                        }

                        // The error path calls onComplete(), which only dismisses loading, and the
                        // activity stays open.
                        @Override
                        public void onError(Throwable e) {
                            onComplete();
                            MessageUtils.showShortToast(e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            dismissProgressDialog();
                        }
                    });
        } else {
            // The change flow sends only the code and the new password, with no phone number.
            VideoApi.updatePassword(code, password)
                    .subscribe(new Observer<Result>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            addSubscription(disposable);
                        }

                        @Override
                        public void onNext(Result result) {
                            MessageUtils.showShortToast("修改密码成功");
                            dismissProgressDialog();
                            // After a successful change the application-wide logout runs before
                            // this screen closes.
                            ApplicationD.getInstance().logout(true);
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            onComplete();
                            MessageUtils.showShortToast(e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            dismissProgressDialog();
                        }

                    });
        }
    }

    /**
     * 获取验证码
     */
    public void getCode() {
        String phone;
        if (mode == 2) {
            phone = phoneInput.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                phoneInput.requestFocus();
                phoneInput.setError(getString(R.string.no_phone));
                return;
            }
        } else {
            // Change mode sends the code to the mobile number stored in the signed-in user's info,
            // instead of using the hidden field.
            phone = UserSession.getInstance().getUserInfo().getMobile();
        }
        // Both branches pass the same format check, so a malformed stored number also ends in the
        // alert rather than a request.
        if (StatusBarUtils.isMobileNumber(phone)) {
            sendCode(phone);

        } else {
            MessageUtils.showAlert(getSelf(), "手机号格式不正确，请输入正确手机号");
        }

    }

    /**
     * 向服务器请求提交发送验证码
     */
    public void sendCode(String phone) {
        showProgressDialogDelayed();
        // The mode is sent along with the phone, so both flows use the same request and differ
        // only in this value.
        VideoApi.sendMobileCode(phone, mode)
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addSubscription(disposable);
                    }

                    @Override
                    public void onNext(Result result) {
                        // The countdown widget is created on the first successful send and reused
                        // afterwards. It is built with 120000 ms and 1000 ms and bound to
                        // getCodeView. Later sends call start() on the same instance.
                        if (countDownTimer == null) {
                            countDownTimer = new CountDownTextView(120000L, 1000L, getCodeView);
                        }
                        countDownTimer.start();
                    }

                    @Override
                    public void onError(Throwable e) {
                        MessageUtils.showShortToast(e.getMessage());
                        dismissProgressDialog();
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        // The progress dialog is dismissed here rather than in onNext, so it stays
                        // up until the request completes.
                        dismissProgressDialog();
                    }
                });

    }

    @Override
    protected void onDestroy() {
        // countDownTimer is still null if no code was ever sent successfully. Otherwise it is
        // cancelled so that it stops acting on getCodeView after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
