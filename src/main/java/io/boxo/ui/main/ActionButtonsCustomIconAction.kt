/*
 * Puts the mini app's configured custom menu icon on both the inline and floating action buttons;
 * with no config or no icon, nothing is shown.
 */
package io.boxo.ui.main

import io.boxo.sdk.Miniapp

internal class ActionButtonsCustomIconAction(
    private val miniapp: Miniapp,
    private val fragment: BoxoFragment
) : () -> Unit {
    override fun invoke() {
        miniapp.config?.customActionMenuItemIcon?.let { iconRes ->
            fragment.actionButtons.showCustomButton(iconRes)
            fragment.floatingActionButtons.showCustomButton(iconRes)
        }
    }
}
