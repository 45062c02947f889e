/*
 * Parses login and logout JSON bodies on the calling thread, logs malformed ones against appId as
 * InvalidJsonException, and posts well-formed ones to IAuthEvents through the handler. Only the
 * event call itself is posted, never the parsing.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler

import io.boxo.js.events.IAuthEvents
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo

import org.json.JSONObject

internal class AuthJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IAuthEvents,
    private val boxo: Boxo
) {
    fun login(body: String) {
        runCatching {
            val json = JSONObject(body)

            val requestId = json.getString("request_id")
            val confirmModalText = json.getString("confirmModalText")

            // A missing or non-array requested_data yields an empty list rather than a failure;
            // for example ["email","phone"] becomes listOf("email", "phone").
            val requestedData = json.optJSONArray("requested_data")?.let { array ->
                List(array.length()) { index ->
                    array.getString(index)
                }
            } ?: listOf()

            // Returning a Triple lets onSuccess destructure all three values; exactly one of
            // onFailure or onSuccess runs.
            Triple(requestId, confirmModalText, requestedData)
        }. onFailure {
                // An unparsable body or a missing request_id or confirmModalText ends here, and no
                // login event is posted.
                boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess { (requestId, confirmModalText, requestedData) ->
            handler.post {
                events.login(
                    requestId = requestId,
                    message = confirmModalText,
                    requestedData = requestedData
                )
            }
        }
    }

    fun logout(body: String) {
        runCatching {
            val json = JSONObject(body)
            // request_id is the only required key; anything else in the body is ignored.
            json.getString("request_id")
        }.onFailure {
            boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess { requestId ->
            handler.post {
                events.logout(requestId)
            }
        }
    }
}
