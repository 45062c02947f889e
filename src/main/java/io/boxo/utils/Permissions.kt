/*
 * Requests the camera and fine-location runtime permissions from an Activity or a Fragment and
 * reports the outcome through one of three callbacks: granted, denied, or denied with no rationale
 * to show. Each request method stores its callbacks in the fields for that permission kind. If the
 * permission is already held, it then calls the access callback at once; otherwise it launches a
 * system request tagged with that kind's request code. The host must forward its
 * onRequestPermissionsResult to the matching overload here, which picks the handler by request
 * code. A second request of the same kind made before the first result arrives overwrites the
 * stored callbacks, so only the latest caller hears the result.
 */
package io.boxo.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

class Permissions(private val activity: Activity) {

    /**
     * The two codes tell the kinds apart when results come back, and any other code is ignored by
     * both onRequestPermissionsResult overloads.
     */
    private val PERMISSION_REQUEST_CAMERA = 1000
    private val PERMISSION_REQUEST_LOCATION = 1001
    /**
     * Callbacks stay set after they run, because nothing clears them, and the next request of the
     * same kind replaces them.
     */
    private var onCameraAccess: (() -> Unit)? = null
    private var onCameraDenied: (() -> Unit)? = null
    private var onCameraForeverDenied: (() -> Unit)? = null
    private var onLocationAccess: (() -> Unit)? = null
    private var onLocationDenied: (() -> Unit)? = null
    private var onLocationForeverDenied: (() -> Unit)? = null

    /**
     * Checks against the constructor's activity, not against any activity passed to a request
     * method.
     */
    fun hasLocationPermission(): Boolean =
        ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    fun hasCameraPermission(): Boolean =
        ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Because the request goes through the fragment, the result arrives in that fragment's
     * onRequestPermissionsResult, which must pass it to the Fragment overload below.
     */
    fun location(
        fragment: Fragment,
        onAccess: () -> Unit,
        onDenied: () -> Unit,
        onForeverDenied: () -> Unit
    ) {
        onLocationAccess = onAccess
        onLocationDenied = onDenied
        onLocationForeverDenied = onForeverDenied

        // requireContext throws if the fragment is not attached, so this must be called while it
        // is attached.
        if (ActivityCompat.checkSelfPermission(
                fragment.requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) {
            onAccess()
        } else {
            fragment.requestPermissions(
                 arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                 PERMISSION_REQUEST_LOCATION
            )
        }
    }

    /**
     * The granted check goes through hasLocationPermission and the constructor's activity, while
     * the request is made through the activity parameter.
     */
    fun location(
        activity: Activity,
        onAccess: () -> Unit,
        onDenied: () -> Unit,
        onForeverDenied: () -> Unit
    ) {
        onLocationAccess = onAccess
        onLocationDenied = onDenied
        onLocationForeverDenied = onForeverDenied

        if (hasLocationPermission()) {
            onAccess()
        } else {
            // The result goes to the activity's onRequestPermissionsResult, which must forward it
            // here.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSION_REQUEST_LOCATION
            )
        }
    }

    fun camera(
        activity: Activity,
        onAccess: () -> Unit,
        onDenied: () -> Unit,
        onForeverDenied: () -> Unit
    ) {
        onCameraAccess = onAccess
        onCameraDenied = onDenied
        onCameraForeverDenied = onForeverDenied

        if (hasCameraPermission()) {
            onAccess()
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                PERMISSION_REQUEST_CAMERA
            )
        }
    }

    fun camera(
        fragment: Fragment,
        onAccess: () -> Unit,
        onDenied: () -> Unit,
        onForeverDenied: () -> Unit
    ) {
        onCameraAccess = onAccess
        onCameraDenied = onDenied
        onCameraForeverDenied = onForeverDenied

        if (ActivityCompat.checkSelfPermission(
                fragment.requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED) {
            onAccess()
        } else {
            fragment.requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                PERMISSION_REQUEST_CAMERA
            )
        }
    }

    /**
     * The fragment answers whether a rationale should be shown, and that answer decides between
     * the denied and forever-denied callbacks.
     */
    fun onRequestPermissionsResult(
        fragment: Fragment,
        requestCode: Int,
        @Suppress("UNUSED_PARAMETER") _permissions: Array<out String>,
        grantResults: IntArray
    ) = when (requestCode) {
        PERMISSION_REQUEST_LOCATION -> {
            handleLocationResult(
                grantResults,
                fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
            )
        }
        PERMISSION_REQUEST_CAMERA -> {
            handleCameraResult(
                grantResults,
                fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
            )
        }
        else -> {}
    }

    /**
     * The activity form of the above, for permissions that an Activity requested.
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        grantResults: IntArray
    ) = when (requestCode) {
        PERMISSION_REQUEST_LOCATION -> handleLocationResult(
            grantResults,
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        )
        PERMISSION_REQUEST_CAMERA -> handleCameraResult(
            grantResults,
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
        )
        else -> {}
    }

    /**
     * An empty grantResults array counts as a refusal. For example, if the user refused and chose
     * not to be asked again, the rationale check returns false and onLocationForeverDenied runs;
     * after a plain refusal it returns true and onLocationDenied runs.
     */
    private fun handleLocationResult(grantResults: IntArray, showRationale: Boolean) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onLocationAccess?.invoke()
        } else {
            if (!showRationale) onLocationForeverDenied?.invoke()
            else onLocationDenied?.invoke()
        }
    }


    /**
     * Uses the same decision as the location handler, applied to the camera callbacks.
     */
    private fun handleCameraResult(grantResults: IntArray, showRationale: Boolean) {
        if (grantResults.isNotEmpty() && grantResults[0]
            == PackageManager.PERMISSION_GRANTED
        ) {
            onCameraAccess?.invoke()
        } else {
            if (!showRationale) onCameraForeverDenied?.invoke()
            else onCameraDenied?.invoke()
        }
    }
}
