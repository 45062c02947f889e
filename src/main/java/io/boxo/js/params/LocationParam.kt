package io.boxo.js.params

import java.io.Serializable

/**
 * A point to show on the map; scale is the map zoom, 14 when null.
 */
class LocationParam(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val scale: Int?
) : Serializable
