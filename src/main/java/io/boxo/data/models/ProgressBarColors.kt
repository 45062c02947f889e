package io.boxo.data.models

/**
 * Colours of the splash progress bar, as colour ints, for the light and dark theme.
 */
data class ProgressBarColors(
    val lightIndicator: Int,
    val lightTrack: Int,
    val darkIndicator: Int,
    val darkTrack: Int
)
