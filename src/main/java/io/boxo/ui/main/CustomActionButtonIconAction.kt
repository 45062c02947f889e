/*
 * Puts the miniapp's configured custom icon on both the regular and the floating action buttons.
 */
package io.boxo.ui.main

import io.boxo.sdk.Miniapp

private class CustomActionButtonIconAction(private val miniapp: Miniapp, private val fragment: BoxoFragment) : () -> Unit {
    override fun invoke() {
        // Does nothing when the config or its icon is null.
        miniapp.config?.customActionMenuItemIcon?.let { icon ->
            fragment.actionButtons.showCustomButton(icon)
            fragment.floatingActionButtons.showCustomButton(icon)
        }
    }
}
