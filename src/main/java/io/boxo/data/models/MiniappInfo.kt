/*
 * Holds a miniapp's display metadata, built by toMiniappSettings from the "miniapp" JSON object.
 */
package io.boxo.data.models

class MiniappInfo(
    val name: String,
    val description: String,
    val logo: String,
    val darkModeLogo: String,
    val url: String,
    val lottie: LottieInfo,
    val maintenancePageUrl: String,
    val requiredFields: List<String>,
)
