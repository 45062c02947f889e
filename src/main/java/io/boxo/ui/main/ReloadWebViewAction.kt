/*
 * Reloads the fragment's WebView each time this function object is called.
 */
package io.boxo.ui.main

internal class ReloadWebViewAction(private val fragment: BoxoFragment) : () -> Unit {
    override operator fun invoke() {
        fragment.webView.reload()
    }
}
