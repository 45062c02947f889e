/*
 * Serves clipboard requests from the web side by writing or reading the Android primary clip, then
 * answering through evaluateJavascript with a script that jsFunctions builds around the same
 * requestId.
 */
package io.boxo.events

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import io.boxo.js.JSFunctions
import io.boxo.js.events.IClipboardEvents
import io.boxo.ui.main.BoxoFragment

class ClipboardEvents(
    private val fragment: BoxoFragment,
    private val jsFunctions: JSFunctions,
    private val evaluateJavascript: (String) -> Unit
) : IClipboardEvents {
    /**
     * Lazy, so the context is only looked up on first clipboard use; requireContext throws if the
     * fragment is not attached by then.
     */
    private val clipboardManager by lazy {
        fragment.requireContext().getSystemService(
            Context.CLIPBOARD_SERVICE
        ) as ClipboardManager
    }

    override fun setClipboard(requestId: String, data: String) {
        val clipData = ClipData.newPlainText("BoxoSDK", data)
        clipboardManager.setPrimaryClip(clipData)
        evaluateJavascript.invoke(
            jsFunctions.setClipboardSuccess(requestId)
        )
    }

    override fun getClipboard(requestId: String) {
        // Only the first item is read. A missing clip or a non-text item gives an empty string
        // rather than an error.
        val item = clipboardManager.primaryClip?.getItemAt(0)
        val clipboardString = item?.text?.toString().orEmpty()
        evaluateJavascript(
            jsFunctions.getClipboard(requestId, clipboardString)
        )
    }
}
