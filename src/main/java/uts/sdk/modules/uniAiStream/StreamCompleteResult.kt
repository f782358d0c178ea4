package uts.sdk.modules.uniAiStream

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 定义model接口
 */
open class StreamCompleteResult(
	@JsonNotNull
	var taskId : String,
	@JsonNotNull
	var reason : String,
	@JsonNotNull
	var totalChunks : Number,
) : UTSObject()
