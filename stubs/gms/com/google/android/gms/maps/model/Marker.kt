/*
 * Stand-in for Google Maps' marker and bitmap factory (see SupportMapFragment.kt beside it).
 */
package com.google.android.gms.maps.model

import com.google.android.gms.dynamic.ObjectWrapper

class Marker(val options: MarkerOptions) {
    val position: LatLng get() = options.position
}

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(ObjectWrapper.wrap(resourceId))
}
