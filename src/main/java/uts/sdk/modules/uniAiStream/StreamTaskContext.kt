/*
 * Holds one stream task's state: its options, an SSE text buffer, the requested and resolved
 * modes, a completion flag and a native cancel hook.
 */
package uts.sdk.modules.uniAiStream

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamTaskContext(
	@JsonNotNull
	var taskId: String,
	@JsonNotNull
	var options: StreamRequestOptions,
	@JsonNotNull
	var index: Number,
	@JsonNotNull
	var sseBuffer: String,
	@JsonNotNull
	var requestedMode: String,
	@JsonNotNull
	var resolvedMode: String,
	@JsonNotNull
	var completed: Boolean = false,
	@JsonNotNull
	var nativeCancel: (taskId: String) -> Unit
) : UTSObject();
