package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.IMiniappEvents
import io.boxo.sdk.Boxo

internal class MiniappJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IMiniappEvents,
    private val boxo: Boxo
) {
    fun getMiniappSettings(body: String) =
        handler.postParsed(appId, body, { it.requestId() }, boxo, events::getMiniappSettings)

    fun getInitData(body: String) =
        handler.postParsed(appId, body, { it.requestId() }, boxo, events::getInitialData)

    /** The body carries nothing the close needs. */
    fun closeMiniapp(@Suppress("UNUSED_PARAMETER") body: String) {
        handler.post { events.closeMiniapp() }
    }

    /** app_id names the miniapp; the rest of the body holds its options. */
    fun openMiniapp(body: String) =
        handler.postParsed(appId, body, { it.getString("app_id") to it }, boxo) { (id, json) ->
            events.openNewMiniapp(id, json)
        }
}
