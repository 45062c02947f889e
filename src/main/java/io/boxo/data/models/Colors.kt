/*
 * Three named color values, each held as a plain string.
 */
package io.boxo.data.models

class Colors(
    val primaryColor: String,
    val secondaryColor: String,
    val tertiaryColor: String
)
