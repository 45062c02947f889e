/*
 * Internal receiver contract for geolocation, choosing and opening locations; only opening carries
 * no request ID.
 */
package io.boxo.js.events

import io.boxo.js.params.LocationParam

internal interface ILocationEvents {
    fun getGeolocation(requestId: String)
    fun chooseLocation(requestId: String)
    fun openLocation(location: LocationParam)
}
