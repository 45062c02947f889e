/*
 * Turns page sensor calls into ISensorEvents calls posted on handler, each keyed by the body's
 * request_id. Accelerometer and gyroscope starts also pass an interval. Compass starts and every
 * stop pass only the request id.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.ISensorEvents
import org.json.JSONObject

internal class SensorJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ISensorEvents
) {
    /**
     * No boxo is passed, so a malformed body or one without request_id is logged through the Boxo
     * object.
     */
    private fun request(body: String, event: (String) -> Unit) =
        handler.postParsed(appId, body, { it.requestId() }, event = event)

    /** interval is in milliseconds; without one the sensor's fastest rate below 5 ms applies. */
    private fun start(body: String, event: (String, Int) -> Unit) =
        handler.postParsed(appId, body, { json: JSONObject -> json.requestId() to json.optInt("interval") }) {
            (requestId, interval) -> event(requestId, interval)
        }

    /**
     * optInt gives 0 when interval is missing or not numeric, and that 0 is what the event
     * receives.
     */
    fun startAccelerometer(body: String) = start(body, events::startAccelerometer)
    fun stopAccelerometer(body: String) = request(body, events::stopAccelerometer)
    fun startGyroscope(body: String) = start(body, events::startGyroscope)
    fun stopGyroscope(body: String) = request(body, events::stopGyroscope)
    fun startCompass(body: String) = request(body, events::startCompass)
    fun stopCompass(body: String) = request(body, events::stopCompass)
}
