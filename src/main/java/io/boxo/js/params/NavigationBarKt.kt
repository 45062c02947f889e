/*
 * Builds a NavigationBar from a JSON object whose keys match the property names, leaving every
 * property null when its key is absent.
 */
@file:JvmName("NavigationBarKt")

package io.boxo.js.params

import org.json.JSONObject

/**
 * Each key is read in its own runCatching, so a missing key or an unconvertible value nulls only
 * that field instead of failing the whole parse.
 */
fun JSONObject.toNavigationBar() = NavigationBar(
    title = runCatching { getString("title") }.getOrNull(),
    backButton = runCatching { getBoolean("backButton") }.getOrNull(),
    background = runCatching { getString("background") }.getOrNull(),
    frontColor = runCatching { getString("frontColor") }.getOrNull(),
    isBackgroundTransparent = runCatching { getBoolean("isBackgroundTransparent") }.getOrNull(),
    frontColorWhenTransparent = runCatching { getString("frontColorWhenTransparent") }.getOrNull(),
    changeBackgroundOnScroll = runCatching { getBoolean("changeBackgroundOnScroll") }.getOrNull(),
    show = runCatching { getBoolean("show") }.getOrNull(),
)
