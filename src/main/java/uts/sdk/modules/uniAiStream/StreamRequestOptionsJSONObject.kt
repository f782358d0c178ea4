/*
 * JSON-object form of StreamRequestOptions with the same fields, but each handler is held as an
 * untyped UTSCallback.
 */
package uts.sdk.modules.uniAiStream

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StreamRequestOptionsJSONObject : UTSJSONObject() {
	/**
	 * Reading url, headers or body before assignment throws, because they are lateinit.
	 */
	lateinit var url: String;
	var method: String? = null;
	lateinit var headers: UTSJSONObject;
	lateinit var body: String;
	var mode: String? = null;
	var connectTimeout: Number? = null;
	var readTimeout: Number? = null;
	var taskId: String? = null;
	var onOpen: UTSCallback? = null;
	var onChunk: UTSCallback? = null;
	var onEvent: UTSCallback? = null;
	var onError: UTSCallback? = null;
	var onComplete: UTSCallback? = null;
}
