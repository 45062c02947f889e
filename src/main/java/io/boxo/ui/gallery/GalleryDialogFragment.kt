/*
 * A fullscreen dialog shows a gallery of image URLs and tells its parent, when it closes, whether
 * any image loaded. The URL list goes through the fragment arguments to the GalleryFragment built
 * in createContentFragment. On dismissal the dialog asks that child for its success flag and posts
 * it as a fragment result to the parent fragment manager.
 */
package io.boxo.ui.gallery

import android.content.DialogInterface
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.boxo.R
import io.boxo.ui.dialog.BoxoFullscreenHostDialogFragment

class GalleryDialogFragment : BoxoFullscreenHostDialogFragment() {

    companion object {
        fun newInstance(images: ArrayList<String>): GalleryDialogFragment {
            return GalleryDialogFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList("images", images)
                }
            }
        }

        fun show(fm: FragmentManager, images: List<String>) {
            newInstance(ArrayList(images)).show(fm, "boxo_gallery")
        }
    }

    override fun createContentFragment(): Fragment {
        val images = requireArguments().getStringArrayList("images")!!
        return GalleryFragment.newInstance(images)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // If the container holds no GalleryFragment, for example because it was never attached,
        // the reported value falls back to false.
        val fragment = childFragmentManager.findFragmentById(R.id.boxo_dialog_container) as? GalleryFragment
        parentFragmentManager.setFragmentResult(
            "boxo_sdk_request_gallery",
            bundleOf("boxo_sdk_key_gallery_ok" to (fragment?.wasGallerySuccessful() ?: false))
        )
        super.onDismiss(dialog)
    }
}
