/*
 * Receiver contract for clipboard set and get requests, each keyed by its request ID.
 */
package io.boxo.js.events

interface IClipboardEvents {
    fun setClipboard(requestId: String, data: String)
    fun getClipboard(requestId: String)
}
