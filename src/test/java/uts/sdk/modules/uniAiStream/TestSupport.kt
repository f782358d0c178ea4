package uts.sdk.modules.uniAiStream

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSJSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, as the app's UI thread would, until done() holds or the time limit passes. */
fun pumpUntil(limitMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + limitMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Starts a WeChat callback screen as WeChat does: by component name, once the manifest shows it exported. */
fun startAsWeChat(name: String): Activity {
    val intent = Intent().setComponent(ComponentName("com.callera", name))
    val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
    assertTrue(info.exported)
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
}

/** Writes each part with a flush and a pause, as a server streaming its answer. */
fun HttpExchange.stream(status: Int, type: String, vararg parts: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, 0)
    for (part in parts) {
        responseBody.write(part.toByteArray())
        responseBody.flush()
        Thread.sleep(40)
    }
}

class TestServer(handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            try {
                handler(exchange)
            } catch (_: IOException) {
                // the client went away
            } finally {
                exchange.close()
            }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}/chat"

    override fun close() = server.stop(0)
}

/** Records every callback of a task as a line; chunks also as they came. */
class Recorder {
    val log = ArrayList<String>()
    val chunks = ArrayList<StreamChunk>()
    var open: StreamOpenResult? = null
    var error: StreamError? = null
    val ended get() = log.any { it.startsWith("complete") || it.startsWith("error") }

    fun options(url: String, mode: String? = null, body: String = "", readTimeout: Number? = null) = StreamRequestOptions(
        url, "POST", UTSJSONObject().apply { set("X-Test", "yes") }, body, mode, null, readTimeout, null,
        { open = it; log.add("open ${it.statusCode}") },
        { chunks.add(it); log.add("chunk") },
        { log.add("event ${it.event}|${it.data}|${it.id}|${it.done}") },
        { error = it; log.add("error ${it.errCode} ${it.errMsg}|${it.detail}") },
        { log.add("complete ${it.reason} ${it.totalChunks}") }
    )

    /** Streams through the plug-in's real native side until the task ends; the log without chunk lines. */
    fun run(url: String, mode: String? = null, body: String = "", readTimeout: Number? = null): List<String> {
        startStream(options(url, mode, body, readTimeout))
        pumpUntil { ended }
        return log.filter { it != "chunk" }
    }
}
