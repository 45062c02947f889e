package io.boxo.data.storage

/**
 * Per-appId consent flags; allowing without a value grants the permission.
 */
interface IBoxoPermissions {
    fun hasUserDataPermission(appId: String): Boolean
    fun allowUserDataPermission(appId: String, allow: Boolean)
    fun hasLocationPermission(appId: String): Boolean
    fun allowLocationPermission(appId: String, allow: Boolean = true)
    fun hasCameraPermission(appId: String): Boolean
    fun allowCameraPermission(appId: String, allow: Boolean = true)
}
