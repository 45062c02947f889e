/*
 * Status bar and window helpers that pick light or dark status bar icons per API level, make the
 * window draw edge to edge, choose the icon style from a colour's luminance and read the
 * night-mode setting. changeStatusTheme routes to lightStatusBar or darkStatusBar.
 */
package io.boxo.utils.extensions

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat

fun Window.lightStatusBar() {
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
            insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
            // This replaces every existing flag rather than adding to them, unlike the same branch
            // in darkStatusBar.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        else -> {
            // Below M there is no light status bar flag, so only the layout flag is set.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

fun Window.darkStatusBar() {
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
            // A value of 0 under the light mask clears that one bit and leaves the other
            // appearance bits alone.
            insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
            decorView.systemUiVisibility = (decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) and
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        else -> {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

fun Window.applyEdgeToEdgeInsets() {
    WindowCompat.setDecorFitsSystemWindows(this, false)
    statusBarColor = Color.TRANSPARENT
    navigationBarColor = Color.TRANSPARENT
}

fun Window.changeStatusTheme(color: Int) {
    // Below 0.5 counts as dark, so black (0.0) takes darkStatusBar and white (1.0) takes
    // lightStatusBar.
    if (ColorUtils.calculateLuminance(color) < 0.5) {
        darkStatusBar()
    } else {
        lightStatusBar()
    }
}

fun Context.isDarkMode(): Boolean {
    val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return currentNightMode == Configuration.UI_MODE_NIGHT_YES
}
