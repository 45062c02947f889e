/*
 * Wraps a Kotlin function as a LiveData Observer and exposes it through FunctionAdapter, so
 * equality follows the wrapped function.
 */
package io.boxo.ui.main

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

private class ObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    // Adapters wrapping the same function compare equal
    override fun equals(other: Any?): Boolean {
        // A non-Observer, or an Observer that is not a FunctionAdapter, is never equal.
        if (other is Observer<*>) {
            if (other is FunctionAdapter) {
                return getFunctionDelegate() == other.getFunctionDelegate()
            }
            return false
        }
        return false
    }

    /**
     * Hashes the delegate so that hashCode agrees with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
