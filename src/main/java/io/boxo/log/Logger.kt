/*
 * Two-method logging contract: errors as throwables, debug output as plain text.
 */
package io.boxo.log

interface Logger {
    fun error(error: Throwable)
    fun debug(message: String)
}
