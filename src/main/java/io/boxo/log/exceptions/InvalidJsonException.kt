/*
 * Wraps a JSON failure, using its message, or empty text when that is null.
 */
package io.boxo.log.exceptions

class InvalidJsonException(throwable: Throwable) : BoxoException(throwable.message.orEmpty())
