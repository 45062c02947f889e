/*
 * Holds the SDK's immutable settings, which can be created only through the nested Builder because
 * the constructor is private. Each Builder setter stores one value and returns the same builder
 * for chaining. build() snapshots the current values into a new Config, so a builder can be
 * reused, and later changes don't affect configs already built. toBuilder() goes the other way: it
 * seeds a fresh builder with every value of an existing config, so a copy can be changed and
 * rebuilt.
 */
package io.boxo.sdk

import io.boxo.data.models.ConsentScreenConfig
import io.boxo.data.models.ProgressBarColors
import io.boxo.data.models.SplashBackgroundColors

/**
 * These defaults mirror the Builder's field defaults; progressBarColors has none, so it must
 * always be passed.
 */
class Config private constructor(
    val clientId: String = "",
    val userId: String = "",
    val isMultitaskMode: Boolean = false,
    val theme: Theme = Theme.SYSTEM,
    val isDebug: Boolean = false,
    val isStaging: Boolean = false,
    val isSandbox: Boolean = false,
    val permissionsPage: Boolean = true,
    val showClearCache: Boolean = true,
    val showAboutPage: Boolean = true,
    val miniappSettingsExpirationTime: Int = 60,
    val language: String = "en",
    val progressBarColors: ProgressBarColors?,
    val consentScreenConfig: ConsentScreenConfig = ConsentScreenConfig(),
    val splashBackgroundColors: SplashBackgroundColors? = null
) {
    /**
     * SYSTEM is the default on both the constructor and the builder.
     */
    enum class Theme {
        DARK,
        LIGHT,
        SYSTEM
    }

    class Builder {
        private var clientId = ""
        private var userId = ""
        private var isMultitaskMode = false
        private var isDebug = false
        private var isSandbox = false
        private var isStaging = false
        private var theme = Theme.SYSTEM
        private var permissionsPage = true
        private var showClearCache = true
        private var showAboutPage = true
        /**
         * Stored as given in the setter's sec unit; the default is 60 and no range check is
         * applied.
         */
        private var miniappSettingsExpirationTime = 60
        private var language = "en"
        /**
         * Null until setProgressBarColors is called.
         */
        private var progressBarColors: ProgressBarColors? = null
        private var consentScreenConfig = ConsentScreenConfig()
        private var splashBackgroundColors: SplashBackgroundColors? = null

        fun setClientId(clientId: String): Builder {
            this.clientId = clientId
            return this
        }

        fun setUserId(id: String): Builder {
            this.userId = id
            return this
        }

        fun multitaskMode(enable: Boolean): Builder {
            this.isMultitaskMode = enable
            return this
        }

        fun setTheme(theme: Theme): Builder {
            this.theme = theme
            return this
        }

        fun debug(enable: Boolean): Builder {
            this.isDebug = enable
            return this
        }

        fun sandboxMode(enable: Boolean): Builder {
            this.isSandbox = enable
            return this
        }

        fun staging(flag: Boolean): Builder {
            this.isStaging = flag
            return this
        }

        fun permissionsPage(enable: Boolean): Builder {
            this.permissionsPage = enable
            return this
        }

        fun showClearCache(enable: Boolean): Builder {
            this.showClearCache = enable
            return this
        }

        fun showAboutPage(enable: Boolean): Builder {
            this.showAboutPage = enable
            return this
        }

        fun setMiniappSettingsExpirationTime(sec: Int): Builder {
            this.miniappSettingsExpirationTime = sec
            return this
        }

        fun setLanguage(language: String): Builder {
            this.language = language
            return this
        }

        /**
         * Takes all four colours at once, in light-then-dark order, and builds a new
         * ProgressBarColors that replaces any earlier one.
         */
        fun setProgressBarColors(
            lightIndicator: Int,
            lightTrack: Int,
            darkIndicator: Int,
            darkTrack: Int
        ): Builder {
            progressBarColors = ProgressBarColors(lightIndicator, lightTrack, darkIndicator, darkTrack)
            return this
        }

        fun setConsentScreenConfig(config: ConsentScreenConfig): Builder {
            this.consentScreenConfig = config
            return this
        }

        fun setSplashBackgroundColors(light: Int?, dark: Int?): Builder {
            this.splashBackgroundColors = SplashBackgroundColors(light, dark)
            return this
        }

        /**
         * Arguments are positional, so their order must match the constructor. Staging comes
         * before sandbox here, unlike in the builder's field order.
         */
        fun build(): Config {
            return Config(
                clientId,
                userId,
                isMultitaskMode,
                theme,
                isDebug,
                isStaging,
                isSandbox,
                permissionsPage,
                showClearCache,
                showAboutPage,
                miniappSettingsExpirationTime,
                language,
                progressBarColors,
                consentScreenConfig,
                splashBackgroundColors
            )
        }
    }

    /**
     * Every value is copied through the public setters, so a config rebuilt without changes has
     * the same field values as the original.
     */
    fun toBuilder(): Builder = Builder()
        .setClientId(clientId)
        .setUserId(userId)
        .multitaskMode(isMultitaskMode)
        .setTheme(theme)
        .debug(isDebug)
        .sandboxMode(isSandbox)
        .staging(isStaging)
        .permissionsPage(permissionsPage)
        .showClearCache(showClearCache)
        .showAboutPage(showAboutPage)
        .setMiniappSettingsExpirationTime(miniappSettingsExpirationTime)
        .setLanguage(language)
        .setConsentScreenConfig(consentScreenConfig)
        .also { builder -> splashBackgroundColors?.let { builder.setSplashBackgroundColors(it.light, it.dark) } }
        .also {
            // Colours are copied only when present; a null leaves the new builder's default null,
            // which keeps the round trip exact.
            progressBarColors?.let { colors ->
                it.setProgressBarColors(
                    colors.lightIndicator,
                    colors.lightTrack,
                    colors.darkIndicator,
                    colors.darkTrack
                )
            }
        }
}
