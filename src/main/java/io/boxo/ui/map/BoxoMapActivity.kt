/*
 * Shows a map that either displays a given location or lets the user pick a point and return it.
 * onCreate builds the layout and asks for the map asynchronously, and onMapReady then reads the
 * "location" extra to choose between a view mode with a marker and a picker mode. In picker mode
 * the camera is moved to the device's position once location permission is granted and GPS is on,
 * and the choose button returns the camera target as "latitude" and "longitude" extras. Activity
 * and permission results are forwarded to helper objects that run the pending retry callbacks, and
 * any outstanding location-update callback is removed in onDestroy.
 */
package io.boxo.ui.map

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import io.boxo.R
import io.boxo.js.params.LocationParam
import io.boxo.utils.ActivityResultHelper
import io.boxo.utils.Permissions
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.darkStatusBar
import io.boxo.utils.extensions.edgeToEdge
import io.boxo.utils.extensions.hide
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.lightStatusBar
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.setMiniappLocale
import io.boxo.utils.extensions.show
import io.boxo.utils.extensions.showDialog

internal class BoxoMapActivity :
    FragmentActivity(),
    OnMapReadyCallback {
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }

    /**
     * Opens the settings screens and runs their completion callbacks, which only works because
     * onActivityResult forwards results to it first.
     */
    val forResult by lazy { ActivityResultHelper(this) }
    private val permissions by lazy { Permissions(this) }

    private val backBtn: ImageButton by bindView(R.id.back_btn)
    private val chooseBtn: Button by bindView(R.id.choose_button)
    private val myLocationBtn: ImageButton by bindView(R.id.my_location)
    private val currentMarker: ImageView by bindView(R.id.current_pos)

    /**
     * Stays null until onMapReady, so camera calls made earlier do nothing through the safe calls.
     */
    private var map: GoogleMap? = null

    /** The pending request for a fresh fix, removed when the screen is destroyed. */
    private var locationCallback: LocationCallback? = null

    /**
     * Only the GPS provider is checked, so a device with just network location enabled goes to the
     * location-disabled dialog.
     */
    private val isLocationEnabled: Boolean
        get() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    override fun attachBaseContext(newBase: Context) {
        // The mini-app locale helper runs before the base context is attached.
        setMiniappLocale()
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.boxo_activity_map)
        edgeToEdge()
        if (isDarkMode()) {
            darkStatusBar()
        } else {
            lightStatusBar()
        }
        // The back button is pushed down by the status bar height so that it does not sit under
        // the status bar in the edge-to-edge layout.
        backBtn.setMarginTop(UiConst.statusBarHeight)
        backBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later, once the map is available, and decides which mode the screen
        // uses.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        this.map = map
        myLocationBtn.setOnClickListener {
            moveToMyLocation(false, true)
        }
        // A missing extra, or one that is not a LocationParam, yields null and opens picker mode.
        val location = intent?.getSerializableExtra("location") as? LocationParam
        if(location != null) {
            openLocation(location)
        } else {
            chooseLocation()
        }
    }

    private fun openLocation(location: LocationParam) {
        // View mode hides the picker controls, and the marker is anchored at its bottom centre so
        // that its tip sits on the point.
        chooseBtn.hide()
        currentMarker.hide()

        val latLng = LatLng(location.latitude, location.longitude)
        map?.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.boxo_map_marker))
                .anchor(0.5f, 1f)
                .position(latLng)
        )

        // The zoom comes from the optional scale, so a scale of 10 gives 10f and no scale falls
        // back to 14f.
        val zoom = location.scale?.toFloat() ?: 14f
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
        // The result is OK with no data intent, because nothing was chosen.
        setResult(Activity.RESULT_OK)
    }

    private fun chooseLocation() {
        chooseBtn.show()
        currentMarker.show()

        // The chosen point is the camera target under the fixed center marker
        chooseBtn.setOnClickListener {
            // The `!!` holds because this listener is only set after onMapReady has stored the
            // map. The extras are put on the launching intent, which is then returned as the
            // result.
            intent.putExtra("latitude", map!!.cameraPosition.target.latitude)
            intent.putExtra("longitude", map!!.cameraPosition.target.longitude)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // The defaults jump to zoom 14 without animation, while the my-location button passes
        // false and true to pan with animation and keep the user's zoom.
        moveToMyLocation()
    }

    /**
     * Zooming always uses level 14, and the two flags pick one of four camera updates.
     */
    fun moveToLocation(location: Location, zoom: Boolean, animated: Boolean) {
        val latLng = LatLng(location.latitude, location.longitude)
        if (animated) {
            if (zoom) {
                map?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
            } else {
                map?.animateCamera(CameraUpdateFactory.newLatLng(latLng))
            }
        } else {
            if (zoom) {
                map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
            } else {
                map?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun moveToMyLocation(zoom: Boolean = true, animated: Boolean = false) {
        // The first lambda runs once permission is granted, and the last one shows the
        // permission-denied dialog with a link to app settings.
        permissions.location(this, {
            if (this.isLocationEnabled) {
                // The map's own blue location dot is shown, but its built-in button is disabled
                // because myLocationBtn takes its place.
                map?.isMyLocationEnabled = true
                map?.uiSettings?.isMyLocationButtonEnabled = false

                // lastLocation can complete with null when the device has no cached fix, which is
                // handled in the else branch. A failed lookup leaves the camera where it is.
                fusedLocationClient.lastLocation.addOnCompleteListener { task ->
                    if (!task.isSuccessful) return@addOnCompleteListener
                    // The result is read only after the success check, so an exception never
                    // reaches this line.
                    val location = task.result

                    if (location != null) {
                        moveToLocation(location, zoom, animated)
                    } else {
                        // No cached location: request a single fresh fix
                        fusedLocationClient.requestLocationUpdates(
                            LocationRequest.Builder(5000).setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                                .build(),
                            object : LocationCallback() {
                                override fun onLocationResult(result: LocationResult) {
                                    result.lastLocation?.let {
                                        moveToLocation(it, zoom, animated)
                                        // The updates stop after the first non-null fix, which
                                        // makes this a one-shot request.
                                        fusedLocationClient.removeLocationUpdates(this)
                                    }
                                }
                            }.also { locationCallback = it },
                            null
                        )
                    }
                }
            } else {
                // When GPS is off, the negative button opens location settings. On return the
                // method runs again with its default arguments, even if the my-location button
                // started it.
                showDialog(
                    message = getString(R.string.boxo_system_location_disabled_text),
                    negative = getString(R.string.boxo_open_location_settings_btn),
                    onNegativeClick = {
                        forResult.openLocationSettings { moveToMyLocation() }
                    }
                )
            }
        }, {}, {
            showDialog(
                message = getString(R.string.boxo_location_permission_denied_text),
                negative = getString(R.string.boxo_open_settings_btn),
                onNegativeClick = {
                    forResult.openSettings { moveToMyLocation() }
                }
            )
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the helper handles the result, the superclass is skipped.
        if(forResult.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result is passed to the Permissions helper so that it can invoke the callbacks given
        // to location().
        this.permissions.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    override fun onDestroy() {
        // Removes the pending update request if the screen closes before the one-shot fix arrives,
        // so the callback no longer moves a destroyed map.
        locationCallback?.let(fusedLocationClient::removeLocationUpdates)
        super.onDestroy()
    }

}
