// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (no registry serves it).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    /** Whether the WeChat app (package com.tencent.mm) is installed. */
    boolean isWXAppInstalled();
}
