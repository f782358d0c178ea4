package uts.sdk.modules.uniAiStream

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * 定义model接口
 */
open class StreamOpenResult(
	@JsonNotNull
	var taskId : String,
	@JsonNotNull
	var statusCode : Number,
	@JsonNotNull
	var headers : UTSJSONObject
) : UTSObject()
