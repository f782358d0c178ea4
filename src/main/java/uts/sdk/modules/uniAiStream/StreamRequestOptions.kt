package uts.sdk.modules.uniAiStream

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * 定义model接口
 */
open class StreamRequestOptions(
	@JsonNotNull
	var url : String,
	var method : String? = null,
	@JsonNotNull
	var headers : UTSJSONObject,
	@JsonNotNull
	var body : String,
	var mode : String? = null,
	var connectTimeout : Number? = null,
	var readTimeout : Number? = null,
	var taskId : String? = null,
	var onOpen : ((result : StreamOpenResult) -> Unit)? = null,
	var onChunk : ((chunk : StreamChunk) -> Unit)? = null,
	var onEvent : ((event : StreamSseEvent) -> Unit)? = null,
	var onError : ((error : StreamError) -> Unit)? = null,
	var onComplete : ((result : StreamCompleteResult) -> Unit)? = null,
) : UTSObject()
