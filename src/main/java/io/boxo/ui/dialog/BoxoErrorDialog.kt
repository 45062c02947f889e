/*
 * Shows a miniapp error message in a bottom sheet, with the miniapp's logo picked to match the
 * light or dark theme, and a single OK button. The window is made edge to edge when the sheet is
 * shown, so the OK button is lifted above the navigation bar by hand. Closing the sheet by any
 * path ends in a cancel, which runs the listener stored through setOnCancelListener.
 */
package io.boxo.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.WindowCompat
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.boxo.R
import io.boxo.data.models.MiniappSettings
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.toPx

class BoxoErrorDialog(
    private val miniappSettings: MiniappSettings,
    private val message: String
) : BottomSheetDialogFragment(R.layout.boxo_dialog_error) {

    private val okButton by bindView<Button>(R.id.ok)
    private val messageTV by bindView<TextView>(R.id.message)
    private val logo by bindView<ImageView>(R.id.logo)
    private var cancelListener: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            // FLAG_LAYOUT_NO_LIMITS together with setDecorFitsSystemWindows(false) lets the sheet
            // draw behind the system bars; the listener returns early if the dialog has no window
            // yet.
            setOnShowListener { dialog ->
                val window = (dialog as BottomSheetDialog).window ?: return@setOnShowListener
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                WindowCompat.setDecorFitsSystemWindows(window, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val miniappInfo = miniappSettings.miniappInfo
        // Only the logo for the current theme is loaded: in dark mode a blank darkModeLogo leaves
        // the ImageView as the layout set it, with no fallback to logo.
        if (requireContext().isDarkMode()) {
            if (miniappInfo.darkModeLogo.isNotBlank()) {
                SingletonImageLoader.get(logo.context).enqueue(
                    ImageRequest.Builder(logo.context).data(miniappInfo.darkModeLogo).target(logo).build()
                )
            }
        } else {
            if (miniappInfo.logo.isNotBlank()) {
                SingletonImageLoader.get(logo.context).enqueue(
                    ImageRequest.Builder(logo.context).data(miniappInfo.logo).target(logo).build()
                )
            }
        }
        // The bottom margin is the navigation bar height plus 16.toPx, needed because the
        // edge-to-edge window no longer keeps content clear of that bar.
        okButton.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)
        messageTV.text = message
        okButton.setText(R.string.boxo_login_ok)
        // OK calls cancel() instead of dismiss(), so pressing it, tapping outside or pressing back
        // all reach cancelListener. The field is read only when the cancel happens, so the
        // listener may be set after the view is created.
        dialog?.setOnCancelListener { cancelListener?.invoke() }
        okButton.setOnClickListener { dialog?.cancel() }
    }

    fun setOnCancelListener(listener: () -> Unit) {
        cancelListener = listener
    }

}
