/*
 * Internal receiver contract for system info requests plus download and share actions, which take
 * no request ID.
 */
package io.boxo.js.events

internal interface ISystemEvents {
    fun getSystemInfo(requestId: String)
    fun downloadFile(url: String, filename: String)
    fun share(text: String, url: String, filename: String)
    fun installESim(activationCode: String)
}
