/*
 * Carries a payment's order identifiers, amount, currency, status and optional extra parameters,
 * and serializes them to a JSON string.
 */
package io.boxo.js.params

import org.json.JSONObject

class PaymentData(
    var orderPaymentId: String,
    var transactionToken: String,
    var miniappOrderId: String,
    var amount: Double,
    var currency: String,
    var status: String = "",
    var hostappOrderId: String = "",
    var extraParams: Map<String, Any?>?
) {


    /**
     * Every scalar field is always written, even when status or hostappOrderId still hold their
     * empty defaults. The extraParams key is added only when the map is non-null, and it is nested
     * as a JSON object built from the map.
     */
    internal fun toJson(): String {
        val data = JSONObject()
        data.put("miniappOrderId", miniappOrderId)
        data.put("hostappOrderId", hostappOrderId)
        data.put("amount", amount)
        data.put("currency", currency)
        data.put("status", status)
        data.put("orderPaymentId", orderPaymentId)
        data.put("transactionToken", transactionToken)
        extraParams?.let { data.put("extraParams", JSONObject(it)) }
        return data.toString()
    }

}
