package io.boxo.utils

import org.json.JSONArray
import org.json.JSONObject

/** Nested objects and arrays become maps and lists; JSON null becomes null. */
fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { fromJson(get(it)) }

/** Every value as its string form. */
fun JSONObject.toStringMap(): Map<String, String> = keys().asSequence().associateWith { getString(it) }

private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}
