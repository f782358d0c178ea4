/*
 * Builds a stream error object, taking the message for the error code from StreamUniErrors when
 * none is given.
 */
package uts.sdk.modules.uniAiStream

import io.dcloud.uniapp.UniError

internal class StreamFailImpl(
	taskId: String,
	errCode: Number,
	message: String?,
	detail: String?
) : StreamError, UniError() {
	override lateinit var errCode: Number;
	override var taskId: String = "";
	override var detail: String = "";

	init {
		var msg = message;
		if (msg.isNullOrEmpty()) {
			// A null or empty message falls back here, and an unknown code leaves errMsg empty.
			msg = StreamUniErrors[errCode] ?: ""
		}
		errSubject = UniErrorSubject;
		this.errCode = errCode;
		errMsg = msg
		this.taskId = taskId;
		this.detail = detail ?: "";
	}
}
