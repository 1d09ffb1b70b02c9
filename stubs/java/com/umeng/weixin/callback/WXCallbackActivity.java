// Stand-in for the Umeng WeChat module's com.umeng.weixin.callback.WXCallbackActivity (no registry
// serves it): WeChat never answers here, so there is nothing to relay and it closes at once.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
