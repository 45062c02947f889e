/*
 * Asks the user to grant a miniapp a location or camera permission, in a bottom sheet that shows
 * the miniapp's theme-matched logo and a message naming the miniapp. The window draws edge to edge
 * once shown, so the dismiss button is lifted above the navigation bar by hand. OK runs
 * okClickListener and then dismisses; the dismiss button, back and tapping outside all cancel,
 * which runs dismissClickListener. Both listeners are set through chained setters before the
 * dialog is shown or while it is open.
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
import io.boxo.data.models.MiniappInfo
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.toPx

class BoxoPermissionDialog(
    private val miniappInfo: MiniappInfo,
    private val permission: Permission,
) : BottomSheetDialogFragment(R.layout.boxo_dialog_for_permission) {

    private val dismissButton by bindView<View>(R.id.cancel_btn)
    private val okButton by bindView<Button>(R.id.ok)
    private val logo: ImageView by bindView(R.id.miniapp_logo)
    private val messageTV by bindView<TextView>(R.id.message)
    private var dismissClickListener: (() -> Unit)? = null
    private var okClickListener: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setOnShowListener { dialog ->
                val window = (dialog as BottomSheetDialog).window ?: return@setOnShowListener
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                WindowCompat.setDecorFitsSystemWindows(window, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // In dark mode only darkModeLogo is tried; if it is blank the logo view keeps its layout
        // content rather than falling back to logo.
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
        dismissButton.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)
        // The when covers every Permission value, so Kotlin requires a new branch here for any
        // added value. Each string resource's placeholder is filled with miniappInfo.name by
        // format.
        messageTV.text = when (permission) {
            Permission.LOCATION -> {
                requireContext().getString(R.string.boxo_sdk_permission_location_text).format(miniappInfo.name)
            }
            Permission.CAMERA -> {
                requireContext().getString(R.string.boxo_sdk_permission_camera_text).format(miniappInfo.name)
            }
        }
        // dismiss() does not fire the cancel listener, so granting never also reports a refusal;
        // the callback runs before the sheet closes.
        okButton.setOnClickListener {
            okClickListener?.invoke()
            dismiss()
        }
        // Routing the dismiss button through cancel() makes it behave exactly like back or an
        // outside tap, all reaching dismissClickListener once.
        dismissButton.setOnClickListener {
            dialog?.cancel()
        }
        dialog?.setOnCancelListener {
            dismissClickListener?.invoke()
        }
    }

    /**
     * Returns the dialog itself so both setters can be chained.
     */
    fun setOnDismissClickListener(listener: () -> Unit): BoxoPermissionDialog {
        dismissClickListener = listener
        return this
    }

    fun setOnOkClickListener(listener: () -> Unit): BoxoPermissionDialog {
        okClickListener = listener
        return this
    }

}
