/*
 * Passes payment events from miniapp JavaScript to the current miniapp's payment listener.
 */
package io.boxo.events

import io.boxo.js.events.IPaymentEvents
import io.boxo.js.params.PaymentData
import io.boxo.ui.main.BoxoFragment
import io.boxo.ui.main.BoxoViewModel

class PaymentEvents(
    private val fragment: BoxoFragment,
    private val viewModel: BoxoViewModel,
) : IPaymentEvents {

    override fun paymentEvent(paymentData: PaymentData) {
        val miniapp = viewModel.miniapp
        // With no listener set, the ?. call skips handle and the event is dropped.
        miniapp.paymentEventListener?.handle(fragment, miniapp, paymentData)
    }
}
