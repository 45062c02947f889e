/*
 * Receiver contract taking each vibration request as a parsed HapticFeedback value.
 */
package io.boxo.js.events

import io.boxo.js.params.HapticFeedback

interface IVibrationEvents{
    fun vibrate(hapticFeedback: HapticFeedback)
}
