package io.boxo.ui.main

/**
 * Each call hands the script string unchanged to BoxoFragment.evaluateJavascript.
 */
private class SystemEventsEvaluateJavascript(private val receiver: BoxoFragment) : (String) -> Unit {
   override fun invoke(p1: String) = receiver.evaluateJavascript(p1)
}
