/*
 * Holds the settings for how a miniapp looks and behaves, and can only be created through its
 * Builder because the constructor is private. Builder fields start from defaults: null colors,
 * theme and icon, empty params, suffix and keys, splash on, state saving off, bottom-to-top
 * animation. build() copies the current builder values into a new config. buildUpon() goes the
 * other way, feeding each field back through the public setters so a caller can change a few
 * settings and build a second config while the first stays unchanged.
 */
package io.boxo.sdk

import androidx.annotation.DrawableRes
import io.boxo.data.models.Colors
import io.boxo.data.models.PageAnimation

/**
 * Configuration object for customizing Miniapp appearance, behavior, and storage settings.
 */
class MiniappConfig private constructor(
    val colors: Colors?,
    val theme: Config.Theme?,
    @param:DrawableRes val customActionMenuItemIcon: Int?,
    val extraParams: Map<String, String>,
    val urlSuffix: String,
    val isSplashEnabled: Boolean,
    val saveState: Boolean,
    val pageAnimation: PageAnimation,
    val noCacheKeys: List<String>,
) {
    /**
     * Create a builder pre-filled with this configuration.
     */
    fun buildUpon(): Builder {
        val builder = Builder()
        // Colors is rebuilt from its three color strings. Null colors, theme or icon are skipped,
        // so the new builder keeps its own null default for them.
        colors?.let { builder.setColors(it.primaryColor, it.secondaryColor, it.tertiaryColor) }
        theme?.let { builder.setTheme(it) }
        customActionMenuItemIcon?.let { builder.setCustomActionMenuItem(it) }
        // The shown setters assign the map and list as given. The new builder therefore holds the
        // same instances as this config.
        builder.setExtraUrlParams(extraParams)
        builder.setUrlSuffix(urlSuffix)
        builder.enableSplash(isSplashEnabled)
        builder.saveState(saveState)
        builder.pageAnimation(pageAnimation)
        builder.noCacheLocalStorageKeys(noCacheKeys)
        return builder
    }

    /**
     * Every setter overwrites one field and returns this same builder for chaining, so the last
     * call for a field wins. build() may be called repeatedly, and each call yields a new config
     * from the values current at that moment.
     */
    class Builder {
        private var colors: Colors? = null
        private var theme: Config.Theme? = null
        @DrawableRes
        private var customActionMenuItemIcon: Int? = null
        private var extraParams: Map<String, String> = emptyMap()
        private var urlSuffix: String = ""
        /**
         * Splash is on unless enableSplash(false) is called.
         */
        private var isSplashEnabled: Boolean = true
        private var saveState: Boolean = false
        private var pageAnimation: PageAnimation = PageAnimation.BOTTOM_TO_TOP
        private var noCacheKeys: List<String> = emptyList()

        /**
         * Set pre-defined colors for the Miniapp.
         */
        fun setColors(
            primaryColor: String,
            secondaryColor: String,
            tertiaryColor: String
        ): Builder {
            // The three strings are stored as passed, with no format check here.
            this.colors = Colors(primaryColor, secondaryColor, tertiaryColor)
            return this
        }

        /**
         * Set theme mode.
         */
        fun setTheme(theme: Config.Theme): Builder {
            this.theme = theme
            return this
        }

        /**
         * Set custom action menu item icon.
         */
        fun setCustomActionMenuItem(@DrawableRes resId: Int): Builder {
            this.customActionMenuItemIcon = resId
            return this
        }

        /**
         * Set extra URL params.
         */
        fun setExtraUrlParams(params: Map<String, String>): Builder {
            this.extraParams = params
            return this
        }

        /**
         * Set URL suffix.
         */
        fun setUrlSuffix(suffix: String): Builder {
            this.urlSuffix = suffix
            return this
        }

        /**
         * Enable splash screen.
         */
        fun enableSplash(flag: Boolean): Builder {
            this.isSplashEnabled = flag
            return this
        }

        /**
         * Enable state storage.
         */
        fun saveState(enable: Boolean): Builder {
            this.saveState = enable
            return this
        }

        /**
         * Set page animation.
         */
        fun pageAnimation(animation: PageAnimation): Builder {
            this.pageAnimation = animation
            return this
        }

        /**
         * Set no-cache localStorage keys.
         */
        fun noCacheLocalStorageKeys(keys: List<String>): Builder {
            this.noCacheKeys = keys
            return this
        }

        /**
         * Build MiniappConfig instance.
         */
        fun build(): MiniappConfig {
            // Arguments are positional and must follow the constructor order. isSplashEnabled and
            // saveState are adjacent Booleans, so swapping them would still compile but would
            // exchange the two behaviours.
            return MiniappConfig(
                colors,
                theme,
                customActionMenuItemIcon,
                extraParams,
                urlSuffix,
                isSplashEnabled,
                saveState,
                pageAnimation,
                noCacheKeys,
            )
        }
    }
}
