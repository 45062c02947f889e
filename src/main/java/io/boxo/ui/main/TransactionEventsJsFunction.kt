/*
 * Passes transaction event scripts to the fragment for JavaScript evaluation.
 */
package io.boxo.ui.main

internal class TransactionEventsJsFunction(private val fragment: BoxoFragment) : (String) -> Unit {
    override operator fun invoke(script: String) = fragment.evaluateJavascript(script)
}
