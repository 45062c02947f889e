/*
 * Opens the about dialog for the current mini app id, using the fragment manager of the context
 * menu dialog's activity.
 */
package io.boxo.ui.main

import io.boxo.ui.about.MiniappAboutDialogFragment
import io.boxo.ui.dialog.ContextMenuDialog

internal class ShowMoreMenuAboutAction(
    private val dialog: ContextMenuDialog,
    private val fragment: BoxoFragment
) : () -> Unit {
    override fun invoke() {
        MiniappAboutDialogFragment.show(
            dialog.requireActivity().supportFragmentManager,
            fragment.viewModel.appId
        )
    }
}
