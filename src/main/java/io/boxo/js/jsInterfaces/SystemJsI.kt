/*
 * Forwards system-info, file download and share requests from the page to ISystemEvents on
 * handler.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.ISystemEvents

internal class SystemJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ISystemEvents
) {
    fun getSystemInfo(body: String) =
        handler.postParsed(appId, body, { it.requestId() }, event = events::getSystemInfo)

    fun downloadFile(body: String) = handler.postParsed(appId, body, {
        // url and filename are both required. If either is missing, no download is posted and the
        // body is logged.
        it.getString("url") to it.getString("filename")
    }) { (url, filename) -> events.downloadFile(url, filename) }

    /** Each of text, url and filename may be left out. */
    fun share(body: String) = handler.postParsed(appId, body, {
        // optString turns each absent field into an empty string, so share receives no nulls.
        Triple(it.optString("text"), it.optString("url"), it.optString("filename"))
    }) { (text, url, filename) -> events.share(text, url, filename) }
}
