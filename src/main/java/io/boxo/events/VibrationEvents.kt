/*
 * Turns a page's haptic style into one vibration. "light" is 20 ms at amplitude 80, "heavy" is 60
 * ms at 255, and any other style, such as "medium", is 40 ms at 160.
 */
package io.boxo.events

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import io.boxo.js.events.IVibrationEvents
import io.boxo.js.params.HapticFeedback
import io.boxo.ui.main.BoxoFragment

/**
 * Vibrates for the page: "light" is short and weak, "heavy" long and strong, any other style
 * between the two.
 */
class VibrationEvents(private val fragment: BoxoFragment) : IVibrationEvents {

    override fun vibrate(hapticFeedback: HapticFeedback) {
        // Returns without vibrating when the context gives no Vibrator.
        val vibrator = fragment.requireContext().getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            ?: return
        val (millis, amplitude) = when (hapticFeedback.style) {
            "light" -> 20L to 80
            "heavy" -> 60L to 255
            else -> 40L to 160
        }
        // Amplitude needs VibrationEffect from API 26, so older devices get the duration only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, amplitude))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(millis)
        }
    }
}
