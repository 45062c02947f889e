/*
 * Stores per-app consent flags for user data, location and camera in a private preferences file.
 * Each flag's key is the app id plus a fixed suffix.
 */
package io.boxo.data.storage

import android.content.Context

class BoxoPermissions(context: Context) : IBoxoPermissions {
    private val sp = context.getSharedPreferences(
        "BoxoSDK_Permissions",
        Context.MODE_PRIVATE
    )

    /**
     * Every setter reuses this one editor, and each commit writes synchronously before returning.
     */
    private val editor = sp.edit()

    override fun hasUserDataPermission(appId: String): Boolean {
        // An unset flag reads as false, so a new app id starts with no permission granted.
        return sp.getBoolean("${appId}_has_user_info_permission", false)
    }

    override fun allowUserDataPermission(appId: String, allow: Boolean) {
        editor.putBoolean("${appId}_has_user_info_permission", allow).commit()
    }

    override fun hasLocationPermission(appId: String): Boolean {
        return sp.getBoolean("${appId}_has_location_permission", false)
    }

    override fun allowLocationPermission(appId: String, allow: Boolean) {
        editor.putBoolean("${appId}_has_location_permission", allow).commit()
    }

    override fun hasCameraPermission(appId: String): Boolean {
        return sp.getBoolean("${appId}_has_camera_permission", false)
    }

    override fun allowCameraPermission(appId: String, allow: Boolean) {
        editor.putBoolean("${appId}_has_camera_permission", allow).commit()
    }
}
