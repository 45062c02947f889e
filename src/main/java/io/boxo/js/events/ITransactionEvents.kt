/*
 * Receiver contract taking a tracking request ID with its payload kept as a raw string.
 */
package io.boxo.js.events

interface ITransactionEvents{
    fun transactionTrack(requestId: String, payload: String)
}
