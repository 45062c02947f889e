package io.boxo.js.params

/**
 * The page's vibration request: style is "light", "medium" or "heavy".
 */
class HapticFeedback(val style: String)
