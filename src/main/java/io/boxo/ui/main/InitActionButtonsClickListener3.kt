/*
 * Ignores the clicked view and passes the fragment and miniapp to the custom menu listener, if one
 * is set.
 */
package io.boxo.ui.main

import android.view.View

import io.boxo.sdk.Miniapp

private class InitActionButtonsClickListener3(private val miniapp: Miniapp, private val fragment: BoxoFragment) : (View) -> Unit {
    override fun invoke(it: View) {
        miniapp.customActionMenuItemClickListener?.onClick(fragment, miniapp)
    }
}
