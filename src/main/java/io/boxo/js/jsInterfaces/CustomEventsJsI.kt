/*
 * Converts a custom event body into a CustomEvent with toCustomEvent and posts it to ICustomEvents
 * through the handler. Any parse or conversion failure is logged as InvalidJsonException against
 * appId, and nothing is posted.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler

import io.boxo.js.events.ICustomEvents
import io.boxo.js.params.toCustomEvent
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo

import org.json.JSONObject

internal class CustomEventsJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ICustomEvents,
    private val boxo: Boxo
) {

    fun customEvent(body: String) {
        runCatching {
            val json = JSONObject(body)

            // Exceptions thrown inside the toCustomEvent extension are also caught by runCatching
            // and logged as invalid JSON.
            json.toCustomEvent()
        }.onFailure {
            boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess { customEvent ->
            handler.post {
                events.customEvent(customEvent)
            }
        }
    }
}
