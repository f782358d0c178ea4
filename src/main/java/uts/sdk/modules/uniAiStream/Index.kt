/*
 * Runs streaming HTTP requests through a native bridge and turns the JSON messages the bridge
 * sends back into callbacks on the caller's options. startStreamWithNative registers a
 * StreamTaskContext in the shared contexts map under its task id. handleNativePayload then looks
 * that context up for each message and routes it by type to the open, chunk, error or complete
 * handler. In sse mode, chunk text is buffered and split on blank lines into events, and a data
 * value of [DONE] ends the task. completeTask and failTask both check the completed flag and then
 * remove the context, so each task reports its end at most once.
 */
package uts.sdk.modules.uniAiStream

import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

val UniErrorSubject: String = "uni-ai-stream"

private val streamErrorTable = _uA(
    _uA(9020001, "url is required"),
    _uA(9020002, "native stream is unavailable"),
    _uA(9020003, "network request failed"),
    _uA(9020004, "http status code error"),
    _uA(9020005, "request timeout"),
    _uA(9020006, "stream cancelled")
)

val StreamUniErrors: Map<Number, String> = Map(streamErrorTable)

val contexts: Map<String, StreamTaskContext> = Map()
/**
 * Shared counter appended to the timestamp, so ids created within the same millisecond still
 * differ; the third id gets the suffix _3.
 */
var sequence: Number = 0

val nextTaskId = fun(): String {
    sequence = sequence + 1
    return "stream_" + Date.now().toString(10) + "_" + sequence.toString(10)
}

/**
 * A null or empty id falls back to a generated one; any non-empty id is used as given, even if it
 * is already in contexts.
 */
val resolveTaskId = fun(taskId: String?): String {
    val safeTaskId = taskId ?: ""
    return if (safeTaskId.length == 0) nextTaskId() else safeTaskId
}

val normalizeMethod = fun(method: String?): String {
    // Null or blank input becomes GET; anything else is trimmed and upper-cased, so " post "
    // becomes "POST".
    val raw = if (method == null) "GET" else method.trim().toUpperCase()
    if (raw.length == 0) {
        return "GET"
    }
    return raw
}

/**
 * Null or negative values take the fallback; zero is kept as a valid value.
 */
val normalizeTimeout = fun(value: Number?, fallback: Number): Number {
    if (value != null && value >= 0) {
        return value
    }
    return fallback
}

val stringifyHeaders = fun(headers: UTSJSONObject?): String {
    return JSON.stringify(headers) as String
}

val emptyHeaders = fun(): UTSJSONObject {
    return _uO()
}

val parseNativePayload = fun(payloadJson: String): UTSJSONObject? {
    return try {
        JSON.parseObject(payloadJson)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Only "auto" is resolved here, and it always resolves to sse or text. Header names are compared
 * case-insensitively, and any content-type containing text/event-stream selects sse.
 */
val resolveModeFromHeaders = fun(mode: String, headers: UTSJSONObject): String {
    if (mode != "auto") {
        return mode
    }

    val keys = UTSJSONObject.keys(headers)
    var index: Number = 0
    while (index < keys.length) {
        val key = keys[index]
        if (key.toLowerCase() == "content-type") {
            val value = headers.getString(key, "").toLowerCase()
            if (value.indexOf("text/event-stream") >= 0) {
                return "sse"
            }
        }
        index++
    }
    return "text"
}

/**
 * Used by handleChunk to sniff SSE framing when the mode is still auto.
 */
val looksLikeSse = fun(text: String): Boolean {
    val trimmed = text.trim()
    return trimmed.startsWith("data:")
        || trimmed.startsWith("event:")
        || trimmed.startsWith("id:")
        || trimmed.indexOf("\ndata:") >= 0
}

val normalizeLineBreaks = fun(text: String): String {
    // \r\n is replaced first so a CRLF pair becomes one newline rather than two.
    return text.split("\r\n").join("\n").split("\r").join("\n")
}

internal val buildError = fun(
    taskId: String,
    code: Number,
    message: String,
    detail: String
): StreamFailImpl {
    return StreamFailImpl(taskId, code, message, detail)
}

/**
 * Removing the context means later native messages for this id are dropped by handleNativePayload.
 * nativeCancel runs only when cancelNative is true, as it is when a [DONE] event is seen.
 */
val completeTask = fun(context: StreamTaskContext, reason: String, cancelNative: Boolean) {
    if (context.completed) {
        return
    }
    context.completed = true
    if (cancelNative) {
        context.nativeCancel(context.taskId)
    }

    val result = StreamCompleteResult(context.taskId, reason, context.index)
    context.options.onComplete?.invoke(result)
    contexts.delete(context.taskId)
}

/**
 * Same one-time guard as completeTask, but it reports through onError and never calls
 * nativeCancel.
 */
val failTask = fun(context: StreamTaskContext, code: Number, message: String, detail: String) {
    if (context.completed) {
        return
    }
    context.completed = true
    context.options.onError?.invoke(buildError(context.taskId, code, message, detail))
    contexts.delete(context.taskId)
}

// Parses one SSE block ("field: value" lines) into a single event.
val emitSseEvent = fun(context: StreamTaskContext, block: String) {
    val lines = normalizeLineBreaks(block).split("\n")
    val dataLines = UTSArray<String>()
    var eventName = "message"
    var eventId = ""

    var index: Number = 0
    while (index < lines.length) {
        val line = lines[index]
        // Empty lines and lines starting with a colon (SSE comments) are skipped.
        if (line.length == 0 || line.startsWith(":")) {
            index += 1
            continue
        }

        // A line without a colon is treated as a field name with an empty value. Only one leading
        // space of the value is stripped.
        val sep = line.indexOf(":")
        var field = line
        var value = ""
        if (sep >= 0) {
            field = line.substring(0, sep)
            value = line.substring(sep + 1)
        }
        if (value.startsWith(" ")) {
            value = value.substring(1)
        }

        // Unknown fields are ignored; a repeated event or id keeps the last value.
        when (field) {
            "event" -> eventName = value
            "data" -> dataLines.push(value)
            "id" -> eventId = value
        }
        index += 1
    }

    // Multiple data lines are joined, so "data: a\ndata: b" yields "a\nb".
    val data = dataLines.join("\n")
    val done = data.trim() == "[DONE]"
    val event = StreamSseEvent(context.taskId, eventName, data, eventId, block, done)
    context.options.onEvent?.invoke(event)

    // Complete and cancel the native stream once the [DONE] event has been delivered.
    if (done) {
        completeTask(context, "done", true)
    }
}

// Emits every complete block and keeps the trailing partial block buffered.
val pushSseText = fun(context: StreamTaskContext, chunk: String) {
    // The buffer persists across chunks, so a block split over two chunks is joined before
    // splitting.
    context.sseBuffer = context.sseBuffer + normalizeLineBreaks(chunk)
    val parts = context.sseBuffer.split("\n\n")
    if (parts.length <= 1) {
        return
    }

    // The last part is kept as the new buffer. For "data: a\n\ndata: b", "data: a" is emitted and
    // "data: b" waits for more text.
    context.sseBuffer = parts[parts.length - 1]
    var index: Number = 0
    while (index < parts.length - 1) {
        // After a [DONE] block completes the task, later blocks from the same chunk are skipped.
        if (!context.completed) {
            emitSseEvent(context, parts[index])
        }
        index += 1
    }
}

val handleOpen = fun(context: StreamTaskContext, payload: UTSJSONObject) {
    val headers = payload.getJSON("headers") ?: emptyHeaders()
    context.resolvedMode = resolveModeFromHeaders(context.requestedMode, headers)
    // A missing statusCode is reported as 0.
    val result = StreamOpenResult(context.taskId, payload.getNumber("statusCode", 0), headers)
    context.options.onOpen?.invoke(result)
}

val handleChunk = fun(context: StreamTaskContext, payload: UTSJSONObject) {
    val chunkText = payload.getString("text", "")
    // Empty text and chunks arriving after completion are dropped without advancing the index.
    if (chunkText.length == 0 || context.completed) {
        return
    }

    // The index starts at 0, so the first delivered chunk is numbered 1. completeTask reports the
    // final value.
    context.index += 1
    val chunk = StreamChunk(context.taskId, chunkText, chunkText, context.index, false)
    context.options.onChunk?.invoke(chunk)

    // The mode stays auto only until an open message resolves it, so sniffing applies only to
    // chunks that arrive before open.
    if (context.resolvedMode == "auto" && looksLikeSse(chunkText)) {
        context.resolvedMode = "sse"
    }

    if (context.resolvedMode == "sse") {
        pushSseText(context, chunkText)
    }
}

val handleError = fun(context: StreamTaskContext, payload: UTSJSONObject) {
    // A missing code defaults to 9020003, the network failure entry in the table.
    val code = payload.getNumber("code", 9020003) as Number
    failTask(
        context,
        code,
        payload.getString("message", ""),
        payload.getString("detail", "")
    )
}

val handleComplete = fun(context: StreamTaskContext, payload: UTSJSONObject) {
    // Flushes a trailing block that never got a blank-line terminator. If it was [DONE], the
    // completeTask calls below become no-ops.
    if (context.resolvedMode == "sse" && context.sseBuffer.trim().length > 0) {
        emitSseEvent(context, context.sseBuffer)
        context.sseBuffer = ""
    }

    // Any reason other than cancelled or done is reported as eof.
    val reason = payload.getString("reason", "eof")
    if (reason == "cancelled") {
        completeTask(context, "cancelled", false)
        return
    }
    if (reason == "done") {
        completeTask(context, "done", false)
        return
    }
    completeTask(context, "eof", false)
}

val handleNativePayload = fun(payloadJson: String) {
    // Unparseable JSON, unknown task ids and unknown message types are silently ignored.
    val payload = parseNativePayload(payloadJson) ?: return
    val taskId = payload.getString("taskId", "")
    val context = contexts[taskId] ?: return
    val type = payload.getString("type", "")

    when (type) {
        "open" -> handleOpen(context, payload)
        "chunk" -> handleChunk(context, payload)
        "error" -> handleError(context, payload)
        "complete" -> handleComplete(context, payload)
    }
}

val startStreamWithNative = fun(
    options: StreamRequestOptions,
    nativeStart: (
        taskId: String,
        url: String,
        method: String,
        headersJson: String,
        bodyText: String,
        mode: String,
        connectTimeout: Number,
        readTimeout: Number,
        onNativeMessage: (payloadJson: String) -> Unit
    ) -> Unit,
    nativeCancel: (taskId: String) -> Unit
): StreamTask {
    val taskId = resolveTaskId(options.taskId)
    // Any mode other than sse or text, including null, becomes auto.
    val mode = if (options.mode == "sse") {
        "sse"
    } else {
        if (options.mode == "text") {
            "text"
        } else {
            if (options.mode == "auto") {
                "auto"
            } else {
                "auto"
            }
        }
    }
    // The returned task's cancel action goes through cancelStreamWithNative with the same
    // nativeCancel.
    val task = StreamTask(taskId) {
        cancelStreamWithNative(taskId, nativeCancel)
    }

    // A blank url reports 9020001 and returns without registering a context or starting native
    // work. Cancelling such a task still calls nativeCancel but completes nothing.
    if (options.url.trim().length == 0) {
        options.onError?.invoke(buildError(taskId, 9020001, "", ""))
        return task
    }

    val context = StreamTaskContext(
        taskId,
        options,
        0,
        "",
        mode,
        mode,
        false,
        nativeCancel
    )
    // Registered before nativeStart, so messages the native side delivers during that call can
    // find the context.
    contexts[taskId] = context

    try {
        // The connect timeout defaults to 15000 and the read timeout to 0. handleNativePayload is
        // the single callback shared by all tasks and routes messages by taskId.
        nativeStart(
            taskId,
            options.url,
            normalizeMethod(options.method),
            stringifyHeaders(options.headers),
            options.body,
            mode,
            normalizeTimeout(options.connectTimeout, 15000),
            normalizeTimeout(options.readTimeout, 0),
            handleNativePayload
        )
    } catch (_: Throwable) {
        // A throwing nativeStart fails the task with 9020003; the task object is still returned.
        failTask(context, 9020003, "native stream failed", "")
    }

    return task
}

/**
 * An explicit nativeCancel is preferred over the context's own. The task is then completed as
 * cancelled without a second native cancel.
 */
val cancelStreamWithNative = fun(taskId: String, nativeCancel: ((taskId: String) -> Unit)?) {
    val context = contexts[taskId]
    if (nativeCancel != null) {
        nativeCancel(taskId)
    } else if (context != null) {
        context.nativeCancel(taskId)
    }
    if (context != null) {
        completeTask(context, "cancelled", false)
    }
}

/**
 * Reports support unconditionally.
 */
val isNativeStreamSupported = fun(): Boolean {
    return true
}

val cancelStream = fun(taskId: String) {
    // Binds cancellation to UniAiStreamNative for callers that only have a task id.
    cancelStreamWithNative(taskId, { id ->
        UniAiStreamNative.cancelStreamNative(id)
    })
}

fun startStream(options: StreamRequestOptions): StreamTask {
    // Public entry point that binds start and cancel to UniAiStreamNative.
    return startStreamWithNative(options, { taskId, url, method, headersJson, bodyText, mode, ct, rt, onMessage ->
        UniAiStreamNative.startStreamNative(taskId, url, method, headersJson, bodyText, mode, ct, rt, onMessage)
    }, { taskId ->
        UniAiStreamNative.cancelStreamNative(taskId)
    })
}

fun isNativeStreamSupportedByJs(): Boolean {
    return isNativeStreamSupported()
}

fun startStreamByJs(options: StreamRequestOptionsJSONObject): StreamTask {
    // Copies the JSON options into typed options, wrapping each callback so an absent one is
    // skipped.
    val requestOptions = StreamRequestOptions(
        options.url,
        options.method,
        options.headers,
        options.body,
        options.mode,
        options.connectTimeout,
        options.readTimeout,
        options.taskId,
        { result ->
            options.onOpen?.invoke(result)
        },
        { chunk ->
            options.onChunk?.invoke(chunk)
        },
        { event ->
            options.onEvent?.invoke(event)
        },
        { e ->
            options.onError?.invoke(e)
        },
        { result ->
            options.onComplete?.invoke(result)
        }
    )
    return startStream(requestOptions)
}

fun cancelStreamByJs(taskId: String) {
    cancelStream(taskId)
}
