/*
 * Settings screen that wires four rows to actions, dispatched by view id in onClick. initViews
 * sets up the title bar, shows the current cache size, and shows the logout row only when
 * UserSession holds a token. Logging out goes through a ConfirmDialog, and only its positive
 * button calls logout on the application.
 */
package com.tormelio.video.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tormelio.video.ApplicationD;
import com.tormelio.video.R;
import com.tormelio.video.util.UserSession;
import com.p.library.util.CacheUtils;
import com.p.library.widget.ConfirmDialog;

/**
 * 设置: change password, clear cache, about, and log out (only with a login).
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView cacheSizeText;

    public static void start(Context context) {
        Intent starter = new Intent(context, SettingActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        setTitle(R.string.setting);
        showStartImg();
        findViewById(R.id.setting_change_psw).setOnClickListener(this);
        findViewById(R.id.setting_clear_cache).setOnClickListener(this);
        findViewById(R.id.setting_about).setOnClickListener(this);
        View logoutView = findViewById(R.id.setting_logout);
        logoutView.setOnClickListener(this);
        // Visibility is decided once when the screen is built, not when the login state changes
        // later.
        logoutView.setVisibility(UserSession.isTokenEmpty() ? View.GONE : View.VISIBLE);
        cacheSizeText = (TextView) findViewById(R.id.setting_cache_size);
        cacheSizeText.setText(CacheUtils.getCacheSize(getSelf()));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_change_psw:
                // mode 3: the code is sent through /u/supmc
                ResetPswActivity.start(this, 3);
                break;
            case R.id.setting_clear_cache:
                // The size is read again after clearing, so the label shows the new value.
                CacheUtils.clearCache(getSelf());
                cacheSizeText.setText(CacheUtils.getCacheSize(getSelf()));
                break;
            case R.id.setting_about:
                AboutUsActivity.start(getSelf());
                break;
            case R.id.setting_logout:
                // The cancel button has no listener, so no action runs from it.
                new ConfirmDialog(getSelf())
                        .setMessage(getString(R.string.logout_confirm))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the session and restarts the UI at MainActivity.
                                ApplicationD.getInstance().logout(true);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
        }
    }
}
