/*
 * Hands JavaScript built for sensor events to the fragment to evaluate.
 */
package io.boxo.ui.main

internal class SensorEventsJsCallback(private val fragment: BoxoFragment) : (String) -> Unit {
    override fun invoke(js: String) {
        fragment.evaluateJavascript(js)
    }
}
