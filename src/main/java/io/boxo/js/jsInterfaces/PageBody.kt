/*
 * The delegates' shared step: parse the page's JSON body on the calling thread, log a malformed one
 * against appId as InvalidJsonException through the delegate's boxo (the Boxo object for those
 * given none), and post the event for a well-formed one to the handler.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

internal fun <T> Handler.postParsed(
    appId: String,
    body: String,
    parse: (JSONObject) -> T,
    boxo: Boxo = Boxo,
    event: (T) -> Unit
) {
    runCatching { parse(JSONObject(body)) }
        .onFailure { boxo.logger.error(appId, InvalidJsonException(it)) }
        .onSuccess { post { event(it) } }
}

internal fun JSONObject.requestId(): String = getString("request_id")
