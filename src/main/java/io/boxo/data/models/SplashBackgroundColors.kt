/*
 * Holds an optional light and dark color, each nullable Int.
 */
package io.boxo.data.models

data class SplashBackgroundColors(
    val light: Int?,
    val dark: Int?
)
