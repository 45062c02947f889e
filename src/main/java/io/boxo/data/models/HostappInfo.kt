/*
 * Display and consent settings for a host app, with every field required.
 */
package io.boxo.data.models

class HostappInfo(
    val name: String,
    val logo: String,
    val consentText: String,
    val isConsentEnabled: Boolean,
    val menuStyle: String
)
