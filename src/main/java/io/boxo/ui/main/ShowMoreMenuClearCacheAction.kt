/*
 * Clears the cache first, then reloads and recreates the mini app.
 */
package io.boxo.ui.main

internal class ShowMoreMenuClearCacheAction(private val fragment: BoxoFragment) : () -> Unit {
    override fun invoke() {
        fragment.clearCache()
        fragment.reload()
        fragment.recreateMiniapp()
    }
}
