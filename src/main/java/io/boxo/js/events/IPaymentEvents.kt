/*
 * Receiver contract that takes each payment request as a parsed PaymentData value.
 */
package io.boxo.js.events

import io.boxo.js.params.PaymentData

interface IPaymentEvents{
    fun paymentEvent(paymentData: PaymentData)
}
