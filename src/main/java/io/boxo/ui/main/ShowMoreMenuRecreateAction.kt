package io.boxo.ui.main

private class ShowMoreMenuRecreateAction(private val activity: BoxoActivity) : () -> Unit {
    override fun invoke() {
        // Reloads first and then recreates the activity, in that order.
        activity.reload()
        activity.recreate()
    }
}
