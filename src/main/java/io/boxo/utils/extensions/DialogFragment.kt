/*
 * Sets up a DialogFragment's window to fill the screen edge to edge, with a half-dimmed backdrop
 * and the given animation style. Size and gravity are set both through setLayout and through the
 * attributes.
 */
package io.boxo.utils.extensions

import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import io.boxo.R

/** Стандартные параметры окна полноэкранного [DialogFragment]. */
@Suppress("DEPRECATION")
internal fun DialogFragment.applyBoxoFullscreenDialogWindow(
    windowAnimationStyle: Int = R.style.Boxo_DialogWindowAnimation_BottomToTop
) {
    // Returns without doing anything until the dialog and its window exist, so the caller must run
    // this after the dialog is created.
    val window = dialog?.window ?: return
    window.setWindowAnimations(windowAnimationStyle)
    window.applyEdgeToEdgeInsets()
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    window.setGravity(Gravity.FILL)
    window.setLayout(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT
    )
    window.attributes.apply {
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        gravity = Gravity.FILL
        horizontalMargin = 0f
        verticalMargin = 0f
        dimAmount = 0.5f
        // Assigning the edited attributes back to the window is what applies them.
        window.attributes = this
    }
    window.addFlags(
        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
    )
    // Resize-on-keyboard is set only below API 30.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}
