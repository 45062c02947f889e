/*
 * Descriptive fields for one miniapp; as a data class, instances compare by value.
 */
package io.boxo.data.models

data class MiniappData(
    val appId: String,
    val name: String,
    val description: String,
    val logo: String,
    val category: String
)
