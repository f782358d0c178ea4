/*
 * Runs HTTP requests on a cached thread pool and streams each response back as JSON event strings,
 * which the callback receives on the Android main thread. startStreamNative builds a StreamJob and
 * registers it under its taskId so that cancelStreamNative can find it; the entry is removed once
 * run returns. A job emits an "open" event with the status and headers. For a 2xx status it then
 * emits "chunk" events of decoded text and finally a "complete" event; any other status, or a
 * thrown exception, produces an "error" event. Cancelling sets a flag and disconnects the
 * connection, and run then reports "cancelled" instead of an error.
 */
package uts.sdk.modules.uniAiStream

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.toString_number_nullable
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object UniAiStreamNative {
	private val executor: ExecutorService = Executors.newCachedThreadPool()
	private val tasks = ConcurrentHashMap<String, StreamJob>()
	private val mainHandler = Handler(Looper.getMainLooper())

	@JvmStatic
	fun startStreamNative(
		taskId: String,
		url: String,
		method: String,
		headersJson: String,
		body: String,
		mode: String,
		connectTimeout: Number,
		readTimeout: Number,
		callback: (String) -> Unit
	) {
		val job = StreamJob(
			taskId = taskId,
			url = url,
			method = method,
			headersJson = headersJson,
			body = body,
			connectTimeout = connectTimeout.toInt(),
			readTimeout = readTimeout.toInt(),
			callback = callback
		)
		// The job is registered before it is queued, so a cancel that arrives right after the
		// start still finds it. A later start with the same taskId replaces this entry.
		tasks[taskId] = job
		executor.execute {
			try {
				job.run()
			} finally {
				// The entry is removed however run ends, so a cancel after completion does
				// nothing.
				tasks.remove(taskId)
			}
		}
	}

	@JvmStatic
	fun cancelStreamNative(taskId: String) {
		val job = tasks[taskId]
		if (job != null) {
			job.cancel()
		}
	}

	private class StreamJob(
		private val taskId: String,
		private val url: String,
		private val method: String,
		private val headersJson: String,
		private val body: String,
		private val connectTimeout: Int,
		private val readTimeout: Int,
		private val callback: (String) -> Unit
	) {
		private val cancelled = AtomicBoolean(false)
		/**
		 * The worker thread writes this field and cancel reads it from the caller's thread.
		 */
		@Volatile
		private var connection: HttpURLConnection? = null

		fun cancel() {
			// If the connection is not open yet, only the flag is set: the request still goes out,
			// but readStream reads nothing and run reports "cancelled".
			cancelled.set(true)
			try {
				connection?.disconnect()
			} catch (_: Throwable) {
			}
		}

		fun run() {
			try {
				// This local variable is scoped to the try block, so the finally block disconnects
				// through the field.
				var connection = URL(url).openConnection() as HttpURLConnection
				this.connection = connection
				// Locale.ROOT gives a stable upper-casing, so a method passed as "get" still
				// matches the GET check in writeBodyIfNeeded.
				connection.requestMethod = method.uppercase(Locale.ROOT)
				connection.connectTimeout = connectTimeout
				connection.readTimeout = readTimeout
				connection.doInput = true
				connection.setRequestProperty("Accept-Charset", "utf-8")
				applyHeaders(connection)
				writeBodyIfNeeded(connection)
				// The request is sent here, and the call blocks until the status line arrives or
				// connectTimeout or readTimeout expires.
				val statusCode = connection.getResponseCode()
				val headerFields = connection.getHeaderFields()
				emitOpen(statusCode, headerFields)
				if (statusCode in 200..299) {
					readStream(connection.getInputStream())
					if (cancelled.get()) {
						emitComplete("cancelled")
					} else {
						emitComplete("eof")
					}
				} else {
					// A non-2xx response is read in full and reported after the open event. For
					// example, status 404 yields code 9020004 with the error body as detail.
					val detail = readWholeText(connection.getErrorStream())
					emitError(9020004, "HTTP status code: ${statusCode}", detail)
				}
			} catch (e: SocketTimeoutException) {
				if (cancelled.get()) {
					emitComplete("cancelled")
				} else {
					emitError(9020005, e.message ?: "request timeout", "")
				}
			} catch (e: Throwable) {
				if (cancelled.get()) {
					emitComplete("cancelled")
				} else {
					emitError(9020003, e.message ?: e.javaClass.getName(), "")
				}
			} finally {
				try {
					connection?.disconnect()
				} catch (_: Throwable) {
				}
			}
		}

		private fun applyHeaders(conn: HttpURLConnection) {
			if (headersJson.isNullOrBlank()) {
				return
			}
			try {
				val obj = JSONObject(headersJson)
				val iter = obj.keys()
				while (iter.hasNext()) {
					val key = iter.next()
					val value = obj.opt(key)
					if (value != null) {
						conn.setRequestProperty(key, value.toString_number_nullable(10))
					}
				}
			} catch (_: Throwable) {
			}
		}

		private fun writeBodyIfNeeded(conn: HttpURLConnection) {
			if (body.isNullOrEmpty()) {
				return
			}
			// A body is never sent with GET or HEAD.
			if (conn.getRequestMethod().equals("GET") || conn.getRequestMethod().equals("HEAD")) {
				return
			}
			val bytes = body.toByteArray(StandardCharsets.UTF_8)
			conn.setDoOutput(true)
			// The length counts UTF-8 bytes rather than chars, so "é" counts as 2.
			conn.setRequestProperty("Content-Length", bytes.size.toString())
			conn.getOutputStream().use {
				it.write(bytes)
				it.flush()
			}
		}

		private fun readStream(inputStream: InputStream?) {
			if (inputStream == null) {
				return
			}
			InputStreamReader(inputStream, StandardCharsets.UTF_8).use { reader ->
				BufferedReader(reader).use { buffered ->
					val buffer = CharArray(1024)
					// The flag is checked between reads, and a read that is blocked ends when
					// cancel disconnects the connection.
					while (!cancelled.get()) {
						val size = buffered.read(buffer)
						if (size == -1) {
							break
						}
						if (size <= 0) {
							continue
						}
						// Each chunk holds at most 1024 chars, and its boundaries do not follow
						// lines or events, so the receiver must join chunks itself.
						emitChunk(String(buffer, 0, size))
					}
				}
			}
		}

		private fun readWholeText(inputStream: InputStream?): String {
			if (inputStream == null) {
				return ""
			}
			return try {
				InputStreamReader(inputStream, StandardCharsets.UTF_8).use { reader ->
					reader.readText()
				}
			} catch (_: Throwable) {
				""
			}
		}

		private fun emitOpen(statusCode: Int, headerFields: Map<String?, List<String>>) {
			val headers = JSONObject()
			for ((key, values) in headerFields) {
				// Headers with a null key are skipped. Repeated headers are joined with commas, so
				// two values "a" and "b" become "a,b".
				if (key == null) {
					continue
				}
				headers.put(key, values.joinToString(","))
			}
			val payload = JSONObject()
				.put("type", "open")
				.put("taskId", taskId)
				.put("statusCode", statusCode)
				.put("headers", headers)
			send(payload)
		}

		private fun emitChunk(text: String) {
			val payload = JSONObject()
				.put("type", "chunk")
				.put("taskId", taskId)
				.put("text", text)
			send(payload)
		}

		private fun emitError(code: Int, message: String, detail: String) {
			val payload = JSONObject()
				.put("type", "error")
				.put("taskId", taskId)
				.put("code", code)
				.put("message", message)
				.put("detail", detail)
			send(payload)
		}

		private fun emitComplete(reason: String) {
			val payload = JSONObject()
				.put("type", "complete")
				.put("taskId", taskId)
				.put("reason", reason)
			send(payload)
		}

		/**
		 * The JSON is serialized on the worker thread and posted to the main looper, so the
		 * callback sees the events in the order they were emitted.
		 */
		private fun send(payload: JSONObject) {
			val json = payload.toString()
			mainHandler.post {
				callback(json)
			}
		}
	}
}
