package io.boxo.data.storage

import io.boxo.data.models.MiniappSettings

/**
 * Host-wide store in which each per-mini-app value lives under a key made of the appId and a fixed
 * suffix. The quoted names in the docs below are those keys, shared between each reader and
 * writer.
 */
interface IBoxoStorage {

    /**
     * @return "guid"
     */
    fun getGuid(): String

    /**
     * @param appId "${appId}_miniapp_settings"
     */
    fun saveMiniappSettings(appId: String, miniappSettings: MiniappSettings)

    /**
     * @param appId "${appId}_miniapp_settings"
     */
    fun getMiniappSettings(appId: String): MiniappSettings?

    /**
     * @param appId "${appId}_miniapp_settings_saved_time"
     */
    fun miniappSettingsSavedTime(appId: String): Long

    /**
     * @param appId "${appId}_self_token"
     */
    fun saveMiniappToken(appId: String, token: String)

    /**
     * @param appId "${appId}_self_token"
     */
    fun getMiniappToken(appId: String): String?

    /**
     * @param appId "${appId}_is_first_launch"
     */
    fun isFirstLaunch(appId: String): Boolean

    /**
     * @param appId "${appId}_is_first_launch"
     */
    fun miniappLaunched(appId: String)

    /**
     * @param appId "${appId}_self_token"
     */
    fun clearToken(appId: String)

    /**
     * Removes all miniapp data
     * @param appId "${appId}_self_token" removes
     * @param appId "${appId}_last_state" removes
     */
    fun clearMiniappData(appId: String?)
}
