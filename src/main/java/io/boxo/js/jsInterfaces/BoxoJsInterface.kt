/*
 * Exposes one JavaScript-callable method per page request and forwards its raw string body,
 * unchanged, to the matching per-feature delegate. WebView calls these methods on its own
 * background thread rather than the main thread, so each delegate does its own parsing and then
 * posts to a Handler where shown, as AuthJsI and ClipboardJsI do. The class holds no state beyond
 * its twelve delegates and performs no validation.
 */
package io.boxo.js.jsInterfaces

import android.webkit.JavascriptInterface

/**
 * Delegates are injected and never replaced, so this class stays a flat routing table while each
 * feature area owns its own parsing and error logging.
 */
internal class BoxoJsInterface(
    private val uiJsI: UiJsI,
    private val miniappJsI: MiniappJsI,
    private val authJsI: AuthJsI,
    private val transactionJsI: TransactionJsI,
    private val customEventsJsI: CustomEventsJsI,
    private val clipboardJsI: ClipboardJsI,
    private val vibrationJsI: VibrationJsI,
    private val storageJsI: StorageJsI,
    private val locationJsI: LocationJsI,
    private val sensorJsI: SensorJsI,
    private val systemJsI: SystemJsI,
    private val paymentEventsJsI: PaymentEventsJsI
) {

    /**
     * Only methods annotated with JavascriptInterface are visible to page script, and each Kotlin
     * method name is the exact name the script calls, so renaming any of them breaks the page-side
     * contract.
     */
    @JavascriptInterface
    fun AppBoxoWebAppGetMiniappSettings(body: String) {
        miniappJsI.getMiniappSettings(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppGetInitData(body: String) {
        miniappJsI.getInitData(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppCloseMiniApp(body: String) {
        miniappJsI.closeMiniapp(body)
    }

    /**
     * Opening and closing both route to miniappJsI, which decides how each body is parsed.
     */
    @JavascriptInterface
    fun AppBoxoWebAppOpenMiniApp(body: String) {
        miniappJsI.openMiniapp(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppCustomEvent(body: String) {
        customEventsJsI.customEvent(body)
    }

    /**
     * Login and logout go to AuthJsI, which requires request_id, plus confirmModalText for login,
     * or else logs the body as invalid.
     */
    @JavascriptInterface
    fun AppBoxoWebAppLogin(body: String) {
        authJsI.login(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppLogout(body: String) {
        authJsI.logout(body)
    }

    /**
     * Payment bodies go to paymentEventsJsI, while the tracking call below goes to the separate
     * TransactionJsI.
     */
    @JavascriptInterface
    fun AppBoxoWebAppPay(body: String) {
        paymentEventsJsI.paymentEvent(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppTrack(body: String) {
        transactionJsI.transactionTrack(body)
    }

    /**
     * Every UI call from here through StopPullToRefresh shares the single uiJsI delegate.
     */
    @JavascriptInterface
    fun AppBoxoWebAppSetTabBar(body: String) {
        uiJsI.setTabBar(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetNavigationBar(body: String) {
        uiJsI.setNavigationBar(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetActionButton(body: String) {
        uiJsI.setActionButton(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppLoadingIndicator(body: String) {
        uiJsI.loadingIndicator(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppOpenQRCodeReader(body: String) {
        uiJsI.openQRCodeReader(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppShowActionSheet(body: String) {
        uiJsI.showActionSheet(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppShowAlert(body: String) {
        uiJsI.showAlert(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppShowImages(body: String) {
        uiJsI.showImages(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetBackgroundColor(body: String) {
        uiJsI.setBackgroundColor(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetStatusBarColor(body: String) {
        uiJsI.setStatusBarColor(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetPullToRefresh(body: String) {
        uiJsI.setPullToRefresh(body)
    }

    /**
     * The body is accepted so the script-side signature matches the other calls, but it is ignored
     * because stopping takes no parameters.
     */
    @JavascriptInterface
    fun AppBoxoWebAppStopPullToRefresh(body: String) {
        uiJsI.stopPullToRefresh()
    }

    /**
     * Storage bodies pass straight through; key arrays, count, offset and values are parsed by
     * storageJsI.
     */
    @JavascriptInterface
    fun AppBoxoWebAppStorageGet(body: String) {
        storageJsI.storageGet(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStorageGetKeys(body: String) {
        storageJsI.storageGetKeys(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStorageSet(body: String) {
        storageJsI.storageSet(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStorageRemove(body: String) {
        storageJsI.storageRemove(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStorageClear(body: String) {
        storageJsI.storageClear(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppVibrate(body: String) {
        vibrationJsI.appVibrate(body)
    }

    /**
     * Clipboard bodies go to ClipboardJsI, which requires request_id, plus data for a set.
     */
    @JavascriptInterface
    fun AppBoxoWebAppSetClipboard(body: String) {
        clipboardJsI.setClipboard(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppGetClipboard(body: String) {
        clipboardJsI.getClipboard(body)
    }

    /**
     * System info, download and share all route to systemJsI.
     */
    @JavascriptInterface
    fun AppBoxoWebAppGetSystemInfo(body: String) {
        systemJsI.getSystemInfo(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppDownloadFile(body: String) {
        systemJsI.downloadFile(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppShare(body: String) {
        systemJsI.share(body)
    }

    /**
     * All three location calls route to locationJsI; the script-facing name uses Geodata.
     */
    @JavascriptInterface
    fun AppBoxoWebAppGetGeodata(body: String) {
        locationJsI.getGeodata(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppOpenLocation(body: String) {
        locationJsI.openLocation(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppChooseLocation(body: String) {
        locationJsI.chooseLocation(body)
    }

    /**
     * Each sensor has a start and stop pair routed to sensorJsI, and the body is passed on for
     * stops as well as starts.
     */
    @JavascriptInterface
    fun AppBoxoWebAppStartAccelerometer(body: String) {
        sensorJsI.startAccelerometer(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStopAccelerometer(body: String) {
        sensorJsI.stopAccelerometer(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStartGyroscope(body: String) {
        sensorJsI.startGyroscope(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStopGyroscope(body: String) {
        sensorJsI.stopGyroscope(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStartCompass(body: String) {
        sensorJsI.startCompass(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStopCompass(body: String) {
        sensorJsI.stopCompass(body)
    }

}
