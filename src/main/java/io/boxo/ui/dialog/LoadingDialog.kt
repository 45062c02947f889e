/*
 * A non-cancelable loading dialog with a transparent background. Each show() restarts a 30-second
 * countdown; when it ends, a second non-cancelable prompt opens, and its OK button dismisses the
 * loading dialog. dismiss() cancels the countdown, closes the prompt and then closes itself.
 */
package io.boxo.ui.dialog

import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import io.boxo.R

internal class LoadingDialog(
    baseContext: Context
) : AlertDialog(baseContext.withBoxoAlertDialogTheme()) {

    private val stopDialog by lazy {
        Builder(context)
            .setCancelable(false)
            .setMessage(R.string.boxo_stop_loading_dialog_msg)
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ ->
                dismiss()
            }
            .create()
    }

    init {
        val view = LayoutInflater.from(context).inflate(
            R.layout.boxo_loading_dialog,
            null
        )

        setCancelable(false)

        setView(view)

        window?.decorView?.setBackgroundResource(
            android.R.color.transparent
        )
    }

    private var timer: CountDownTimer? = null

    /**
     * Shows or dismisses the dialog; while it is shown, a stop-loading prompt
     * appears after a 30 second timeout.
     */
    fun show(visible: Boolean) {
        if (visible) {
            show()
        } else {
            dismiss()
        }
    }

    override fun show() {
        super.show()

        // Cancelling the previous countdown means repeated show() calls leave only the latest one
        // running.
        timer?.cancel()
        timer = object : CountDownTimer(30000, 1000) {
            override fun onFinish() {
                // Any exception thrown while showing the prompt is swallowed.
                runCatching {
                    stopDialog.show()
                }
            }

            // Ticks are ignored; only the finish matters.
            override fun onTick(millisUntilFinished: Long) = Unit
        }

        timer?.start()
    }

    override fun dismiss() {
        // All three steps share one runCatching, so if an earlier step throws, the later steps are
        // skipped without any error.
        runCatching {
            timer?.cancel()

            stopDialog.dismiss()

            super.dismiss()
        }
    }

}
