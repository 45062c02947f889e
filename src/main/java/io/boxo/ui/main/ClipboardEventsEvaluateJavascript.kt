package io.boxo.ui.main

/**
 * Passes every script string as-is to the fragment's evaluateJavascript.
 */
private class ClipboardEventsEvaluateJavascript(private val fragment: BoxoFragment) : (String) -> Unit {
   override fun invoke(js: String) = fragment.evaluateJavascript(js)
}
