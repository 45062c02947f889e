package io.boxo.ui.main

/**
 * Each call hands the script string unchanged to BoxoFragment.evaluateJavascript.
 */
private class UiEventsEvaluateJavascript(private val fragment: BoxoFragment) : (String) -> Unit {
   override fun invoke(js: String) = fragment.evaluateJavascript(js)
}
