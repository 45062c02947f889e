/*
 * Holds the settings parsed from one JSON string by toMiniappSettings, and keeps that raw string
 * in json.
 */
package io.boxo.data.models

class MiniappSettings (
    val status: Status,
    val brandingEnabled: Boolean,
    val disableUrlWhitelisting: Boolean,
    val whiteListedUrls: List<String>,
    val webviewFrameSize: Int,
    val orientation: Int,
    val whiteLabel: Boolean,
    val actionButtonPosition: ActionButtonPosition,
    val actionButtonsTheme: ActionButtonTheme,
    val statusBarBackground: String,
    val colors: Colors,
    val isConsented: Boolean,
    val miniappInfo: MiniappInfo,
    val hostappInfo: HostappInfo,
    val script: String,
    val json: String,
) {
    /**
     * True only when webviewFrameSize is exactly 1; any other value, such as 0, gives false.
     */
    fun isFullscreen(): Boolean {
        return webviewFrameSize == 1
    }
}
