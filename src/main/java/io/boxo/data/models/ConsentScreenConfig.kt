/*
 * Consent screen texts; every field defaults to empty, so callers may omit any of them.
 */
package io.boxo.data.models

data class ConsentScreenConfig(
    val title: String = "",
    val noRequiredFieldsDescription: String = "",
    val requiredFieldsDescription: String = "",
    val allowButtonTitle: String = "",
    val cancelButtonTitle: String = ""
)
