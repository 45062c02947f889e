/*
 * Shows the map screen inside a fullscreen host dialog. The factories store an optional
 * LocationParam under the "location" key. The content fragment reads that value back when it is
 * built. When the dialog is dismissed, the hosted map fragment is asked to deliver its pending
 * results before the base dismissal runs.
 */
package io.boxo.ui.map

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.boxo.R
import io.boxo.js.params.LocationParam
import io.boxo.ui.dialog.BoxoFullscreenHostDialogFragment

class BoxoMapDialogFragment : BoxoFullscreenHostDialogFragment() {

    override fun createContentFragment(): Fragment {
        // A missing key or a value of another type gives null; choose-location mode depends on
        // this because its Bundle is empty.
        val loc = requireArguments().getSerializable("location") as? LocationParam
        return BoxoMapFragment.newInstance(loc)
    }

    override fun onDismiss(dialog: DialogInterface) {
        (
                childFragmentManager.findFragmentById(R.id.boxo_dialog_container) as? BoxoMapFragment
                )?.let {
            // Results are delivered before super.onDismiss; if the container holds no
            // BoxoMapFragment, nothing is delivered.
            it.deliverOpenLocationResultOnDismiss()
            it.deliverChooseFallbackOnDismiss()
        }
        super.onDismiss(dialog)
    }

    companion object {
        fun newChooseLocation(): BoxoMapDialogFragment = BoxoMapDialogFragment().apply {
            arguments = Bundle()
        }

        fun newOpenLocation(location: LocationParam): BoxoMapDialogFragment =
            BoxoMapDialogFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("location", location)
                }
            }

        fun showChooseLocation(fm: FragmentManager) {
            newChooseLocation().show(fm, "boxo_map_choose")
        }

        fun showOpenLocation(fm: FragmentManager, location: LocationParam) {
            newOpenLocation(location).show(fm, "boxo_map_open")
        }
    }
}
