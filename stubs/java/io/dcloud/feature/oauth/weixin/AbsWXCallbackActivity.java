// Stand-in for the app runtime's WeChat login callback screen (a sign-in service, not rebuilt):
// it takes the intent WeChat starts it with and closes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
