/*
 * Shows an ActionSheet as a themed AlertDialog list. The first item with role "destructive"
 * becomes the negative button, the first "cancel" item becomes the positive button, and the rest
 * become list rows, with the "selected" row in bold. Every path dismisses the dialog and then
 * passes the chosen item's id to onClick. Button colors are set after show(), once the dialog's
 * buttons exist.
 */
package io.boxo.ui.dialog

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import io.boxo.R
import io.boxo.js.params.ActionSheet

fun ActionSheet.show(
    context: Context,
    onClick: (id: Int) -> Unit,
) {
    val alert = AlertDialog.Builder(context.withBoxoAlertDialogTheme())
    alert.setTitle(header)

    val items = list.toMutableList()
    // Removing the matched item keeps it out of the row list, so it appears only as a button.
    items.find { it.role == "destructive" }?.let {
        items.remove(it)
        alert.setNegativeButton(it.text) { dialog, _ ->
            dialog.dismiss()
            onClick(it.id)
        }
    }
    items.find { it.role == "cancel" }?.let {
        items.remove(it)
        alert.setPositiveButton(it.text) { dialog, _ ->
            dialog.dismiss()
            onClick(it.id)
        }
    }

    // Only the first "selected" item counts, but matching is by id, so any other row with the same
    // id is bolded too.
    val selectedItem = items.find { it.role == "selected" }

    val titles = items
        .map { item ->
            if (selectedItem != null && item.id == selectedItem.id) {
                SpannableString(item.text).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, item.text.length, 0)
                }
            } else {
                item.text
            }
        }
        .toTypedArray<CharSequence>()

    alert.setItems(titles) { dialog, which ->
        dialog.dismiss()
        // which indexes titles, and titles was mapped from items in the same order, so
        // items[which] is the tapped row.
        onClick(items[which].id)
    }
    val boxoAlertDialog = alert.show()
    boxoAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
        ContextCompat.getColor(
            context,
            R.color.boxo_alert_dialog_negative_button
        )
    )
    boxoAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
        ContextCompat.getColor(
            context,
            R.color.boxo_alert_dialog_positive_button
        )
    )
}
