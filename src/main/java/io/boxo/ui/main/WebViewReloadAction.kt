package io.boxo.ui.main

private class WebViewReloadAction(private val activity: BoxoFragment) : () -> Unit {
    /**
     * Reloads only the WebView, unlike the InitReloadAction classes, which call activity.reload().
     */
    override fun invoke() = activity.webView.reload()
}
