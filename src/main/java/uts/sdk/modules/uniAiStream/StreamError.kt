/*
 * Platform error that also carries the stream's task id and detail text.
 */
package uts.sdk.modules.uniAiStream

import io.dcloud.uniapp.IUniError

interface StreamError : IUniError {
	override var errCode: Number;
	var taskId: String;
	var detail: String;
}
