// Stand-in for the Aliyun player SDK's com.alivc.player.AccessKeyCallback (no registry serves it).
package com.alivc.player;

public interface AccessKeyCallback {
    AccessKey getAccessToken();
}
