/*
 * Two placement options, fixed or floating, for an action button.
 */
package io.boxo.data.models

enum class ActionButtonPosition {
    FIXED, FLOATING
}
