/*
 * Hands JavaScript built for location events to the fragment to evaluate.
 */
package io.boxo.ui.main

internal class LocationEventsJsCallback(private val fragment: BoxoFragment) : (String) -> Unit {
    override fun invoke(js: String) {
        fragment.evaluateJavascript(js)
    }
}
