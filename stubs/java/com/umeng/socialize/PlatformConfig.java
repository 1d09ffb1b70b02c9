// Stand-in for the Umeng social SDK's com.umeng.socialize.PlatformConfig (no registry serves it).
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }
}
