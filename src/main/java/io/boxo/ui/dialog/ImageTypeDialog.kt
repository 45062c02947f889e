/*
 * A bottom sheet offering two choices, camera or file. Tapping either row runs its callback and
 * then dismisses the sheet, while cancelling the sheet runs onDismiss instead. The three callbacks
 * are mutable lambdas that default to no-ops, so a caller assigns them before showing. When shown,
 * the sheet window draws edge to edge, and the camera row is lifted clear of the navigation bar.
 */
package io.boxo.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.boxo.R
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.toPx

internal class ImageTypeDialog : BottomSheetDialogFragment(R.layout.boxo_dialog_file_type) {

    private val camera by bindView<View>(R.id.camera)
    private val file by bindView<View>(R.id.file)

    var onCameraClick: () -> Unit = {}

    var onFileClick: () -> Unit = {}

    var onDismiss: () -> Unit = {}

    override fun getTheme(): Int = R.style.Boxo_BottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            // Runs each time the dialog appears; turning off decor fitting lets the sheet extend
            // under the system bars.
            setOnShowListener { dialogInterface ->
                val bottomSheetDialog = dialogInterface as BottomSheetDialog

                bottomSheetDialog.window
                    ?.also { window ->
                        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                        WindowCompat.setDecorFitsSystemWindows(window, false)
                    }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The window no longer fits system windows, so the bottom margin is the navigation bar
        // height plus 16 dp in pixels.
        camera.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)

        camera.setOnClickListener {
            onCameraClick()
            dismiss()
        }

        file.setOnClickListener {
            onFileClick()
            dismiss()
        }

        // Only cancellation reaches onDismiss; the taps above call dismiss(), which does not fire
        // the cancel listener.
        dialog?.setOnCancelListener {
            onDismiss()
        }
    }
}
