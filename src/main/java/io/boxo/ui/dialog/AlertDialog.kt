/*
 * Renders an Alert as a themed dialog and reports the tapped button's id together with the alert's
 * requestId. Buttons are placed in the platform's negative, neutral and positive slots according
 * to how many there are. A second pass after show() recolors each used slot by the role of the
 * item it holds. withBoxoAlertDialogTheme wraps a context in the shared dialog style, and
 * ActionSheet.show uses it as well.
 */
package io.boxo.ui.dialog

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import io.boxo.R
import io.boxo.js.params.Alert

fun Context.withBoxoAlertDialogTheme(): Context {
    return ContextThemeWrapper(this, R.style.Boxo_AlertDialogTheme)
}

fun Alert.show(
    context: Context,
    onClick: (requestId: String, itemId: Int) -> Unit,
) {
    val negativeColor = ContextCompat.getColor(context, R.color.boxo_alert_dialog_negative_button)
    val positiveColor = ContextCompat.getColor(context, R.color.boxo_alert_dialog_positive_button)
    val alert = AlertDialog.Builder(context.withBoxoAlertDialogTheme())
    // Back presses and outside taps can't close the dialog while it has buttons. Only the
    // zero-button case turns cancelling back on, so the user still has a way to close it.
    alert.setCancelable(false)
    header?.let(alert::setTitle)
    message?.let(alert::setMessage)

    // Two buttons fill negative then positive, and one button fills positive. With three or more,
    // the first three fill negative, neutral and positive, and any further buttons are not shown.
    when (buttons.size) {
        2 -> {
            buttons[0].let {
                alert.setNegativeButton(it.text) { _, _ -> onClick(requestId, it.id) }
            }
            buttons[1].let {
                alert.setPositiveButton(it.text) { _, _ -> onClick(requestId, it.id) }
            }
        }
        1 -> {
            buttons.first().let {
                alert.setPositiveButton(it.text) { _, _ -> onClick(requestId, it.id) }
            }
        }
        0 -> alert.setCancelable(true)
        else -> {
            buttons[0].let {
                alert.setNegativeButton(it.text) { _, _ -> onClick(requestId, it.id) }
            }
            buttons[1].let {
                alert.setNeutralButton(it.text) { _, _ -> onClick(requestId, it.id) }
            }
            buttons[2].let {
                alert.setPositiveButton(it.text) { _, _ -> onClick(requestId, it.id) }
            }
        }
    }

    val dialog = alert.show()
    // The cases here must mirror the slot assignment above, so each color lands on the button that
    // holds the same item.
    when (buttons.size) {
        2 -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                buttonColor(
                    buttons[0],
                    negativeColor,
                    positiveColor
                )
            )
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                buttonColor(
                    buttons[1],
                    negativeColor,
                    positiveColor
                )
            )
        }
        1 -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                buttonColor(
                    buttons[0],
                    negativeColor,
                    positiveColor
                )
            )
        }
        0 -> Unit
        else -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                buttonColor(
                    buttons[0],
                    negativeColor,
                    positiveColor
                )
            )
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(
                buttonColor(
                    buttons[1],
                    negativeColor,
                    positiveColor
                )
            )
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                buttonColor(
                    buttons[2],
                    negativeColor,
                    positiveColor
                )
            )
        }
    }
}

/**
 * Only role "destructive" gets the negative color, and any other role value gets the positive
 * color. For example, a two-button alert with roles "destructive" and "cancel" colors the negative
 * slot with the negative color and the positive slot with the positive color.
 */
private fun buttonColor(
    item: Alert.Item,
    destructiveColor: Int,
    positiveColor: Int
) = if (item.role == "destructive") destructiveColor else positiveColor
