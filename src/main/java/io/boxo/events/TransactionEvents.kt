/*
 * Forwards a page's transaction payload to the view model and reports the outcome back to the
 * page.
 */
package io.boxo.events

import io.boxo.js.JSFunctions
import io.boxo.js.events.ITransactionEvents
import io.boxo.ui.main.BoxoViewModel

class TransactionEvents(
    private val viewModel: BoxoViewModel,
    private val jsFunctions: JSFunctions,
    private val evaluateJavascript: (script: String) -> Unit
) : ITransactionEvents {

    /**
     * The reply is sent from the callback, so it arrives whenever the view model finishes,
     * carrying its success flag.
     */
    override fun transactionTrack(requestId: String, payload: String) {
        viewModel.transactionTrack(payload) { success ->
            evaluateJavascript(
                jsFunctions.transactionTrack(requestId, success)
            )
        }
    }

}
