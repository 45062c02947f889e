/*
 * Parses clipboard set and get bodies and posts the resulting calls to IClipboardEvents through
 * the handler, so they run on that handler's thread. Malformed bodies are logged against appId as
 * InvalidJsonException and dropped. It logs through Boxo.logger rather than through an injected
 * Boxo instance.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler

import io.boxo.js.events.IClipboardEvents
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo

import org.json.JSONObject

internal class ClipboardJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IClipboardEvents
) {

    fun setClipboard(body: String) {
        runCatching {
            val json = JSONObject(body)
            // Both keys are required; for example {"request_id":"r1","data":"hi"} posts
            // setClipboard("r1", "hi").
            Pair(
                json.getString("request_id"),
                json.getString("data")
            )
        }.onFailure {
            Boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess { (requestId, text) ->
            handler.post { events.setClipboard(requestId, text) }
        }
    }

    fun getClipboard(body: String) {
        runCatching {
            val json = JSONObject(body)
            // Only request_id is read, and a body without it is logged and dropped.
            json.getString("request_id")
        }.onFailure {
            Boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess { requestId ->
            handler.post {
                events.getClipboard(
                    requestId
                )
            }
        }
    }

}
