package com.callera.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * Entry point for callbacks from WeChat login.
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
