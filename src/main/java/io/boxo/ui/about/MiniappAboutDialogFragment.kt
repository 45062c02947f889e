/*
 * Wraps the miniapp about screen in a fullscreen host dialog. newInstance stores the app id under
 * "boxo_app_id", show attaches the dialog with tag "boxo_about", and createContentFragment reads
 * that id back to build the inner fragment.
 */
package io.boxo.ui.about

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.boxo.ui.dialog.BoxoFullscreenHostDialogFragment

class MiniappAboutDialogFragment : BoxoFullscreenHostDialogFragment() {
    override fun createContentFragment(): Fragment {
        val appId = requireArguments().getString("boxo_app_id")!!
        return MiniappAboutFragment.newInstance(appId = appId)
    }

    companion object {

        fun newInstance(appId: String) = MiniappAboutDialogFragment().apply {
            arguments = Bundle().apply { putString("boxo_app_id", appId) }
        }

        fun show(fm: FragmentManager, appId: String) {
            newInstance(appId = appId).show(fm, "boxo_about")
        }

    }
}
