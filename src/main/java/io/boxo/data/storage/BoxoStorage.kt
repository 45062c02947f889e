/*
 * Keeps SDK-wide and per-app values in one private preferences file: a device guid, cached miniapp
 * settings with their save time, an auth token and a first-launch flag. Per-app keys are prefixed
 * with the app id, so apps never share entries, and every write uses a synchronous commit.
 */
package io.boxo.data.storage

import android.content.Context
import io.boxo.data.models.MiniappSettings
import io.boxo.data.models.toMiniappSettings
import java.util.UUID

class BoxoStorage(context: Context) : IBoxoStorage {
    private val sp = context.getSharedPreferences("BoxoSDK_Main", Context.MODE_PRIVATE)

    private val editor = sp.edit()

    override fun getGuid(): String {
        val guid = sp.getString("guid", null)
        // A missing or blank stored value produces a fresh random UUID, which is saved so later
        // calls return the same guid.
        if (!guid.isNullOrBlank()) return guid
        return UUID.randomUUID().toString().also { generated ->
            editor.putString("guid", generated).commit()
        }
    }

    override fun saveMiniappSettings(appId: String, miniappSettings: MiniappSettings) {
        editor.putString("${appId}_miniapp_settings", miniappSettings.json)
            .putLong("${appId}_miniapp_settings_saved_time", System.currentTimeMillis())
            .commit()
    }

    override fun getMiniappSettings(appId: String): MiniappSettings? {
        return sp.getString("${appId}_miniapp_settings", null)?.toMiniappSettings()
    }

    override fun miniappSettingsSavedTime(appId: String): Long {
        // Returns 0 when no settings were ever saved for this app.
        return sp.getLong("${appId}_miniapp_settings_saved_time", 0)
    }

    override fun saveMiniappToken(appId: String, token: String) {
        editor.putString("${appId}_self_token", token)
            .commit()
    }

    override fun getMiniappToken(appId: String): String? {
        return sp.getString("${appId}_self_token", null)
    }

    override fun isFirstLaunch(appId: String): Boolean {
        return sp.getBoolean("${appId}_is_first_launch", true)
    }

    override fun miniappLaunched(appId: String) {
        editor.putBoolean("${appId}_is_first_launch", false).commit()
    }

    override fun clearToken(appId: String) {
        editor.remove("${appId}_self_token").commit()
    }

    override fun clearMiniappData(appId: String?) {
        // A null id clears nothing. Otherwise only the token and the last state are removed;
        // cached settings and the first-launch flag remain.
        if (appId == null) return
        clearToken(appId)
        editor.remove("${appId}_last_state")
            .commit()
    }
}
