/*
 * Click handler that passes the fragment and mini app to the mini app's custom menu item listener,
 * if one is set.
 */
package io.boxo.ui.main

import android.view.View
import io.boxo.sdk.Miniapp

internal class ActionButtonsMenuClick2(
    private val miniapp: Miniapp,
    private val fragment: BoxoFragment
) : (View) -> Unit {
    override fun invoke(it: View) {
        miniapp.customActionMenuItemClickListener?.onClick(fragment, miniapp)
    }
}
