/*
 * Shows a map inside a parent dialog in one of two modes, chosen by whether a LocationParam
 * argument was passed. Open mode pins the given point, while choose mode lets the user pan under a
 * fixed marker and pick the camera target. onViewCreated requests the map asynchronously, and
 * onMapReady stores it and picks the mode, so all mode setup waits for the map. Results go to the
 * parent fragment's parent manager as fragment results, and the two public deliver methods are
 * meant for the dismiss path. Locating the user passes permission and GPS checks first, with
 * dialogs that send the user to settings and retry on return.
 */
package io.boxo.ui.map

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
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
import io.boxo.utils.extensions.applyMiniappStatusBarToHostDialog
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.hide
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.show
import io.boxo.utils.extensions.showDialog
import io.boxo.utils.extensions.wrapMiniappLocale

class BoxoMapFragment : Fragment(), OnMapReadyCallback {

  private val locationManager by lazy { requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager }
  /**
   * Only the GPS provider is checked, so a device with network location alone counts as disabled
   * here.
   */
  private val isLocationEnabled get() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
  /**
   * Read afresh on each access; null when newInstance got no location, because the key is then
   * never stored.
   */
  private val locationArg: LocationParam? get() = requireArguments().getSerializable(LOCATION) as? LocationParam
  /**
   * Becomes true only after openLocation has placed the marker and camera, so a dismiss before the
   * map is ready reports false.
   */
  private var openLocationReady = false
  /**
   * Set before the choice is sent, so deliverChooseFallbackOnDismiss skips the zero fallback once
   * Choose has delivered real coordinates.
   */
  private var chooseResultDelivered = false

  private val backBtn: ImageButton by bindView(R.id.back_btn)
  private val chooseBtn: Button by bindView(R.id.choose_button)
  private val myLocationBtn: ImageButton by bindView(R.id.my_location)
  private val currentMarker: ImageView by bindView(R.id.current_pos)

  private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(requireActivity()) }
  private val forResult by lazy { ActivityResultHelper(this, false) }
  private val permissions by lazy { Permissions(requireActivity()) }
  private var map: GoogleMap? = null
  /** The pending request for a fresh fix, removed when the fragment is destroyed. */
  private var locationCallback: LocationCallback? = null

  override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
    val inflater = super.onGetLayoutInflater(savedInstanceState)
    // Cloning the inflater with a wrapped context makes the inflated views resolve resources in
    // the miniapp locale.
    return inflater.cloneInContext(inflater.context.wrapMiniappLocale())
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.boxo_fragment_map, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    backBtn.setMarginTop(UiConst.statusBarHeight)
    // When the parent is not a DialogFragment, the safe cast gives null and the button does
    // nothing.
    backBtn.setOnClickListener { (parentFragment as? DialogFragment)?.dismissAllowingStateLoss() }
    // The unchecked cast throws if the layout has no SupportMapFragment under R.id.map.
    val fragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
    fragment.getMapAsync(this)
  }

  override fun onResume() {
    super.onResume()
    applyMiniappStatusBarToHostDialog()
  }

  override fun onDestroy() {
    // Removes a still-pending update request so its callback cannot move the camera after destroy;
    // nothing happens if no request was made.
    locationCallback?.let(fusedLocationClient::removeLocationUpdates)
    super.onDestroy()
  }

  override fun onMapReady(map: GoogleMap) {
    this.map = map
    // zoom false with animation true animates to the user's position while keeping the current
    // zoom level.
    myLocationBtn.setOnClickListener { moveToMyLocation(false, true) }
    if (locationArg != null) {
      openLocation(locationArg!!)
    } else {
      chooseLocation()
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>, grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Forwarded to the Permissions helper, which the permission check in moveToMyLocation relies
    // on to receive the user's answer.
    this.permissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
  }

  private fun openLocation(location: LocationParam) {
    chooseBtn.hide()
    currentMarker.hide()
    val latLng = LatLng(location.latitude, location.longitude)
    map?.addMarker(
      MarkerOptions()
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.boxo_map_marker))
        .anchor(0.5f, 1.0f)
        .position(latLng)
    )
    // A null scale falls back to 14; for example, scale 10 gives zoom 10f.
    val zoom = location.scale?.toFloat() ?: 14f
    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
    openLocationReady = true
  }

  private fun chooseLocation() {
    chooseBtn.show()
    currentMarker.show()
    chooseBtn.setOnClickListener {
      // The camera target is the map centre, so the chosen point is wherever the map was panned
      // to.
      val latLng = map!!.cameraPosition.target
      chooseResultDelivered = true
      requireParentFragment().parentFragmentManager.setFragmentResult(
        "boxo_sdk_request_map_choose",
        bundleOf(
          "latitude" to latLng.latitude,
          "longitude" to latLng.longitude
        )
      )
      (parentFragment as? DialogFragment)?.dismissAllowingStateLoss()
    }
    // With the defaults (zoom true, animation false), opening choose mode jumps straight to the
    // user at zoom 14.
    moveToMyLocation()
  }

  /**
   * Move to current location
   *
   * @param zoom delivered location to move with zoom 14
   * @param animation should move with animation
   */
  private fun moveToMyLocation(zoom: Boolean = true, animation: Boolean = false) {
    // The first callback runs when location permission is available, and the last shows the
    // permission-denied dialog; the middle one does nothing.
    permissions.location(this, {
      if (isLocationEnabled) {
        // The location dot is shown, but the map's own locate button is turned off because
        // myLocationBtn takes its place.
        map?.isMyLocationEnabled = true
        map?.uiSettings?.isMyLocationButtonEnabled = false
        // The last known location can be null. In that case updates are requested every 5000 ms,
        // and the callback removes itself after the first non-null fix, so the camera moves only
        // once. A failed lookup leaves the camera where it is.
        fusedLocationClient.lastLocation.addOnCompleteListener { task ->
          if (!task.isSuccessful) return@addOnCompleteListener
          task.result?.let { moveToLocation(it, zoom, animation) }
            ?: fusedLocationClient.requestLocationUpdates(LocationRequest().setInterval(5000),
              object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                  result.lastLocation?.let {
                    moveToLocation(it, zoom, animation)
                    fusedLocationClient.removeLocationUpdates(this)
                  }
                }
              }.also { locationCallback = it },
              null)
        }
      } else {
        // When GPS is off, this dialog offers the location settings, and returning from them calls
        // moveToMyLocation again with its defaults.
        showDialog(
          message = getString(R.string.boxo_system_location_disabled_text),
          negative = getString(R.string.boxo_open_location_settings_btn),
          onNegativeClick = {
            forResult.openLocationSettings { moveToMyLocation() }
          }
        )
      }
    }, {}, {
      // Returning from app settings retries with the default zoom and no animation, whichever
      // caller started the lookup.
      showDialog(
        message = getString(R.string.boxo_location_permission_denied_text),
        negative = getString(R.string.boxo_open_settings_btn),
        onNegativeClick = {
          forResult.openSettings { moveToMyLocation() }
        }
      )
    }
    )
  }

  /**
   * Move camera to Location
   *
   * @param zoom delivered location to move with zoom 14
   * @param animation should move with animation
   */
  private fun moveToLocation(location: Location, zoom: Boolean, animation: Boolean) {
    // For example, animation true with zoom false animates to the point at the current zoom, while
    // the default call jumps at zoom 14.
    val current = LatLng(location.latitude, location.longitude)
    if (animation) {
      if (zoom) {
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(current, 14f))
      } else {
        map?.animateCamera(CameraUpdateFactory.newLatLng(current))
      }
    } else {
      if (zoom) {
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(current, 14f))
      } else {
        map?.moveCamera(CameraUpdateFactory.newLatLng(current))
      }
    }
  }

  /** Open mode: always deliver boolean for the map open request. */
  fun deliverOpenLocationResultOnDismiss() {
    // Only open mode reports here; choose mode uses the Choose button or the fallback below.
    if (locationArg == null) return
    requireParentFragment().parentFragmentManager.setFragmentResult(
      "boxo_sdk_request_map_open",
      bundleOf("boxo_sdk_map_open_ok" to openLocationReady)
    )
  }

  /** Choose mode: if user closed without Choose, deliver zero coordinates. */
  fun deliverChooseFallbackOnDismiss() {
    // Nothing is sent in open mode or after a real choice; otherwise the caller still gets one
    // result, with latitude and longitude both 0.0.
    if (locationArg != null || chooseResultDelivered) return
    requireParentFragment().parentFragmentManager.setFragmentResult(
      "boxo_sdk_request_map_choose",
      bundleOf("latitude" to 0.0, "longitude" to 0.0)
    )
  }

  companion object {
    private const val LOCATION = "location"
    fun newInstance(
      location: LocationParam?
    ): BoxoMapFragment {
      return BoxoMapFragment().apply {
        // An empty bundle is still set when location is null, so requireArguments does not throw
        // and locationArg reads null, which selects choose mode.
        arguments = Bundle().apply { location?.let { putSerializable(LOCATION, it) } }
      }
    }
  }
}
