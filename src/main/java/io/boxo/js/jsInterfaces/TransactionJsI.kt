package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.ITransactionEvents

internal class TransactionJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ITransactionEvents
) {
    /** The payload goes to the backend as the page wrote it. */
    fun transactionTrack(body: String) = handler.postParsed(appId, body, {
        it.requestId() to it.get("payload").toString()
    }) { (requestId, payload) -> events.transactionTrack(requestId, payload) }
}
