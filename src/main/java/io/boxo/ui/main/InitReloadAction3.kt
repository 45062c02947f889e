/*
 * Action that makes the fragment reload each time it is invoked.
 */
package io.boxo.ui.main

internal class InitReloadAction3(private val fragment: BoxoFragment) : () -> Unit {
    override fun invoke() {
        fragment.reload()
    }
}
