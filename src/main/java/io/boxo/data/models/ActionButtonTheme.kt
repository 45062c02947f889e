/*
 * Light or dark appearance choices for an action button.
 */
package io.boxo.data.models

enum class ActionButtonTheme {
    LIGHT, DARK
}
