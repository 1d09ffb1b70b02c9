// Stand-in for the Aliyun player SDK's com.alivc.player.AliVcMediaPlayer (no registry serves it):
// nothing is decoded, so initialising needs nothing.
package com.alivc.player;

import android.content.Context;

public class AliVcMediaPlayer {
    public static void init(Context context, String businessId, AccessKeyCallback callback) {
    }
}
