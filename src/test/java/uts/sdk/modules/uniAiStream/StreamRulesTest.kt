/*
 * Checks the parsing and lifecycle rules without a network. startStreamWithNative gets a fake
 * native start that records its arguments and keeps the message sink in send, plus a cancel that
 * records "cancel". feed sends JSON messages shaped like the native side's, with type, taskId and
 * raw extra fields.
 */
package uts.sdk.modules.uniAiStream

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the streaming jobs rest on, with a native side that hands payloads in directly. */
class StreamRulesTest {
    private val nativeCalls = ArrayList<String>()
    private var send: (String) -> Unit = {}

    /**
     * With nativeThrows the fake native side throws only after send has been set, so the test can
     * still feed messages afterwards.
     */
    private fun start(options: StreamRequestOptions, nativeThrows: Boolean = false): String {
        return startStreamWithNative(options, { _, _, method, _, _, mode, connectTimeout, readTimeout, onMessage ->
            nativeCalls.add("$method $mode $connectTimeout $readTimeout")
            send = onMessage
            if (nativeThrows) throw IllegalStateException("no stream")
        }, { nativeCalls.add("cancel") }).taskId
    }

    private fun feed(taskId: String, type: String, fields: String) =
        send("""{"type":"$type","taskId":"$taskId",$fields}""")

    @Test
    fun sseBlocksJoinAcrossChunksWithCrlfAndCommentsAndALastDoneBlockCompletesOnce() {
        val recorder = Recorder()
        val taskId = start(recorder.options("http://stream", "auto"))
        feed(taskId, "open", """"statusCode":200,"headers":{"content-type":"text/event-stream; charset=utf-8"}""")
        feed(taskId, "chunk", """"text":"data: he"""")
        // "data: he" and "llo" join across chunks into hello, and the ": note" comment line is
        // dropped. The final "data: [DONE]" has no blank line after it and is flushed by the eof
        // complete. That gives done true, reason done and 2 chunks.
        feed(taskId, "chunk", """"text":"llo\r\n\r\n: note\r\nevent: x\r\ndata: tail\r\n\r\ndata: [DONE]"""")
        feed(taskId, "complete", """"reason":"eof"""")
        assertEquals(listOf("open 200", "chunk", "chunk", "event message|hello||false", "event x|tail||false",
            "event message|[DONE]||true", "complete done 2"), recorder.log)
    }

    @Test
    fun malformedPayloadsAndMessagesAfterCompletionAreIgnored() {
        val recorder = Recorder()
        val taskId = start(recorder.options("http://stream", "text"))
        // Text that is not JSON and an unknown taskId are both dropped; once complete has arrived,
        // later chunk and error messages are dropped too.
        send("not json")
        feed("stream_unknown", "chunk", """"text":"x"""")
        feed(taskId, "complete", """"reason":"done"""")
        feed(taskId, "chunk", """"text":"late"""")
        feed(taskId, "error", """"code":9020004""")
        assertEquals(listOf("complete done 0"), recorder.log)
    }

    @Test
    fun aThrowingNativeStartIsReportedOnceAsNetworkFailure() {
        val recorder = Recorder()
        val taskId = start(recorder.options("http://stream"), nativeThrows = true)
        // This error comes after the failure has already been reported, so it is dropped and only
        // one error reaches the log.
        feed(taskId, "error", """"code":9020004""")
        assertEquals(listOf("error 9020003 native stream failed|"), recorder.log)
    }

    @Test
    fun nativeGetsTheDefaultsAndNothingForAnEmptyUrl() {
        // A null method becomes GET, a missing mode becomes auto, the connect timeout defaults to
        // 15000 and a read timeout of -1 becomes 0. An empty url never reaches the native side.
        start(Recorder().options("http://stream", readTimeout = -1).apply { method = null })
        start(Recorder().options(""))
        assertEquals(listOf("GET auto 15000 0"), nativeCalls)
    }
}
