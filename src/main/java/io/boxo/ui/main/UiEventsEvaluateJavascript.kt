package io.boxo.ui.main

/**
 * Each call hands the script string unchanged to BoxoFragment.evaluateJavascript.
 */
private class UiEventsEvaluateJavascript(private val receiver: BoxoFragment) : (String) -> Unit {
   override fun invoke(p1: String) = receiver.evaluateJavascript(p1)
}
