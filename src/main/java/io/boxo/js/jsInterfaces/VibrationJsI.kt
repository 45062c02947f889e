/*
 * Posts the page's vibration request. An absent or blank style becomes "medium", which
 * VibrationEvents plays as its middle strength.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.IVibrationEvents
import io.boxo.js.params.HapticFeedback

internal class VibrationJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IVibrationEvents
) {
    /** A missing style vibrates as "medium". */
    fun appVibrate(body: String) = handler.postParsed(appId, body, {
        HapticFeedback(it.optString("style").ifBlank { "medium" })
    }, event = events::vibrate)
}
