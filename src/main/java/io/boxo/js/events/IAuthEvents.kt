/*
 * Receiver contract for parsed login and logout requests; AuthJsI calls it on its handler's
 * thread.
 */
package io.boxo.js.events

interface IAuthEvents{
    fun logout(requestId: String)
    fun login(requestId: String, message: String, requestedData: List<String>)
}
