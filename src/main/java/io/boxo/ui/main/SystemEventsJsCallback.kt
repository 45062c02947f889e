/*
 * Hands JavaScript built for system events to the fragment to evaluate.
 */
package io.boxo.ui.main

internal class SystemEventsJsCallback(private val fragment: BoxoFragment) : (String) -> Unit {
    override fun invoke(js: String) {
        fragment.evaluateJavascript(js)
    }
}
