/*
 * Converts payment JSON into PaymentData, substituting a default for any missing or invalid field
 * instead of throwing. status and hostappOrderId are never read here and keep their empty
 * defaults.
 */
@file:JvmName("PaymentDataKt")

package io.boxo.js.params

import io.boxo.utils.toMap

import org.json.JSONObject

internal fun JSONObject.toPaymentData(): PaymentData {
    val transactionToken = runCatching {
        this.getString("transactionToken")
    }.getOrDefault("")
    // This must follow the transactionToken read: a missing orderPaymentId falls back to the
    // token, so {"transactionToken":"t1"} yields both values as "t1", and both are "" when neither
    // key is present.
    val orderPaymentId = runCatching {
        this.getString("orderPaymentId")
    }.getOrDefault(transactionToken)

    val miniappOrderId = runCatching {
        this.getString("miniappOrderId")
    }.getOrDefault("")

    val amount = runCatching {
        this.getDouble("amount")
    }.getOrDefault(0.0)

    val currency = runCatching {
        this.getString("currency")
    }.getOrDefault("")

    // This is null when the key is absent or its value is not a JSON object, or when the
    // conversion fails.
    val extraParams = runCatching { this.getJSONObject("extraParams").toMap() }.getOrNull()

    return PaymentData(
            orderPaymentId = orderPaymentId,
            amount = amount,
            currency = currency,
            miniappOrderId = miniappOrderId,
            transactionToken = transactionToken,
            extraParams = extraParams,
    )
}
