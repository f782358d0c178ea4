package uts.sdk.modules.uniAiStream

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 定义model接口
 */
open class StreamTask(
	@JsonNotNull
	var taskId : String,
	var cancel : () -> Unit
) : UTSObject()
