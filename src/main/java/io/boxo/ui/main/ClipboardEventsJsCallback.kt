/*
 * Hands JavaScript built for clipboard events to the fragment to evaluate.
 */
package io.boxo.ui.main

internal class ClipboardEventsJsCallback(private val fragment: BoxoFragment) :
    (String) -> Unit {
    override fun invoke(js: String) {
        fragment.evaluateJavascript(js)
    }
}
