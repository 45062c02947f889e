/*
 * Answers miniapp JavaScript location requests for the current position, for choosing a location
 * and for opening a given location, replying through evaluateJavascript with scripts built by
 * JSFunctions. For the current position, getGeolocation first asks the user through an in-app
 * dialog unless storage already records consent for this appId. requestSystemLocationPermission
 * then asks for the system permission, checks GPS, and sends either the last known location or one
 * fresh fix. Paths where the user declines or cancels reply with a null location. The pending
 * request id is kept in one field, so callbacks report under the id set by the latest
 * getGeolocation call.
 */
package io.boxo.events

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import io.boxo.R
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.js.JSFunctions
import io.boxo.js.events.ILocationEvents
import io.boxo.js.params.LocationParam
import io.boxo.ui.dialog.BoxoPermissionDialog
import io.boxo.ui.dialog.Permission
import io.boxo.ui.main.BoxoFragment
import io.boxo.ui.main.BoxoViewModel
import io.boxo.utils.ActivityResultHelper
import io.boxo.utils.Permissions
import io.boxo.utils.extensions.showDialog

internal class LocationEvents(
    private val fragment: BoxoFragment,
    private val viewModel: BoxoViewModel,
    private val permissionsStorage: IBoxoPermissions,
    private val permissions: Permissions,
    private val jsFunctions: JSFunctions,
    private val forResult: ActivityResultHelper,
    private val evaluateJavascript: (String) -> Unit,
) : ILocationEvents {
    /**
     * Both clients are created on first use, so no system service is touched until a geolocation
     * request needs it.
     */
    private val locationManager by lazy { fragment.requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(fragment.requireActivity()) }
    /**
     * Id of the geolocation request being answered; every getGeolocation call overwrites it, and
     * callbacks read it when they fire, not when they are registered.
     */
    private var locationRequestId = ""

    /**
     * Only the GPS provider counts, so a device with GPS off but network location on is treated as
     * disabled.
     */
    private fun isLocationEnabled(): Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    private fun requestSystemLocationPermission() {
        // Consent is stored before the system prompt, so later getGeolocation calls for this appId
        // skip the in-app dialog even if the system permission is then refused.
        permissionsStorage.allowLocationPermission(viewModel.appId)

        permissions.location(
            fragment,
            {
                // First lambda: the lookup itself, run only when GPS is on; otherwise the user is
                // offered location settings instead.
                if (isLocationEnabled()) {
                    fusedLocationClient.lastLocation
                        .addOnCompleteListener { task ->
                            // A failed lookup is answered as no location.
                            if (!task.isSuccessful) {
                                evaluateJavascript(jsFunctions.sendGeolocation(locationRequestId, null))
                            } else if (task.result != null) {
                                evaluateJavascript(jsFunctions.sendGeolocation(locationRequestId, task.result))
                            } else {
                                // No cached location: wait for a fresh fix, then stop listening
                                val callback = object : LocationCallback() {
                                    override fun onLocationResult(result: LocationResult) {
                                        evaluateJavascript(jsFunctions.sendGeolocation(locationRequestId, result.lastLocation))
                                        fusedLocationClient.removeLocationUpdates(this)
                                    }
                                }

                                // Polls every 5000 ms at high accuracy; the callback removes
                                // itself after its first result, so only one fix is reported.
                                fusedLocationClient.requestLocationUpdates(
                                    LocationRequest.Builder(5000).setPriority(Priority.PRIORITY_HIGH_ACCURACY).build(),
                            callback,
                                    null,
                                )
                            }
                        }
                } else {
                    fragment.showDialog(
                        message = fragment.getString(R.string.boxo_system_location_disabled_text),
                        positive = fragment.getString(R.string.boxo_open_location_settings_btn),
                        onNegativeClick = { evaluateJavascript(jsFunctions.sendGeolocation(locationRequestId, null)) }
                    ) {
                        // Returning from settings reruns the whole flow, which checks permission
                        // and GPS again, so this dialog reappears until GPS is on or the user
                        // cancels and a null reply is sent.
                        forResult.openLocationSettings(
                    onResumed = {
                                requestSystemLocationPermission()
                            }
                        )
                    }
                }
            },
            { evaluateJavascript(jsFunctions.sendGeolocation(locationRequestId, null)) },
            {
                // The second lambda replies null at once; this third one offers the app settings,
                // and as with GPS, coming back reruns the flow while cancelling replies null.
                fragment.showDialog(
                    message = fragment.getString(R.string.boxo_location_permission_denied_text),
                    positive = fragment.getString(R.string.boxo_open_settings_btn),
                    onNegativeClick = { evaluateJavascript(jsFunctions.sendGeolocation(locationRequestId, null)) }
                ) {
                    forResult.openSettings(
                        onResumed = {
                            requestSystemLocationPermission()
                        }
                    )
                }
            }
        )
    }

    override fun getGeolocation(requestId: String) {
        locationRequestId = requestId

        // Stored consent skips the in-app dialog; without it, OK continues to the system flow and
        // dismissing replies null.
        if (permissionsStorage.hasLocationPermission(viewModel.appId))
            requestSystemLocationPermission()
        else
            BoxoPermissionDialog(viewModel.miniappSettings.miniappInfo, Permission.LOCATION)
                .setOnOkClickListener {
                    requestSystemLocationPermission()
                }
                .setOnDismissClickListener {
                    evaluateJavascript(jsFunctions.sendGeolocation(locationRequestId, null))
                }
                .show(fragment.childFragmentManager, "dialog_permission")
    }

    override fun chooseLocation(requestId: String) {
        // The reply uses the requestId captured by this closure, not the shared field, so each
        // chooser request keeps its own id.
        forResult.openChooseLocation { latitude, longitude ->
            evaluateJavascript(jsFunctions.chooseLocation(requestId, latitude, longitude))
        }
    }

    override fun openLocation(location: LocationParam) {
        // The reply carries the LocationParam's own request id and whether the location was
        // opened.
        forResult.openOpenLocation(location) { isOpened ->
            evaluateJavascript(jsFunctions.openLocationResult(location.requestId, isOpened))
        }
    }

}
