/*
 * Abstract receiver that calls onLoginSuccess for every broadcast it gets, ignoring the intent's
 * contents.
 */
package com.tormelio.video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class LoginSuccessReceiver extends BroadcastReceiver {


    /**
     * Public and non-final; senders and registrations share this string.
     */
    public static String loginSuccessAction = "LOGIN_SUCCESS";

    @Override
    public void onReceive(Context context, Intent intent) {
        onLoginSuccess();
    }



    public abstract void onLoginSuccess();

}
