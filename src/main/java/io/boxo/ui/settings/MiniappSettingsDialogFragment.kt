/*
 * Hosts the miniapp settings screen inside a full-screen dialog and tells the parent fragment
 * manager when the user revoked consent there. The app id is stored in the arguments under
 * "boxo_app_id", read when the content fragment is built and handed on to it. On dismiss, the
 * dialog looks up that fragment in its container and, if a revoke is pending, posts a revoke
 * result before normal dismissal.
 */
package io.boxo.ui.settings

import android.content.DialogInterface
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.boxo.R
import io.boxo.ui.dialog.BoxoFullscreenHostDialogFragment

class MiniappSettingsDialogFragment : BoxoFullscreenHostDialogFragment() {

    override fun createContentFragment(): Fragment {
        // The `!!` throws if the dialog was created without the id argument that newInstance sets.
        val miniappId = requireArguments().getString("boxo_app_id")!!
        return MiniappSettingsFragment.newInstance(miniappId)
    }

    override fun onDismiss(dialog: DialogInterface) {
        val settingsFragment =
            childFragmentManager.findFragmentById(R.id.boxo_dialog_container) as? MiniappSettingsFragment
        // A result is posted only when the settings fragment flagged a revoke; otherwise the
        // parent receives nothing.
        if (settingsFragment?.revokePending == true) {
            parentFragmentManager.setFragmentResult(
                "boxo_sdk_request_settings",
                bundleOf("revoke" to true)
            )
        }
        super.onDismiss(dialog)
    }

    companion object {
        private const val TAG = "boxo_miniapp_settings"

        fun newInstance(appId: String): MiniappSettingsDialogFragment {
            return MiniappSettingsDialogFragment().apply {
                arguments = bundleOf(
                    "boxo_app_id" to appId,
                )
            }
        }

        fun show(
            fm: FragmentManager,
            appId: String,
        ) {
            newInstance(appId).show(fm, TAG)
        }
    }
}
