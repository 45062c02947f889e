package io.boxo.utils

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.boxo.js.params.LocationParam
import io.boxo.ui.gallery.GalleryDialogFragment
import io.boxo.ui.map.BoxoMapDialogFragment

/**
 * Opens the screens whose results come back later: the QR scanner, the gallery and the map (shown
 * in the fragment's child fragment manager, answering through fragment results), and the system
 * settings, after which onResumed runs once the host is back. Each kind keeps only the latest
 * callback.
 *
 * The fragment form registers its scanner launcher and result listeners only when [register] is
 * true, so it must then be made before the fragment is started. The activity form opens settings
 * alone and hears of the return through [onActivityResult].
 */
class ActivityResultHelper private constructor(
    private val fragment: Fragment?,
    private val activity: FragmentActivity?,
    register: Boolean
) {
    constructor(fragment: Fragment, register: Boolean = true) : this(fragment, null, register)

    constructor(activity: FragmentActivity) : this(null, activity, false)

    private var onQrCode: ((String?) -> Unit)? = null
    private var onGallery: ((Boolean) -> Unit)? = null
    private var onChooseLocation: ((Double, Double) -> Unit)? = null
    private var onOpenLocation: ((Boolean) -> Unit)? = null
    private var onResumed: (() -> Unit)? = null

    private val qrCodeLauncher = if (register) {
        requireNotNull(fragment).registerForActivityResult(ScanContract()) { onQrCode?.invoke(it.contents) }
    } else null

    init {
        if (register) {
            val owner = requireNotNull(fragment)
            owner.childFragmentManager.setFragmentResultListener(GALLERY, owner) { _, bundle ->
                onGallery?.invoke(bundle.getBoolean("boxo_sdk_key_gallery_ok"))
            }
            owner.childFragmentManager.setFragmentResultListener(MAP_CHOOSE, owner) { _, bundle ->
                onChooseLocation?.invoke(bundle.getDouble("latitude"), bundle.getDouble("longitude"))
            }
            owner.childFragmentManager.setFragmentResultListener(MAP_OPEN, owner) { _, bundle ->
                onOpenLocation?.invoke(bundle.getBoolean("boxo_sdk_map_open_ok"))
            }
        }
    }

    /** The scanned text, or null when the scan was cancelled. */
    fun openQrCodeReader(callback: (String?) -> Unit) {
        onQrCode = callback
        qrCodeLauncher?.launch(ScanOptions().setBeepEnabled(false).setOrientationLocked(false))
    }

    /** True when at least one image was shown. */
    fun openImageGallery(images: List<String>, callback: (Boolean) -> Unit) {
        onGallery = callback
        GalleryDialogFragment.show(requireNotNull(fragment).childFragmentManager, images)
    }

    /** The chosen latitude and longitude, zeros when the map was closed without a choice. */
    fun openChooseLocation(callback: (Double, Double) -> Unit) {
        onChooseLocation = callback
        BoxoMapDialogFragment.showChooseLocation(requireNotNull(fragment).childFragmentManager)
    }

    /** True when the map showed the location. */
    fun openOpenLocation(location: LocationParam, callback: (Boolean) -> Unit) {
        onOpenLocation = callback
        BoxoMapDialogFragment.showOpenLocation(requireNotNull(fragment).childFragmentManager, location)
    }

    fun openSettings(onResumed: () -> Unit) {
        val packageName = (fragment?.requireContext() ?: requireNotNull(activity)).packageName
        open(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
            onResumed
        )
    }

    fun openLocationSettings(onResumed: () -> Unit) =
        open(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), onResumed)

    private fun open(intent: Intent, onResumed: () -> Unit) {
        this.onResumed = onResumed
        if (activity != null) {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, SETTINGS_REQUEST)
            return
        }
        val owner = requireNotNull(fragment)
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            private var left = false
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_PAUSE) left = true
                if (event == Lifecycle.Event.ON_RESUME && left) {
                    source.lifecycle.removeObserver(this)
                    takeResumed()
                }
            }
        })
        owner.startActivity(intent)
    }

    private fun takeResumed() {
        val callback = onResumed
        onResumed = null
        callback?.invoke()
    }

    /** True when the result was the return from a screen this helper opened. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != SETTINGS_REQUEST) return false
        takeResumed()
        return true
    }

    private companion object {
        const val GALLERY = "boxo_sdk_request_gallery"
        const val MAP_CHOOSE = "boxo_sdk_request_map_choose"
        const val MAP_OPEN = "boxo_sdk_request_map_open"
        const val SETTINGS_REQUEST = 7301
    }
}
