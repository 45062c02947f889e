/*
 * Hands JavaScript built for storage events to the fragment to evaluate.
 */
package io.boxo.ui.main

internal class StorageEventsJsCallback(private val fragment: BoxoFragment) :
    (String) -> Unit {
    override fun invoke(js: String) {
        fragment.evaluateJavascript(js)
    }
}
