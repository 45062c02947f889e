package io.boxo.js.params

/**
 * The action buttons' look: light or dark, shown or hidden, and the menu icon style of the host
 * app; a null style keeps the one the buttons have.
 */
class ActionButton(
    val isLight: Boolean,
    val show: Boolean,
    val style: Style? = null
) {
    /** Named as the host app's menu_style values. */
    @Suppress("EnumEntryName")
    enum class Style {
        default,
        style_1
    }
}
