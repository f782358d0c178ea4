/*
 * Checks the streaming jobs end to end through the plug-in's real native side against a local HTTP
 * server. Each server handler writes its parts with a flush and a pause, so the client sees them
 * arrive separately. A Recorder turns every callback into a log line. pumpUntil runs the main
 * looper so that callbacks are delivered. The tests cover SSE parsing, text and auto modes, error
 * codes, cancelling by id and by task, and the JavaScript bridge.
 */
package uts.sdk.modules.uniAiStream

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamJobsTest {
    /**
     * Fifty events 40 ms apart take about two seconds, which leaves room to cancel in the middle
     * of the stream.
     */
    private val slowSse = { exchange: com.sun.net.httpserver.HttpExchange ->
        exchange.stream(200, "text/event-stream", *Array(50) { "data: $it\n\n" })
    }

    @Test
    fun sseStreamOpensChunksEventsAndCompletesOnDone() {
        // The handler sets this on the server's thread; it is read only after run has returned.
        var request = ""
        TestServer { exchange ->
            request = exchange.requestMethod + " " + exchange.requestHeaders.getFirst("X-Test") + " " +
                String(exchange.requestBody.readBytes(), Charsets.UTF_8)
            // The second part ends without a blank line, so event note with id 7 also takes "data:
            // b" and gives data "a\nb". The [DONE] event is marked done, so "late" never shows up
            // in the log.
            exchange.stream(200, "text/event-stream", "data: hi\n\n", "event: note\nid: 7\ndata: a\n", "data: b\n\n",
                "data: [DONE]\n\n", "data: late\n\n")
        }.use { server ->
            val recorder = Recorder()
            val log = recorder.run(server.url, "sse", "héllo")
            // The network can split or merge the parts, so the total is read from the chunks
            // rather than fixed; indexes count up from 1.
            val total = recorder.chunks.size
            assertEquals(listOf("open 200", "event message|hi||false", "event note|a\nb|7|false",
                "event message|[DONE]||true", "complete done $total"), log)
            assertEquals((1..total).toList(), recorder.chunks.map { it.index })
            assertTrue(recorder.open!!.headers.getString("Content-type", "").startsWith("text/event-stream"))
            // Shows that the method is POST, the X-Test header from Recorder.options was sent, and
            // the UTF-8 body arrived intact.
            assertEquals("POST yes héllo", request)
        }
    }

    @Test
    fun textAndAutoModesGiveChunksWithoutEventsAndEndAtEof() {
        // In both text and auto mode a text/plain reply gives no events, even for a part that
        // starts with "data:", and the stream ends with reason eof.
        TestServer { it.stream(200, "text/plain", "one ", "data: two") }.use { server ->
            for (mode in listOf("text", "auto")) {
                val recorder = Recorder()
                val log = recorder.run(server.url, mode)
                assertEquals("one data: two", recorder.chunks.joinToString("") { it.text })
                assertEquals(listOf("open 200", "complete eof ${recorder.chunks.size}"), log)
            }
        }
    }

    @Test
    fun errorsReachOnErrorWithTheirCodes() {
        val empty = Recorder()
        // A url of only a space is reported as missing without any connection; the 200 ms pump
        // gives the error time to be delivered.
        startStream(empty.options(" "))
        pumpUntil(200) { false }
        assertEquals(listOf("error 9020001 url is required|"), empty.log)
        assertEquals("uni-ai-stream", empty.error!!.errSubject)

        TestServer { it.stream(500, "text/plain", "boom") }.use { server ->
            assertEquals(listOf("open 500", "error 9020004 HTTP status code: 500|boom"), Recorder().run(server.url))
        }
        // The port is bound and then released at once, so connecting to it is refused and gives
        // 9020003.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertTrue(Recorder().run("http://127.0.0.1:$closedPort/").single().startsWith("error 9020003 "))
        // The handler stays silent longer than the 200 ms read timeout, which gives 9020005.
        TestServer { Thread.sleep(1500) }.use { server ->
            assertTrue(Recorder().run(server.url, readTimeout = 200).single().startsWith("error 9020005 "))
        }
    }

    @Test
    fun cancelEndsTheStreamOnceAsCancelled() {
        TestServer(slowSse).use { server ->
            for (byTask in listOf(false, true)) {
                val recorder = Recorder()
                val task = startStream(recorder.options(server.url, "sse"))
                pumpUntil { recorder.chunks.isNotEmpty() }
                if (byTask) task.cancel() else cancelStream(task.taskId)
                // Pumping another 300 ms would expose any later chunk or a second complete.
                pumpUntil(300) { false }
                assertEquals("complete cancelled ${recorder.chunks.size}", recorder.log.last())
                assertEquals(1, recorder.log.count { it.startsWith("complete") })
            }
        }
    }

    @Test
    fun jsBridgeStartsAndCancelsThroughCallbacks() {
        assertTrue(isNativeStreamSupportedByJs())
        TestServer(slowSse).use { server ->
            val log = ArrayList<String>()
            // The callback returns the Boolean result of log.add.
            fun record(name: String) = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? {
                    val result = args[0]
                    return log.add(if (result is StreamCompleteResult) "$name ${result.reason}" else name)
                }
            }
            val options = StreamRequestOptionsJSONObject().apply {
                url = server.url
                headers = UTSJSONObject()
                body = ""
                onOpen = record("open")
                onChunk = record("chunk")
                onEvent = record("event")
                onError = record("error")
                onComplete = record("complete")
            }
            val task = startStreamByJs(options)
            pumpUntil { "event" in log }
            cancelStreamByJs(task.taskId)
            pumpUntil(300) { false }
            // No mode is set, yet events still arrive. distinct() folds the many chunk and event
            // lines into one each.
            assertEquals(listOf("open", "chunk", "event", "complete cancelled"), log.distinct())
            assertEquals("complete cancelled", log.last())
        }
    }
}
