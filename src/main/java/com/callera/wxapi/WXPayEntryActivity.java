package com.callera.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * Entry point for callbacks from WeChat payment.
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
