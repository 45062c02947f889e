/*
 * Holds pull-to-refresh display settings; toPullToRefresh fills them from JSON, turning any absent
 * key into false or an empty string.
 */
package io.boxo.js.params

import org.json.JSONObject

class PullToRefresh(
    val enabled: Boolean,
    val backgroundColor: String,
    val textColor: String,
    val pullText: String,
    val releaseText: String,
    val loadingText: String
)

fun JSONObject.toPullToRefresh() = PullToRefresh(
    optBoolean("enabled"),
    optString("backgroundColor"),
    optString("textColor"),
    optString("pullText"),
    optString("releaseText"),
    optString("loadingText")
)
