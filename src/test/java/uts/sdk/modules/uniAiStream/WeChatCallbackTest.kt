/*
 * Starts each WeChat callback screen by component name, as WeChat would, after checking that it is
 * exported. Both screens finish during onCreate; the pay screen also reports RESULT_CANCELED,
 * meaning unpaid.
 */
package uts.sdk.modules.uniAiStream

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeChatCallbackTest {
    @Test
    fun loginCallbackClosesWhenWeChatStartsIt() {
        assertTrue(startAsWeChat("com.callera.wxapi.WXEntryActivity").isFinishing)
    }

    @Test
    fun payCallbackAnswersUnpaidAndCloses() {
        val activity = startAsWeChat("com.callera.wxapi.WXPayEntryActivity")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
