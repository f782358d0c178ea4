package uts.sdk.modules.uniAiStream

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 定义model接口
 */
open class StreamSseEvent(
	@JsonNotNull
	var taskId : String,
	@JsonNotNull
	var event : String,
	@JsonNotNull
	var data : String,
	@JsonNotNull
	var id : String,
	@JsonNotNull
	var raw : String,
	@JsonNotNull
	var done : Boolean = false,
) : UTSObject()
