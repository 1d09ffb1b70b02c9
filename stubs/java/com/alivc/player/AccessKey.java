// Stand-in for the Aliyun player SDK's com.alivc.player.AccessKey (no registry serves it).
package com.alivc.player;

public class AccessKey {
    private final String accessId;
    private final String accessKey;

    public AccessKey(String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }
}
