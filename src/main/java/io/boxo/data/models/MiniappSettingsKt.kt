/*
 * Parses a settings JSON string into a MiniappSettings, building the nested Colors, MiniappInfo
 * with its LottieInfo, and HostappInfo on the way. Most keys fall back to a default when missing
 * or unreadable. Missing "status", "webview_frame_size", "colors", "miniapp" or "hostapp" throws,
 * and so does a non-integer lottie width or height.
 */
@file:JvmName("MiniappSettingsKt")

package io.boxo.data.models

import android.net.Uri
import org.json.JSONObject

fun String.toMiniappSettings(): MiniappSettings {
    val json = JSONObject(this)
    // Codes 0 to 5 follow the Status declaration order; any other code, such as 7, becomes
    // DISABLED.
    val status = when (json.getInt("status")) {
        0 -> Status.VERIFIED
        1 -> Status.DISABLED
        2 -> Status.NOT_APPROVED
        3 -> Status.PENDING_VERIFICATION
        4 -> Status.NOT_INTEGRATION
        5 -> Status.MAINTENANCE
        else -> Status.DISABLED
    }
    // The flag is inverted: hide_branding true gives false here, and a missing or non-boolean
    // value gives true.
    val brandingEnabled = !runCatching { json.getBoolean("hide_branding") }.getOrDefault(false)

    val disableUrlWhitelist = runCatching { json.getBoolean("disable_url_whitelisting") }
        .getOrDefault(false)

    // Each whitelisted URL is added together with its "www."-toggled variant
    val whiteListedUrls = runCatching {
        // A missing or non-array key yields an empty list instead of failing the parse.
        json.getJSONArray("white_listed_urls")
            .run {
                val urls = arrayListOf<String>()
                for (i in 0 until length()) {
                    // An entry that cannot be read as a string is skipped, and the remaining
                    // entries are still processed.
                    runCatching {
                        val url = getString(i)
                        // If building the variant fails, only the original URL is added below;
                        // when it succeeds, the variant comes before the original.
                        runCatching {
                            val uri = Uri.parse(url)
                            val host = uri.host
                            val toggledHost = if (host?.startsWith("www.") == true) {
                                host.substring(4)
                            } else {
                                "www.$host"
                            }
                            val variant = uri.buildUpon().authority(toggledHost).build()
                            urls.add(variant.toString())
                        }
                        urls.add(url)
                    }
                }
                return@run urls
            }
    }.getOrDefault(emptyList())

    val orientation = runCatching { json.getInt("orientation") }.getOrDefault(0)
    // Read without a fallback, so a missing key aborts the whole parse.
    val webviewFrameSize = json.getInt("webview_frame_size")

    val statusBarBackground =
        runCatching { json.getString("status_bar_background") }.getOrDefault("#FFFFFF")
    val whiteLabel = runCatching {
        json.getBoolean("white_label")
    }.getOrDefault(false)

    // Only the exact value "light" selects LIGHT; a missing key reads as "" and gives DARK.
    val actionButtonTheme = if (json.optString("action_button_theme") == "light") {
        ActionButtonTheme.LIGHT
    } else {
        ActionButtonTheme.DARK
    }

    // Only the exact value "floating" selects FLOATING; anything else, including a missing key,
    // gives FIXED.
    val actionButtonPositionType = if (json.optString("action_button_position") == "floating") {
        ActionButtonPosition.FLOATING
    } else {
        ActionButtonPosition.FIXED
    }

    // This object is required, but each color inside it is read as "" when absent.
    val colorsObject = json.getJSONObject("colors")
    val primaryColor = colorsObject.optString("primary_color").orEmpty()
    val secondaryColor = colorsObject.optString("secondary_color").orEmpty()
    val tertiaryColor = colorsObject.optString("tertiary_color").orEmpty()
    val colors = Colors(primaryColor, secondaryColor, tertiaryColor)

    val miniappObject = json.getJSONObject("miniapp")
    val logo = miniappObject.optString("logo").orEmpty()
    // A missing or blank dark logo falls back to the light logo.
    val darkModeLogo = miniappObject.optString("dark_mode_logo").ifBlank { logo }
    val name = miniappObject.optString("name").orEmpty()
    val description = miniappObject.optString("description").orEmpty()
    val miniappUrl = miniappObject.optString("url").orEmpty()
    // Unlike the whitelist, one unreadable entry makes the whole list empty because a single
    // runCatching wraps the loop.
    val requiredFields = runCatching {
        miniappObject.getJSONArray("required_fields").run {
            val list = arrayListOf<String>()
            repeat(length()) {
                list.add(getString(it))
            }
            list
        }
    }.getOrDefault(emptyList())
    // isNull is true for both a missing key and a JSON null, so either case leaves the asset null.
    val lottieLightAsset = if (miniappObject.isNull("lottie_light_asset")) {
        null
    } else {
        miniappObject.optString("lottie_light_asset")
    }
    val lottieDarkAsset = if (miniappObject.isNull("lottie_dark_asset")) {
        null
    } else {
        miniappObject.optString("lottie_dark_asset")
    }
    // A present but non-numeric width throws here uncaught, which fails the whole parse.
    val lottieWidth = if (miniappObject.isNull("lottie_width")) {
        null
    } else {
        miniappObject.getInt("lottie_width")
    }

    val lottieHeight = if (miniappObject.isNull("lottie_height")) {
        null
    } else {
        miniappObject.getInt("lottie_height")
    }

    val lottieInfo = LottieInfo(
        light = lottieLightAsset,
        dark = lottieDarkAsset,
        width = lottieWidth,
        height = lottieHeight,
    )

    val maintenancePageUrl = runCatching {
        miniappObject.getString("maintenance_page_url")
    }.getOrDefault("")

    val miniappInfo = MiniappInfo(
        name = name,
        description = description,
        logo = logo,
        darkModeLogo = darkModeLogo,
        url = miniappUrl,
        lottie = lottieInfo,
        maintenancePageUrl = maintenancePageUrl,
        requiredFields = requiredFields,
    )

    val hostappObject = json.getJSONObject("hostapp")
    val hostappName = hostappObject.optString("name").orEmpty()
    val hostappLogo = hostappObject.optString("logo").orEmpty()
    val hostappConsentText = hostappObject.optString("consent_text").orEmpty()
    // Consent stays enabled unless the key is present and false.
    val isConsentEnabled = hostappObject.optBoolean("is_consent_enabled", true)
    val menuStyle = hostappObject.optString("menu_style", "default")
    val hostappInfo = HostappInfo(
        name = hostappName,
        logo = hostappLogo,
        consentText = hostappConsentText,
        isConsentEnabled = isConsentEnabled,
        menuStyle = menuStyle,
    )

    // Defaults to false, so a response without this key is treated as not consented.
    val isConsented = json.optBoolean("is_consented", false)
    val script = json.optString("script").orEmpty()
    // The receiver string itself is stored as json, keeping the unparsed input.
    val settings = MiniappSettings(
        status = status,
        brandingEnabled = brandingEnabled,
        disableUrlWhitelisting = disableUrlWhitelist,
        whiteListedUrls = whiteListedUrls,
        webviewFrameSize = webviewFrameSize,
        orientation = orientation,
        whiteLabel = whiteLabel,
        actionButtonPosition = actionButtonPositionType,
        actionButtonsTheme = actionButtonTheme,
        statusBarBackground = statusBarBackground,
        colors = colors,
        isConsented = isConsented,
        miniappInfo = miniappInfo,
        hostappInfo = hostappInfo,
        script = script,
        json = this,
    )
    return settings
}
