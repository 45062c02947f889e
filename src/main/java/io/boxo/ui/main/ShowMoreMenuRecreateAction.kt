package io.boxo.ui.main

private class ShowMoreMenuRecreateAction(private val activity: BoxoFragment) : () -> Unit {
    override fun invoke() {
        // Reloads first and then recreates the miniapp, in that order.
        activity.reload()
        activity.recreateMiniapp()
    }
}
