package io.boxo.ui.main

/**
 * Passes every script string as-is to the fragment's evaluateJavascript.
 */
private class TransactionEventsEvaluateJavascript(private val receiver: BoxoFragment) : (String) -> Unit {
   override fun invoke(p1: String) = receiver.evaluateJavascript(p1)
}
