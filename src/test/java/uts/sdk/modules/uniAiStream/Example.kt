/*
 * Runs the plug-in the way the host app would and prints what comes back. stream() starts a
 * request through the JavaScript bridge, taking url, body and mode from system properties, then
 * pumps the main looper until an error or complete callback arrives or 60 s pass. It can cancel
 * once a set number of chunks has arrived. wechat() starts both WeChat callback screens by
 * component name and prints whether each closed and, for pay, its result code.
 */
package uts.sdk.modules.uniAiStream

import android.app.Activity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: does the host's part and prints what the plug-in hands back. Not named like a test,
 * so `mvn test` skips it; see README.md for how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun stream() {
        println("isNativeStreamSupportedByJs: ${isNativeStreamSupportedByJs()}")
        // Without the property this is null, so the stream is never cancelled; a value that is not
        // an integer makes toInt throw before anything starts.
        val cancelAfter = System.getProperty("cancelAfter")?.toInt()
        var chunks = 0
        var ended = false
        // Builds a callback that prints its first argument through line; ends marks error and
        // complete, and ended is OR-ed so it stays true once set.
        fun print(ends: Boolean = false, line: (Any?) -> String) = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                println(line(args[0]))
                ended = ended || ends
                return null
            }
        }
        // Filled as the JavaScript bridge fills it.
        val options = StreamRequestOptionsJSONObject().apply {
            url = System.getProperty("url", "")
            method = "POST"
            headers = UTSJSONObject().apply { set("Content-Type", "text/plain; charset=utf-8") }
            body = System.getProperty("body", "")
            mode = System.getProperty("mode")
            onOpen = print { it as StreamOpenResult; "open: status ${it.statusCode}, headers ${JSON.stringify(it.headers)}" }
            // The count is kept here because the pump loop below reads it to decide when to
            // cancel.
            onChunk = print { it as StreamChunk; chunks++; "chunk ${it.index}: ${JSON.stringify(it.text)}" }
            onEvent = print { it as StreamSseEvent; "event ${it.event}: data ${it.data}, id ${it.id}, done ${it.done}" }
            onError = print(true) { it as StreamError; "error ${it.errCode} ${it.errMsg}: ${it.detail}" }
            onComplete = print(true) { it as StreamCompleteResult; "complete: ${it.reason}, ${it.totalChunks} chunks" }
        }
        val task = startStreamByJs(options)
        var cancelled = false
        pumpUntil(60000) {
            // cancelled makes the cancel go out only once, since chunks stays at or above
            // cancelAfter while the completion is still on its way.
            if (!cancelled && cancelAfter != null && chunks >= cancelAfter) {
                cancelled = true
                cancelStreamByJs(task.taskId)
            }
            ended
        }
    }

    @Test
    fun wechat() {
        for ((kind, name) in listOf("login" to "com.callera.wxapi.WXEntryActivity", "pay" to "com.callera.wxapi.WXPayEntryActivity")) {
            val activity = startAsWeChat(name)
            val code = shadowOf(activity).resultCode
            // Only pay gets a suffix: RESULT_OK reads as paid and any other code as unpaid.
            val answer = if (kind == "pay") (if (code == Activity.RESULT_OK) ", paid" else ", unpaid") else ""
            println("$kind callback $name: closed ${activity.isFinishing}, result code $code$answer")
        }
    }
}
