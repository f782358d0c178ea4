// Stand-in for the JavaScript app runtime's io.dcloud.uniapp error types (a host that loads this
// plug-in; not served by any registry): the members the plug-in's errors set and the app reads.
package io.dcloud.uniapp

interface IUniError {
    var errCode: Number
    var errSubject: String
    var errMsg: String
}

open class UniError : IUniError {
    override var errCode: Number = 0
    override var errSubject: String = ""
    override var errMsg: String = ""
}
