/*
 * Receiver contract for settings and initial data requests, opening another app by ID with JSON,
 * and a parameterless close.
 */
package io.boxo.js.events

import org.json.JSONObject

interface IMiniappEvents{
    fun getMiniappSettings(requestId: String)
    fun getInitialData(requestId: String)

    fun openNewMiniapp(appId: String, json: JSONObject)

    fun closeMiniapp()
}
