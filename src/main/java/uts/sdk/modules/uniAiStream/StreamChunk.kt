/*
 * Data object passed to onChunk for each received text chunk, with its task id and running index.
 */
package uts.sdk.modules.uniAiStream

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("DEPRECATION")
open class StreamChunk (
    @JsonNotNull
    var taskId: String,
    @JsonNotNull
    var text: String,
    @JsonNotNull
    var raw: String,
    @JsonNotNull
    var index: Number,
    @JsonNotNull
    var done: Boolean = false,
) : UTSObject()
