/*
 * Opens the settings dialog for the current mini app id, using the fragment manager of the context
 * menu dialog's activity.
 */
package io.boxo.ui.main

import io.boxo.ui.dialog.ContextMenuDialog
import io.boxo.ui.settings.MiniappSettingsDialogFragment

internal class ShowMoreMenuSettingsAction(
    private val dialog: ContextMenuDialog,
    private val fragment: BoxoFragment
) : () -> Unit {
    override fun invoke() {
        MiniappSettingsDialogFragment.show(
            dialog.requireActivity().supportFragmentManager,
            fragment.viewModel.appId
        )
    }
}
