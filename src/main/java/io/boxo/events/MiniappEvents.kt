/*
 * Serves miniapp JavaScript requests about miniapps themselves: replying with settings or initial
 * data through evaluateJavascript, closing the current miniapp, and opening another one.
 * openNewMiniapp reads options from the request JSON, fills in defaults for absent keys, and
 * builds a MiniappConfig. getMiniapp makes the new miniapp share the current one's listeners, so
 * host callbacks keep working after the switch.
 */
package io.boxo.events

import io.boxo.data.models.Colors
import io.boxo.data.storage.IBoxoStorage
import io.boxo.js.JSFunctions
import io.boxo.js.events.IMiniappEvents
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.sdk.MiniappConfig
import io.boxo.ui.main.BoxoFragment
import io.boxo.ui.main.BoxoViewModel
import io.boxo.utils.toMap
import io.boxo.utils.toStringMap
import org.json.JSONObject

internal class MiniappEvents(
    private val fragment: BoxoFragment,
    private val viewModel: BoxoViewModel,
    private val jsFunctions: JSFunctions,
    private val storage: IBoxoStorage,
    private val evaluateJavascript: (String) -> Unit,
    private val boxo: Boxo,
) : IMiniappEvents {

    /**
     * Copies all six listeners from the current miniapp onto the new one; any listener that is
     * null here is passed on as null.
     */
    private fun getMiniapp(appId: String) =
        boxo.getMiniapp(appId)
            .setCustomEventListener(viewModel.miniapp.customEventListener)
            .setAuthListener(viewModel.miniapp.authListener)
            .setPaymentEventListener(viewModel.miniapp.paymentEventListener)
            .setLifecycleListener(viewModel.miniapp.lifecycleListener)
            .setUrlChangeListener(viewModel.miniapp.urlChangeListener)
            .setCustomActionMenuItemClickListener(viewModel.miniapp.customActionMenuItemClickListener)

    override fun getMiniappSettings(requestId: String) {
        evaluateJavascript(jsFunctions.getMiniAppSettings(requestId, viewModel.miniappSettings, viewModel.miniapp.config))
    }

    override fun getInitialData(requestId: String) {
        // With no stored token for this appId, an empty string is sent instead of null.
        val token = storage.getMiniappToken(viewModel.appId) ?: ""
        evaluateJavascript(jsFunctions.getInitialData(requestId, token, viewModel))
    }

    override fun closeMiniapp() {
        fragment.closeMiniapp()
    }

    override fun openNewMiniapp(appId: String, json: JSONObject) {
        // Absent keys fall back to defaults: empty data and extra params, an empty URL suffix, and
        // true for both save_state and is_splash_enabled.
        val data = json.optJSONObject("data")?.toMap() ?: emptyMap()
        val urlSuffixParam = json.optString("url_suffix", "")
        val saveState = json.optBoolean("save_state", true)
        val isSplashEnabledParam = json.optBoolean("is_splash_enabled", true)
        val extraUrlParams = json.optJSONObject("extra_params")?.toStringMap() ?: emptyMap()
        // When colors is present, all three keys must be present too, because getString throws
        // JSONException on a missing key, which stops the open.
        val colorsParam = json.optJSONObject("colors")
            ?.run {
                val primary = getString("primary_color")
                val secondary = getString("secondary_color")
                val tertiary = getString("tertiary_color")

                Colors(primary, secondary, tertiary)
        }
        // Matching is exact and case sensitive: a missing theme yields an empty string, and both
        // that and, for example, "Dark" map to SYSTEM.
        val themeParam = when (json.optString("theme")) {
            "dark" -> Config.Theme.DARK
            "light" -> Config.Theme.LIGHT
            else -> Config.Theme.SYSTEM
        }

        getMiniapp(appId)
            .setData(data)
            .setConfig(
                MiniappConfig.Builder().apply {
                    setTheme(themeParam)
                    enableSplash(isSplashEnabledParam)
                    saveState(saveState)
                    // Without a colors object the builder keeps its own default colors.
                    if (colorsParam != null)
                        setColors(colorsParam.primaryColor, colorsParam.secondaryColor, colorsParam.tertiaryColor)
                    // The custom action menu icon carries over from the current miniapp's config,
                    // but only when that config and its icon are both non-null.
                    viewModel.miniapp.config?.customActionMenuItemIcon?.let { setCustomActionMenuItem(it) }
                    setExtraUrlParams(extraUrlParams)
                    setUrlSuffix(urlSuffixParam)
                }.build()
            )
            .open(fragment.requireActivity())
    }
}
