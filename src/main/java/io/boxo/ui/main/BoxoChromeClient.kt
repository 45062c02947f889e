package io.boxo.ui.main

import android.webkit.WebView
import io.boxo.utils.Permissions

internal class BoxoChromeClient(
    private val fragment: BoxoFragment,
    permissions: Permissions,
    fileChooserHandler: FileChooserHandler
) : BoxoWebViewClient(fragment, permissions, fileChooserHandler) {
    // Hides the splash once the page has loaded far enough
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Checks view.progress, not newProgress, and calls hideSplash on every update at or above
        // the threshold.
        if (view.progress >= fragment.minLoadProgress) {
            fragment.hideSplash()
        }
    }
}
