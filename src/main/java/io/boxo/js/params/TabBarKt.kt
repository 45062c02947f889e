/*
 * Parses the page's tab bar JSON into a TabBar whose absent parts are null. Scalar fields go
 * through runCatching, so a value that cannot be read counts as missing instead of failing the
 * parse. A tab or badge without an integer tabId still fails it.
 */
@file:JvmName("TabBarKt")

package io.boxo.js.params

import org.json.JSONObject

/**
 * A missing key becomes null, so merge keeps the current value; list and badges are replaced whole.
 */
fun JSONObject.toTabBar() = TabBar(
    show = runCatching { getBoolean("show") }.getOrNull(),
    activeTab = runCatching { getInt("activeTab") }.getOrNull(),
    list = optJSONArray("list")?.let { array ->
        Array(array.length()) {
            val tab = array.getJSONObject(it)
            // tabName and tabIcon default to empty strings.
            TabBar.Tab(tab.getInt("tabId"), tab.optString("tabName"), tab.optString("tabIcon"))
        }
    },
    badges = optJSONArray("badges")?.let { array ->
        Array(array.length()) {
            val badge = array.getJSONObject(it)
            // Badges default to a #FF3B30 background and #FFFFFF text. A missing or JSON-null
            // value leaves value null.
            TabBar.Badge(
                badge.getInt("tabId"),
                badge.optString("background", "#FF3B30"),
                badge.optString("color", "#FFFFFF"),
                if (badge.isNull("value")) null else badge.getString("value")
            )
        }
    },
    options = optJSONObject("options")?.let {
        // A missing options object gives null options. Inside it, each field is null when missing
        // or unreadable.
        TabBar.Options(
            background = runCatching { it.getString("background") }.getOrNull(),
            color = runCatching { it.getString("color") }.getOrNull(),
            selectedColor = runCatching { it.getString("selectedColor") }.getOrNull(),
            hasBorder = runCatching { it.getBoolean("hasBorder") }.getOrNull(),
            borderColor = runCatching { it.getString("borderColor") }.getOrNull(),
        )
    }
)
