/*
 * Parses the page's payment body with toPaymentData and posts it to events on handler. A body that
 * fails to parse is logged through boxo instead.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.IPaymentEvents
import io.boxo.js.params.toPaymentData
import io.boxo.sdk.Boxo

internal class PaymentEventsJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IPaymentEvents,
    private val boxo: Boxo
) {
    fun paymentEvent(body: String) =
        handler.postParsed(appId, body, { it.toPaymentData() }, boxo, events::paymentEvent)
}
