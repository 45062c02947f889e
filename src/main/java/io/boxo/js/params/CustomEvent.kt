package io.boxo.js.params

import io.boxo.utils.toMap
import org.json.JSONObject

/**
 * A custom event between the page and the host. errorType and payload are left out of the JSON
 * when null.
 */
class CustomEvent(
    var requestId: Int?,
    var type: String,
    var errorType: String? = null,
    var payload: Map<String, Any?>?
) {
    internal fun toJson(): String {
        val data = JSONObject()
        requestId?.let { data.put("request_id", it) }
        data.put("type", type)
        errorType?.let { data.put("error_type", it) }
        payload?.let { data.put("payload", JSONObject(it)) }
        return data.toString()
    }
}

/**
 * type is required; a missing request_id, error_type or payload becomes null.
 */
internal fun JSONObject.toCustomEvent() = CustomEvent(
    requestId = if (has("request_id")) getInt("request_id") else null,
    type = getString("type"),
    errorType = if (isNull("error_type")) null else getString("error_type"),
    payload = optJSONObject("payload")?.toMap(),
)
