package io.boxo.ui.main

/**
 * Each call hands the script string unchanged to BoxoActivity.evaluateJavascript.
 */
private class LocationEventsEvaluateJavascript(private val receiver: BoxoActivity) : (String) -> Unit {
   override fun invoke(p1: String) = receiver.evaluateJavascript(p1)
}
