package io.boxo.sdk

/**
 * Callback interface for handling the result of preparing miniapps.
 * Provides a method to receive the prepared list of miniapps.
 */
interface PreparedMiniappsCallback {
    /**
     * Receives the prepared miniapps, each as a map of string keys to values.
     */
    fun onFinish(list: List<Map<String, String>>)
}
