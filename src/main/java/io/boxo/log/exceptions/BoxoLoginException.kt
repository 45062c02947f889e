/*
 * Login failure carrying a message plus an extra data string.
 */
package io.boxo.log.exceptions

class BoxoLoginException(
    override val message: String,
    val data: String,
) : BoxoException(message)
