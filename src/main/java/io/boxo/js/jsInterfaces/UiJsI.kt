/*
 * Converts the page's UI calls into IUIEvents calls posted on handler, parsing each body into the
 * type its event takes. post fixes appId and leaves boxo at its default, so a malformed body is
 * logged through the Boxo object instead of posted. openQRCodeReader reads nothing from the body
 * but still needs it to be valid JSON. stopPullToRefresh takes no body at all.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.IUIEvents
import io.boxo.js.params.ActionButton
import io.boxo.js.params.ActionSheet
import io.boxo.js.params.Alert
import io.boxo.js.params.toNavigationBar
import io.boxo.js.params.toPullToRefresh
import io.boxo.js.params.toTabBar
import org.json.JSONObject

internal class UiJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IUIEvents
) {
    private fun <T> post(body: String, parse: (JSONObject) -> T, event: (T) -> Unit) =
        handler.postParsed(appId, body, parse, event = event)

    fun setTabBar(body: String) = post(body, { it.toTabBar() }, events::setTabBar)

    fun setNavigationBar(body: String) = post(body, { it.toNavigationBar() }, events::setNavigationBar)

    /** {"color": "light" | "dark", "show": Boolean}; a missing show keeps the buttons shown. */
    fun setActionButton(body: String) = post(body, {
        // Any color other than "light", such as "dark", gives isLight false. A missing color fails
        // the parse, and style stays null.
        ActionButton(it.getString("color") == "light", it.optBoolean("show", true))
    }, events::setActionButtons)

    /**
     * Unlike setActionButton, show is required here.
     */
    fun loadingIndicator(body: String) = post(body, { it.getBoolean("show") }, events::loadingIndicator)

    fun openQRCodeReader(body: String) = post(body, { }) { events.showQrCodeReader() }

    fun showActionSheet(body: String) = post(body, { json ->
        val items = json.getJSONArray("items")
        ActionSheet(
            header = json.optString("header").ifBlank { null },
            list = List(items.length()) {
                val item = items.getJSONObject(it)
                // A blank or missing role becomes null.
                ActionSheet.Item(item.getInt("id"), item.getString("text"), item.optString("role").ifBlank { null })
            }
        )
    }, events::showActionSheet)

    fun showAlert(body: String) = post(body, { json ->
        val buttons = json.optJSONArray("buttons")
        Alert(
            requestId = json.requestId(),
            header = json.optString("header").ifBlank { null },
            message = json.optString("message").ifBlank { null },
            buttons = List(buttons?.length() ?: 0) {
                val item = buttons!!.getJSONObject(it)
                Alert.Item(item.getInt("id"), item.getString("text"), item.optString("role").ifBlank { null })
            }
        )
    }, events::showAlert)

    fun showImages(body: String) = post(body, { json ->
        val images = json.getJSONArray("images")
        List(images.length()) { images.getString(it) }
    }, events::showGallery)

    fun setBackgroundColor(body: String) = post(body, { it.getString("color") }, events::setBackgroundColor)

    fun setStatusBarColor(body: String) = post(body, { it.getString("color") }, events::setStatusBarColor)

    fun setPullToRefresh(body: String) = post(body, { it.toPullToRefresh() }, events::setPullToRefresh)

    /**
     * With no body there is nothing to parse or log, so the stop is always posted.
     */
    fun stopPullToRefresh() {
        handler.post { events.stopPullToRefresh() }
    }
}
