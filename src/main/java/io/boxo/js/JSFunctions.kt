/*
 * Builds JavaScript snippets that deliver native results and events to a miniapp's web page. Each
 * method packs its arguments into an org.json JSONObject, turns it into text, and passes it to
 * jsFunc. jsFunc wraps that text in a window.dispatchEvent call for a CustomEvent named
 * AppBoxoWebAppEvent, whose detail carries a type string and the data. The class only builds and
 * returns strings, so running them in the page is up to callers. Reply methods echo the caller's
 * request_id so the page can match each answer to its call. The only state is the Boxo instance,
 * which getInitialData reads.
 */
package io.boxo.js

import android.location.Location
import io.boxo.data.models.ActionButtonPosition
import io.boxo.data.models.ActionButtonTheme
import io.boxo.data.models.MiniappSettings
import io.boxo.data.models.Status
import io.boxo.js.params.CustomEvent
import io.boxo.js.params.PaymentData
import io.boxo.sdk.Boxo
import io.boxo.sdk.Miniapp
import io.boxo.sdk.MiniappConfig
import io.boxo.ui.main.BoxoViewModel
import org.json.JSONArray
import org.json.JSONObject

class JSFunctions(private val boxo: Boxo) {
    /**
     * The data text is placed into the script as a raw JavaScript expression, not a quoted string,
     * so it must be valid JSON such as an object literal. The name is placed between single
     * quotes. For example, jsFunc("AppBoxoWebAppLogout", "{\"request_id\":\"7\"}") dispatches an
     * event whose detail is {type: 'AppBoxoWebAppLogout', data: {"request_id":"7"}}. Every caller
     * in this class passes a fixed name literal.
     */
    private fun jsFunc(name: String, data: String): String {
        return """ 
                window.dispatchEvent(new window.CustomEvent('AppBoxoWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: '$name',
                        data: $data
                    }
                }))
                """
    }

    /**
     * Enums are mapped to the numbers or lowercase words the page expects, and the miniapp and
     * host details are nested under "miniapp" and "hostapp". The whole block sits under
     * "miniapp_settings" next to request_id.
     */
    fun getMiniAppSettings(requestId: String, settings: MiniappSettings, miniappConfig: MiniappConfig?): String {
        val eventName = "AppBoxoWebAppGetMiniappSettings"
        val obj = JSONObject()
        obj.put("request_id", requestId)
        val settingsObj = JSONObject()
        // Because this when is an expression over Status with no else branch, adding a Status
        // entry stops compilation until it is given a code. For example, MAINTENANCE is sent as 5.
        val code = when (settings.status) {
            Status.VERIFIED -> 0
            Status.DISABLED -> 1
            Status.NOT_APPROVED -> 2
            Status.PENDING_VERIFICATION -> 3
            Status.NOT_INTEGRATION -> 4
            Status.MAINTENANCE -> 5
        }
        settingsObj.put("status", code)
        settingsObj.put("webview_frame_size", settings.webviewFrameSize)
        settingsObj.put("orientation", settings.orientation)
        val actionButtonPosition = when (settings.actionButtonPosition) {
            ActionButtonPosition.FLOATING -> "floating"
            ActionButtonPosition.FIXED -> "fixed"
        }
        settingsObj.put("action_button_position", actionButtonPosition)
        val actionButtonTheme = when (settings.actionButtonsTheme) {
            ActionButtonTheme.LIGHT -> "light"
            ActionButtonTheme.DARK -> "dark"
        }
        settingsObj.put("action_button_theme", actionButtonTheme)
        settingsObj.put("status_bar_background", settings.statusBarBackground)
        val colorsJSON = JSONObject()
        // Each color falls back on its own. If miniappConfig is null, or its colors or one color
        // is null, that color comes from settings. So a config that sets only primaryColor sends
        // the config's primary color and the settings' secondary and tertiary colors.
        colorsJSON.put("primary_color", miniappConfig?.colors?.primaryColor ?: settings.colors.primaryColor)
        colorsJSON.put("secondary_color", miniappConfig?.colors?.secondaryColor ?: settings.colors.secondaryColor)
        colorsJSON.put("tertiary_color", miniappConfig?.colors?.tertiaryColor ?: settings.colors.tertiaryColor)
        settingsObj.put("colors", colorsJSON)
        settingsObj.put("white_label", settings.whiteLabel)
        val miniappObj = JSONObject()
        miniappObj.put("name", settings.miniappInfo.name)
        miniappObj.put("description", settings.miniappInfo.description)
        miniappObj.put("logo", settings.miniappInfo.logo)
        miniappObj.put("dark_mode_logo", settings.miniappInfo.darkModeLogo)
        miniappObj.put("url", settings.miniappInfo.url)
        // requiredFields is sent as a JSON array, keeping its element order.
        miniappObj.put("required_fields", JSONArray(settings.miniappInfo.requiredFields))
        settingsObj.put("miniapp", miniappObj)
        val hostSettingsObj = JSONObject()
        hostSettingsObj.put("name", settings.hostappInfo.name)
        hostSettingsObj.put("logo", settings.hostappInfo.logo)
        hostSettingsObj.put("menu_style", settings.hostappInfo.menuStyle)
        settingsObj.put("hostapp", hostSettingsObj)
        obj.put("miniapp_settings", settingsObj)
        return jsFunc(eventName, obj.toString())
    }

    /**
     * Merges the miniapp id, the given token, the client id, sandbox flag and language from
     * boxo.config, and the view model's open duration into one init payload.
     */
    fun getInitialData(requestId: String, token: String, viewModel: BoxoViewModel): String {
        val miniapp: Miniapp = viewModel.miniapp
        val eventName = "AppBoxoWebAppGetInitData"
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("app_id", miniapp.appId)
        obj.put("token", token)
        obj.put("client_id", boxo.config.clientId)
        obj.put("sandbox_mode", boxo.config.isSandbox)
        obj.put("language", boxo.config.language)
        obj.put("open_miniapp_duration", viewModel.openMiniappDuration)
        val localData = miniapp.data
        if (localData != null) {
            // A fresh JSONObject is built from miniapp.data and appboxo_auth_token is removed from
            // it. That key therefore never reaches the page through the data field. When
            // miniapp.data is null, the data key is left out entirely.
            val json = JSONObject(localData)
            json.remove("appboxo_auth_token")
            obj.put("data", json)
        }

        return jsFunc(eventName, obj.toString())
    }

    fun getFuncForCustomEvent(customEvent: CustomEvent): String {
        return jsFunc("AppBoxoWebAppCustomEvent", customEvent.toJson())
    }

    /**
     * Sent without a request_id. The records list becomes a JSON array under "records".
     */
    fun getFuncToSetNfcRecords(records: List<String>): String {
        val obj = JSONObject()
        obj.put("records", JSONArray(records))
        return jsFunc("AppBoxoWebGetNfcRecords", obj.toString())
    }

    fun logout(requestId: String): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        return jsFunc("AppBoxoWebAppLogout", obj.toString())
    }

    /**
     * Unlike transactionTrack, no result field is written. Failure is shown only by error_type
     * "auth_error", and success by its absence. A non-null json is parsed as an object, so text
     * that is not a JSON object throws JSONException.
     */
    fun login(requestId: String, result: Boolean, json: String? = null): String {
        val eventName = "AppBoxoWebAppLogin"
        val obj = JSONObject()
        obj.put("request_id", requestId)
        if (json != null) {
            obj.put("payload", JSONObject(json))
        }
        if (!result) {
            obj.put("error_type", "auth_error")
        }

        return jsFunc(eventName, obj.toString())
    }

    fun getFuncForPaymentResult(data: PaymentData): String {
        return jsFunc("AppBoxoWebAppPay", data.toJson())
    }

    // Script that expires every cookie visible to the current page
    val removeCookies = """
        function deleteAllCookies() {
            const cookies = document.cookie.split(";");
            for (var i = 0; i < cookies.length; i++) {
                const cookie = cookies[i];
                const eqPos = cookie.indexOf("=");
                const name = eqPos > -1 ? cookie.substr(0, eqPos) : cookie;
                document.cookie = name + "=;expires=Thu, 01 Jan 1970 00:00:00 GMT";
            }
        };
        deleteAllCookies();
    """

    /**
     * Uses the same envelope as jsFunc, but detail has no data key. It is written out by hand, so
     * any change to jsFunc's envelope must be repeated here.
     */
    fun onRestore(): String {
        return """ 
                window.dispatchEvent(new window.CustomEvent('AppBoxoWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'AppBoxoWebAppOnRestore'
                    }
                }))
                """
    }

    /**
     * Sends result as given. A false result also adds error_type "client_error", so result true
     * yields only request_id and result.
     */
    fun transactionTrack(requestId: String, result: Boolean): String {
        val eventName = "AppBoxoWebAppTrack"
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", result)
        if (!result) {
            obj.put("error_type", "client_error")
        }
        return jsFunc(eventName, obj.toString())
    }

    /**
     * The key is camelCase "tabId", unlike the snake_case keys used elsewhere in this class.
     */
    fun getFunctionForTab(tabId: Int): String {
        val obj = JSONObject()
        obj.put("tabId", tabId)
        return jsFunc("AppBoxoWebAppTabBarItemClick", obj.toString())
    }

    fun getFuncQRCodeReaderResult(qrCodeData: String): String {
        val obj = JSONObject()
        obj.put("code_data", qrCodeData)
        return jsFunc("AppBoxoWebAppOpenQRCodeReaderResult", obj.toString())
    }

    /**
     * Always sends the same fixed error type and message. The caller's reason is not passed on.
     */
    fun getFuncQRCodeReaderFailed(): String {
        val obj = JSONObject()
        obj.put("error_type", "error")
        obj.put("error_data", "QR code read rejected")
        return jsFunc("AppBoxoWebAppOpenQRCodeReaderFailed", obj.toString())
    }

    fun actionSheetItemClick(id: Int): String {
        val obj = JSONObject()
        obj.put("id", id)
        return jsFunc("AppBoxoWebAppActionSheetItemClick", obj.toString())
    }

    /**
     * A null location gives {"available": false} with no lat or long keys. A real one gives
     * available true plus both coordinates as doubles.
     */
    fun sendGeolocation(requestId: String, location: Location?): String {
        val eventName = "AppBoxoWebAppGetGeodata"
        val obj = JSONObject()
        obj.put("request_id", requestId)
        if (location != null) {
            obj.put("available", true)
            obj.put("lat", location.latitude)
            obj.put("long", location.longitude)
        } else {
            obj.put("available", false)
        }

        return jsFunc(eventName, obj.toString())
    }

    fun alertButtonClick(requestId: String, id: Int): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("id", id)
        return jsFunc("AppBoxoWebAppShowAlert", obj.toString())
    }

    fun showImagesResult(result: Boolean): String {
        val obj = JSONObject()
        obj.put("result", result)
        return jsFunc("AppBoxoWebAppShowImages", obj.toString())
    }

    /**
     * Entries with null values are skipped, so the page sees those keys as absent rather than
     * null. For example, {"a": 1, "b": null} yields result {"a": 1}.
     */
    fun storageGetResult(requestId: String, keys: Map<String, Any?>): String {
        val eventName = "AppBoxoWebAppStorageGet"
        val obj = JSONObject()
        obj.put("request_id", requestId)
        val keysJSON = JSONObject()
        keys.forEach {
            if (it.value != null) {
                keysJSON.put(it.key, it.value)
            }
        }
        obj.put("result", keysJSON)

        return jsFunc(eventName, obj.toString())
    }

    fun storageGetKeysResult(requestId: String, keys: List<String>): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("keys", JSONArray(keys))
        return jsFunc("AppBoxoWebAppStorageGetKeys", obj.toString())
    }

    /**
     * The event type is AppBoxoWebAppStorageSet, and result is always true. Any failure has to be
     * reported some other way.
     */
    fun storageSuccessResult(requestId: String): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", true)
        return jsFunc("AppBoxoWebAppStorageSet", obj.toString())
    }

    fun setClipboardSuccess(requestId: String): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", true)
        return jsFunc("AppBoxoWebAppSetClipboard", obj.toString())
    }

    fun getClipboard(requestId: String, data: String): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("data", data)
        return jsFunc("AppBoxoWebAppGetClipboard", obj.toString())
    }

    /**
     * The payload starts as a copy of the systemInfo entries, and request_id is put last. It
     * therefore overwrites any request_id key that systemInfo already held.
     */
    fun getSystemInfo(requestId: String, systemInfo: Map<String, Any?>): String {
        val obj = JSONObject(systemInfo)
        obj.put("request_id", requestId)
        return jsFunc("AppBoxoWebAppGetSystemInfo", obj.toString())
    }

    fun openLocationResult(requestId: String, result: Boolean): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", result)
        return jsFunc("AppBoxoWebAppOpenLocation", obj.toString())
    }

    fun chooseLocation(requestId: String, lat: Double, lng: Double): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("latitude", lat)
        obj.put("longitude", lng)
        return jsFunc("AppBoxoWebAppChooseLocation", obj.toString())
    }

    /**
     * Here result is the supported flag, so false tells the page the sensor cannot start.
     * startGyroscope and startCompass follow the same pattern.
     */
    fun startAccelerometer(requestId: String, supported: Boolean): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", supported)
        return jsFunc("AppBoxoWebAppStartAccelerometer", obj.toString())
    }

    /**
     * Stopping always reports true. The same holds for stopGyroscope and stopCompass.
     */
    fun stopAccelerometer(requestId: String): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", true)
        return jsFunc("AppBoxoWebAppStopAccelerometer", obj.toString())
    }

    /**
     * Streaming sensor readings carry no request_id. Each call becomes one event with the three
     * axis values. onGyroscopeChange uses the same x/y/z shape.
     */
    fun onAccelerometerChange(x: Float, y: Float, z: Float): String {
        val obj = JSONObject()
        obj.put("x", x)
        obj.put("y", y)
        obj.put("z", z)
        return jsFunc("AppBoxoWebAppOnAccelerometerChange", obj.toString())
    }

    fun startGyroscope(requestId: String, supported: Boolean): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", supported)
        return jsFunc("AppBoxoWebAppStartGyroscope", obj.toString())
    }

    fun stopGyroscope(requestId: String): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", true)
        return jsFunc("AppBoxoWebAppStopGyroscope", obj.toString())
    }

    fun onGyroscopeChange(x: Float, y: Float, z: Float): String {
        val obj = JSONObject()
        obj.put("x", x)
        obj.put("y", y)
        obj.put("z", z)
        return jsFunc("AppBoxoWebAppOnGyroscopeChange", obj.toString())
    }

    fun startCompass(requestId: String, result: Boolean): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", result)
        return jsFunc("AppBoxoWebAppStartCompass", obj.toString())
    }

    fun stopCompass(requestId: String): String {
        val obj = JSONObject()
        obj.put("request_id", requestId)
        obj.put("result", true)
        return jsFunc("AppBoxoWebAppStopCompass", obj.toString())
    }

    /**
     * The azimuth integer is sent under the key "direction".
     */
    fun onCompassChange(azimuth: Int): String {
        val obj = JSONObject()
        obj.put("direction", azimuth)
        return jsFunc("AppBoxoWebAppOnCompassChange", obj.toString())
    }

    /**
     * An empty object is passed so data is still the valid expression {} inside the event detail.
     */
    fun startPullToRefresh(): String {
        return jsFunc("AppBoxoWebAppStartPullToRefresh", JSONObject().toString())
    }
}
