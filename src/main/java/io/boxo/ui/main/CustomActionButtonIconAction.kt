package io.boxo.ui.main

import io.boxo.sdk.Miniapp

private class CustomActionButtonIconAction(private val miniapp: Miniapp, private val activity: BoxoFragment) : () -> Unit {
    override fun invoke() {
        // A null config or icon shows nothing; otherwise both button sets get the same icon.
        miniapp.config?.customActionMenuItemIcon?.toInt()?.let { icon ->
            activity.actionButtons.showCustomButton(icon)
            activity.floatingActionButtons.showCustomButton(icon)
        }
    }
}
