package io.boxo.sdk

import io.boxo.data.models.MiniappData

/**
 * Reports the outcome of a Miniapp list fetch: success delivers the list, and failure delivers the
 * exception.
 */
interface MiniappListCallback {
    /**
     * Callback method when fetching the Miniapp list is successful.
     *
     * @param miniapps The list of fetched Miniapp data.
     */
    fun onSuccess(miniapps: List<MiniappData>)

    /**
     * Callback method when fetching the Miniapp list fails.
     *
     * @param e The exception encountered during the process.
     */
    fun onFailure(e: Exception)
}
