/*
 * Base SDK exception whose message is required and never null.
 */
package io.boxo.log.exceptions

open class BoxoException(open override val message: String) : Exception(message)
