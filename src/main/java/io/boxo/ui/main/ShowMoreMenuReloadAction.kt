/*
 * Reloads the fragment, then recreates the mini app.
 */
package io.boxo.ui.main

internal class ShowMoreMenuReloadAction(private val fragment: BoxoFragment) : () -> Unit {
    override fun invoke() {
        fragment.reload()
        fragment.recreateMiniapp()
    }
}
