/*
 * Forwards errors and debug messages to a wrapped logger, and adds an app-scoped error path that
 * also reports JSON-parsing failures to Sentry.
 */
package io.boxo.log

import io.boxo.data.network.SentryService
import io.boxo.log.exceptions.InvalidJsonException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class InternalLogger(
    private val logger: Logger,
    private val sentry: SentryService
) : Logger {
    /**
     * Always logs locally first. Only an InvalidJsonException is also sent, in a fresh main-scope
     * coroutine, and any failure while sending is swallowed.
     */
    fun error(appId: String, e: Throwable) {
        error(e)

        when (e) {
            is InvalidJsonException -> {
                MainScope().launch {
                    runCatching {
                        sentry.sendErrorEvent(appId, "jssdk_json_error", e)
                    }
                }
                return
            }
        }
    }

    override fun error(error: Throwable) {
        logger.error(error)
    }

    override fun debug(message: String) {
        logger.debug(message)
    }
}
