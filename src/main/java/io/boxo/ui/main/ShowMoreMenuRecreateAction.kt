package io.boxo.ui.main

private class ShowMoreMenuRecreateAction(private val fragment: BoxoFragment) : () -> Unit {
    override fun invoke() {
        // Reloads first and then recreates the miniapp, in that order.
        fragment.reload()
        fragment.recreateMiniapp()
    }
}
