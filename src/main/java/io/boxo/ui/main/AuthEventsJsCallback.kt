/*
 * Hands JavaScript built for auth events to the fragment to evaluate.
 */
package io.boxo.ui.main

internal class AuthEventsJsCallback(private val fragment: BoxoFragment) : (String) -> Unit {
    override fun invoke(js: String) {
        fragment.evaluateJavascript(js)
    }
}
