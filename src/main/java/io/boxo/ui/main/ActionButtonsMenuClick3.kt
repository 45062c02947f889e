/*
 * On click, calls the mini app's custom menu item listener with the fragment and mini app when a
 * listener is set.
 */
package io.boxo.ui.main

import android.view.View
import io.boxo.sdk.Miniapp

internal class ActionButtonsMenuClick3(
    private val miniapp: Miniapp,
    private val fragment: BoxoFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        miniapp.customActionMenuItemClickListener?.onClick(fragment, miniapp)
    }
}
