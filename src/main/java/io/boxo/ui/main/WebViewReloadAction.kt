package io.boxo.ui.main

private class WebViewReloadAction(private val fragment: BoxoFragment) : () -> Unit {
    /**
     * Reloads only the WebView, unlike the InitReloadAction classes, which call fragment.reload().
     */
    override fun invoke() = fragment.webView.reload()
}
