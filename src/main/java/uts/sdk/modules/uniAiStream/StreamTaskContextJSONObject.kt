/*
 * Holds the state of one stream task: ids, modes, options, a buffer string, a cancel callback and
 * a completion flag.
 */
package uts.sdk.modules.uniAiStream

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StreamTaskContextJSONObject : UTSJSONObject() {
	lateinit var taskId: String
	lateinit var requestedMode: String
	lateinit var resolvedMode: String
	lateinit var options: StreamRequestOptionsJSONObject
	lateinit var index: Number
	lateinit var sseBuffer: String
	lateinit var nativeCancel: UTSCallback
	var completed: Boolean = false
}
