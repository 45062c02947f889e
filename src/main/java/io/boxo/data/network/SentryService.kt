/*
 * Suspending contract to report a miniapp's error event, returning a Boolean.
 */
package io.boxo.data.network

interface SentryService {

    suspend fun sendErrorEvent(appId: String, message: String, e: Throwable): Boolean
}
