/*
 * Hands JavaScript built for mini app events to the fragment to evaluate.
 */
package io.boxo.ui.main

internal class MiniappEventsJsCallback(private val fragment: BoxoFragment) :
    (String) -> Unit {
    override fun invoke(js: String) {
        fragment.evaluateJavascript(js)
    }
}
