/*
 * Action that asks the fragment to close the mini app.
 */
package io.boxo.ui.main

internal class InitCloseMiniappAction(private val fragment: BoxoFragment) : () -> Unit {
    override fun invoke() {
        fragment.closeMiniapp()
    }
}
