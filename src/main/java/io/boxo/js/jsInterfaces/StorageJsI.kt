/*
 * Parses the page's key-value storage requests and posts each to IStorageEvents on handler with
 * its request_id. A body missing a required field is logged and never posted.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.IStorageEvents

internal class StorageJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IStorageEvents
) {
    fun storageGet(body: String) = handler.postParsed(appId, body, { json ->
        val keys = json.getJSONArray("keys")
        // An empty keys array yields an empty array. A missing keys field fails the parse.
        json.requestId() to Array(keys.length()) { keys.getString(it) }
    }) { (requestId, keys) -> events.storageGet(requestId, keys) }

    /** count and offset default to every key from the first. */
    fun storageGetKeys(body: String) = handler.postParsed(appId, body, {
        // Each default applies on its own. For example, {"request_id":"r","offset":10} gives count
        // Int.MAX_VALUE and offset 10.
        Triple(it.requestId(), it.optInt("count", Int.MAX_VALUE), it.optInt("offset", 0))
    }) { (requestId, count, offset) -> events.storageGetKeys(requestId, count, offset) }

    fun storageSet(body: String) = handler.postParsed(appId, body, {
        // value is passed as JSONObject.get returns it: a string, number, boolean, JSONObject,
        // JSONArray or JSONObject.NULL. A missing value fails the parse.
        Triple(it.requestId(), it.getString("key"), it.get("value"))
    }) { (requestId, key, value) -> events.storageSet(requestId, key, value) }

    fun storageRemove(body: String) = handler.postParsed(appId, body, {
        it.requestId() to it.getString("key")
    }) { (requestId, key) -> events.storageRemove(requestId, key) }

    fun storageClear(body: String) =
        handler.postParsed(appId, body, { it.requestId() }, event = events::storageClear)
}
