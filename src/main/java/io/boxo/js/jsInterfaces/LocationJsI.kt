/*
 * Bridges the page's location calls. Each method parses the JSON body and posts the matching
 * ILocationEvents call to handler, or logs a malformed body against appId.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.ILocationEvents
import io.boxo.js.params.LocationParam

internal class LocationJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ILocationEvents
) {
    fun getGeodata(body: String) =
        handler.postParsed(appId, body, { it.requestId() }, event = events::getGeolocation)

    fun chooseLocation(body: String) =
        handler.postParsed(appId, body, { it.requestId() }, event = events::chooseLocation)

    fun openLocation(body: String) = handler.postParsed(appId, body, {
        // latitude and longitude are required. A missing or JSON-null scale gives null.
        LocationParam(
            requestId = it.requestId(),
            latitude = it.getDouble("latitude"),
            longitude = it.getDouble("longitude"),
            scale = if (it.isNull("scale")) null else it.getInt("scale")
        )
    }, event = events::openLocation)
}
