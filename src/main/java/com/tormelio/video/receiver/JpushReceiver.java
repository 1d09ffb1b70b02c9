/*
 * Handles push broadcasts from the JPush SDK by branching on the intent action. Registration,
 * custom-message, rich-push and connection events are only logged. For notifications, the JSON in
 * EXTRA_EXTRA is parsed into a JpushEntity, and only type 1 is acted on. An arriving type-1
 * notification posts a live-status event over EventBus, and tapping one opens LiveActivity when
 * the live flag is on.
 */
package com.tormelio.video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.tormelio.video.activity.LiveActivity;
import com.tormelio.video.entitys.EvenEn;
import com.tormelio.video.entitys.JpushEntity;
import com.p.library.util.GsonUtils;
import com.p.library.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class JpushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        Logger.info("[MyReceiver] onReceive - " + action + ", extras: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Logger.debug("[MyReceiver] 接收Registration Id : " + regId);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
            Logger.debug("[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(action)) {
            Logger.debug("[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(action)) {
            // Defaults to false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Logger.debug("[MyReceiver]" + action + " connected state change to "+connected);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            String extraStr = bundle.getString(JPushInterface.EXTRA_EXTRA);
            // The null check below keeps getType from running on a missing parse result.
            JpushEntity jpushEntity = GsonUtils.fromJson(extraStr, JpushEntity.class);
            // Only type 1 is handled. Any other type, or an unparsable extra, is dropped without a
            // log.
            if (jpushEntity!=null && jpushEntity.getType() == 1){
                // Read outside the inner check because both the clear call and the posted event
                // need the id.
                int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                    // When the live stream is not open, the notification that just arrived is
                    // removed at once. The event below is still posted, so subscribers learn of
                    // the closed state.
                    if (!jpushEntity.isLiveOpen()){
                        JPushInterface.clearNotificationById(context, notificationId);
                    }
                // Carries liveOpen, liveBegin and the notification id, so a subscriber can update
                // its view and find the matching notification.
                EventBus.getDefault().post(new EvenEn.RefreshLiveStatus(jpushEntity.isLiveOpen(),jpushEntity.isLiveBegin(),notificationId));
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            Logger.info("[MyReceiver] 用户点击打开了通知");
            String extraStr = bundle.getString(JPushInterface.EXTRA_EXTRA);

            JpushEntity jpushEntity = GsonUtils.fromJson(extraStr, JpushEntity.class);
            // A tap launches LiveActivity only when type is 1 and the live flag is on. Other taps
            // just log.
            if (jpushEntity!=null && jpushEntity.getType() == 1 && jpushEntity.isLiveOpen())
                LiveActivity.startClearTop(context);
        } else {
            // Any other action is only logged.
            Logger.debug("[MyReceiver] Unhandled intent - " + action);
        }
    }

}
