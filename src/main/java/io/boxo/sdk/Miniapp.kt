package io.boxo.sdk

import android.net.Uri
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import io.boxo.data.models.PageAnimation
import io.boxo.js.params.CustomEvent
import io.boxo.js.params.PaymentData
import io.boxo.ui.main.BoxoDialogFragment
import io.boxo.ui.main.BoxoFragment

/**
 * Boxo Miniapp SDK class
 *
 * Instance provides following features:
 * - [open] Open miniapp with custom [PageAnimation], via selected [FragmentActivity] or the top most one
 * - [hide] Hide or [close] miniapp
 * - set [data]
 * - receive lifecycle events via [LifecycleListener]
 * - receive miniapp custom events via [CustomEventListener]
 * - send custom events to miniapp via [sendEvent]
 * - receive URL changes via [UrlChangeListener]
 * - receive custom action menu item click events via [CustomActionMenuItemClickListener]
 * - receive authentication request events via [AuthListener]
 * - receive payment request events via [PaymentEventListener]
 * - send payment result to miniapp via [sendPaymentResult]
 * - set custom URL loading handler via [setCustomUrlLoadingHandler]
 */
class Miniapp internal constructor(
    val appId: String,
    var data: Map<String, Any?>? = null,
) {
    /**
     * Miniapp interface used to listener miniapp custom events
     */
    fun interface CustomEventListener {
        /**
         * Handle miniapp custom event
         * @param boxoFragment boxo fragment instance which issues the event
         * @param miniapp miniapp instance which issues the event
         * @param customEvent parameters of the custom miniapp event
         */
        fun handle(boxoFragment: BoxoFragment, miniapp: Miniapp, customEvent: CustomEvent)
    }

    /**
     * Miniapp interface used to listener lifecycle events of miniapps
     */
    interface LifecycleListener {
        /**
         * Handle miniapp launch event i.e. miniapp is first time opening
         * @param miniapp miniapp instance which issues the event
         */
        fun onLaunch(miniapp: Miniapp)
        /**
         * Handle miniapp resume event i.e. miniapp is visible again i.e. re-open the hidden miniapp
         * @param miniapp miniapp instance which issues the event
         */
        fun onResume(miniapp: Miniapp)
        /**
         * Handle miniapp pause event i.e. miniapp is hidden
         * @param miniapp miniapp instance which issues the event
         */
        fun onPause(miniapp: Miniapp)
        /**
         * Handle miniapp close event i.e. miniapp is closed
         * @param miniapp miniapp instance which issues the event
         */
        fun onClose(miniapp: Miniapp)
        /**
         * When miniapp meets any problem, error log will be reported by this callback
         * @param miniapp miniapp instance which issues the event
         * @param message error log
         */
        fun onError(miniapp: Miniapp, message: String)

        /**
         * When some user interaction, sdk will call this callback.
         * @param miniapp miniapp instance which issues the event
         */
        fun onUserInteraction(miniapp: Miniapp)
    }

    /**
     * Miniapp interface used to listener miniapp URL changes
     */
    fun interface UrlChangeListener {
        /**
         * Handle miniapp URL change event
         * @param boxoFragment boxo fragment instance which issues the event
         * @param miniapp miniapp instance which issues the event
         * @param uri the new URL of miniapp
         */
        fun handle(boxoFragment: BoxoFragment, miniapp: Miniapp, uri: Uri)
    }

    /**
     * Miniapp interface used to listener miniapp click for custom action menu item clicks
     */
    fun interface CustomActionMenuItemClickListener {
        /**
         * Handle miniapp custom action menu item clicks
         * @param boxoFragment boxo fragment instance which issues the event
         * @param miniapp miniapp instance which issues the event
         */
        fun onClick(boxoFragment: BoxoFragment, miniapp: Miniapp)
    }

    /**
     * Miniapp interface used to listener miniapp auth events
     */
    fun interface AuthListener {
        /**
         * Handle miniapp auth events
         * @param boxoFragment boxo fragment instance which issues the auth event
         * @param miniapp miniapp instance which issues the auth event
         * @param requiredFields fields required for authorization
         */
        fun onAuth(boxoFragment: BoxoFragment, miniapp: Miniapp, requiredFields: List<String>)
    }

    /**
     * Miniapp interface used to listener miniapp payment requests received from web page
     */
    fun interface PaymentEventListener {
        /**
         * Handle payment request received from miniapp web page
         * @param boxoFragment boxo fragment instance which issues the event
         * @param miniapp miniapp instance which issues the event
         * @param paymentData payment request data received from miniapp
         */
        fun handle(boxoFragment: BoxoFragment, miniapp: Miniapp, paymentData: PaymentData)
    }

    /**
     * Miniapp interface used to set custom URL loading handler.
     */
    fun interface CustomUrlLoadingHandler {
        /**
         * Give an application a chance to handle the url first.
         * @param view the WebView.
         * @param url URL string.
         * @return True if this instance wants to override this webview.
         * False if do not override this URL, continues with default procedure in the miniapp.
         */
        fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
    }

    /**
     * Each listener slot holds a single listener, so every setter replaces the previous one and
     * null clears it.
     */
    internal var customEventListener: CustomEventListener? = null
    internal var lifecycleListener: LifecycleListener? = null
    internal var urlChangeListener: UrlChangeListener? = null
    internal var customActionMenuItemClickListener: CustomActionMenuItemClickListener? = null
    internal var authListener: AuthListener? = null
    internal var paymentEventListener: PaymentEventListener? = null

    internal var customUrlLoadingHandler: CustomUrlLoadingHandler? = null

    /**
     * These hooks stay null until set from outside this class, and destroy() clears them again.
     * Until then, and after destroy(), sendEvent, sendPaymentResult, the auth setters and the
     * menu-item toggles are silently dropped.
     */
    internal var sendCustomEvent: ((CustomEvent) -> Unit)? = null
    internal var onHideCustomActionMenuItem: (() -> Unit)? = null
    internal var onShowCustomActionMenuItem: (() -> Unit)? = null
    internal var onGetAuthCode: ((String) -> Unit)? = null
    internal var onGetAuthTokens: ((Map<String, String>) -> Unit)? = null
    internal var sendPaymentResult: ((PaymentData) -> Unit)? = null
    internal var onDestroy: (() -> Unit)? = null
    internal var onNFCTagRead: ((List<String>) -> Unit)? = null
    /**
     * This per-miniapp config is read lazily, when open() runs or theme is read, so it can be set
     * after construction.
     */
    internal var config: MiniappConfig? = null

    /**
     * This reads Boxo.config on every access, so later global changes are visible here.
     */
    val boxoConfig: Config
        get() = Boxo.config

    /**
     * A theme in the per-miniapp config takes precedence over the global theme.
     */
    internal val theme: Config.Theme
        get() = config?.theme ?: boxoConfig.theme

    internal var isClosing = false

    /**
     * [MiniappConfig]
     */
    fun setConfig(config: MiniappConfig) = apply {
        // Returns this instance so that setters can be chained.
        this.config = config
    }

    /**
     * set [data] that Miniapp used
     */
    fun setData(data: Map<String, Any?>?) = apply {
        this.data = data
    }

    /**
     * Show miniapp in full screen.
     *
     * An internal full screen dialog fragment (with the configured page animation, [PageAnimation.BOTTOM_TO_TOP] by default) will be created to show the miniapp.
     * If the miniapp was hidden, its dialog fragment is shown again.
     * @param activity the [FragmentActivity] which is used display the miniapp. Default value is null. The top most [FragmentActivity]
     * will be used if the parameter is null
     */
    @JvmOverloads
    fun open(activity: FragmentActivity? = null) {
        // The tag is derived from appId alone, so one fragment manager holds at most one dialog
        // per miniapp. A second open() finds that dialog and re-shows it instead of stacking
        // another.
        val tag = Boxo.miniappDialogFragmentTag(appId)
        Boxo.runOnFragmentActivity(activity) { host ->
            val supportFragmentManager = host.supportFragmentManager
            val boxoDialogFragment = supportFragmentManager.findFragmentByTag(tag) as? BoxoDialogFragment
            if (boxoDialogFragment != null) {
                // Allowing state loss lets a hidden miniapp be re-shown even after the host has
                // saved its state. The cost is that this show may not survive a state restore.
                supportFragmentManager.beginTransaction().show(boxoDialogFragment).commitAllowingStateLoss()
                // The callback fires once the transaction is committed, not once the dialog is
                // visible. Fragment commits run asynchronously.
                lifecycleListener?.onResume(this@Miniapp)
            } else {
                // The page animation is read only when the dialog is first created. Re-showing an
                // existing dialog keeps its original animation, even if config has since changed.
                val pageAnimation = config?.pageAnimation ?: PageAnimation.BOTTOM_TO_TOP
                BoxoDialogFragment.newInstance(appId, pageAnimation)
                    .show(supportFragmentManager, tag)
                // onLaunch fires only on the path that creates a new dialog. Every later open() of
                // the same tag reports onResume instead.
                lifecycleListener?.onLaunch(this@Miniapp)
            }
        }
    }

    /**
     * Hide miniapp
     *
     * The internal full screen dialog fragment which is used to show the miniapp will be hidden.
     *
     * You can use [open] to show the miniapp again after hidden it.
     */
    fun hide() {
        // onPause is reported before the hide is requested, and it is reported unconditionally on
        // every call.
        lifecycleListener?.onPause(this)
        Boxo.hideMiniapp(appId)
    }

    /**
     * set [lifecycleListener]
     */
    fun setLifecycleListener(listener: LifecycleListener?) = apply {
        this.lifecycleListener = listener
    }

    /**
     * set [customEventListener]
     */
    fun setCustomEventListener(listener: CustomEventListener?) = apply {
        this.customEventListener = listener
    }

    /**
     * set [customEventListener]
     */
    fun setCustomEventListener(listener: (BoxoFragment, Miniapp, CustomEvent) -> Unit) = apply {
        // The lambda overloads wrap the function in the matching fun interface and share the same
        // single slot as the interface setter.
        this@Miniapp.customEventListener = CustomEventListener { boxoFragment, miniapp, customEvent ->
            listener(boxoFragment, miniapp, customEvent)
        }
    }

    /**
     * send miniapp custom event [CustomEvent]
     *
     * @param customEvent  [CustomEvent] to be sent to miniapp
     */
    fun sendEvent(customEvent: CustomEvent) {
        sendCustomEvent?.invoke(customEvent)
    }

    /**
     * set [urlChangeListener]
     */
    fun setUrlChangeListener(listener: UrlChangeListener?) = apply {
        this.urlChangeListener = listener
    }

    /**
     * set [urlChangeListener]
     */
    fun setUrlChangeListener(listener: (BoxoFragment, Miniapp, Uri) -> Unit) = apply {
        this@Miniapp.urlChangeListener = UrlChangeListener { boxoFragment, miniapp, uri ->
            listener(boxoFragment, miniapp, uri)
        }
    }

    /**
     * set [customActionMenuItemClickListener]
     */
    fun setCustomActionMenuItemClickListener(listener: CustomActionMenuItemClickListener?) = apply {
        this.customActionMenuItemClickListener = listener
    }

    /**
     * set [customActionMenuItemClickListener]
     */
    fun setCustomActionMenuItemClickListener(listener: (BoxoFragment, Miniapp) -> Unit) = apply {
        this@Miniapp.customActionMenuItemClickListener =
            CustomActionMenuItemClickListener { boxoFragment, miniapp ->
                listener(boxoFragment, miniapp)
            }
    }

    /**
     * set [authListener]
     */
    fun setAuthListener(listener: AuthListener?) = apply {
        this.authListener = listener
    }

    /**
     * set [authListener]
     */
    fun setAuthListener(listener: (BoxoFragment, Miniapp) -> Unit) = apply {
        // This overload discards requiredFields. Use the three-argument form when those fields are
        // needed.
        this@Miniapp.authListener = AuthListener { boxoFragment, miniapp, _ ->
            listener(boxoFragment, miniapp)
        }
    }
    /**
     * set [authListener]
     */
    fun setAuthListener(listener: (BoxoFragment, Miniapp, List<String>) -> Unit) = apply {
        this@Miniapp.authListener = AuthListener { boxoFragment, miniapp, requiredFields ->
            listener(boxoFragment, miniapp, requiredFields)
        }
    }

    /**
     * set [paymentEventListener]
     */
    fun setPaymentEventListener(listener: PaymentEventListener?) = apply {
        this.paymentEventListener = listener
    }

    /**
     * set [paymentEventListener]
     */
    fun setPaymentEventListener(listener: (BoxoFragment, Miniapp, PaymentData) -> Unit) = apply {
        this@Miniapp.paymentEventListener = PaymentEventListener { boxoFragment, miniapp, paymentData ->
            listener(boxoFragment, miniapp, paymentData)
        }
    }

    /**
     * set [customUrlLoadingHandler]
     */
    fun setCustomUrlLoadingHandler(handler: CustomUrlLoadingHandler) = apply {
        // The handler cannot be null here. It is cleared only by removeAllListeners() or
        // destroy().
        this.customUrlLoadingHandler = handler
    }

    /**
     * send payment result [PaymentData] to miniapp
     *
     * @param paymentData payment result [PaymentData] to be sent to miniapp
     */
    fun sendPaymentResult(paymentData: PaymentData) {
        sendPaymentResult?.invoke(paymentData)
    }

    /**
     * Show miniapp custom action menu item
     */
    fun showCustomActionMenuItem() {
        onShowCustomActionMenuItem?.invoke()
    }

    /**
     * Hide miniapp custom action menu item
     */
    fun hideCustomActionMenuItem() {
        onHideCustomActionMenuItem?.invoke()
    }

    /**
     * Invoke if a gotten auth code
     */
    fun setAuthCode(authCode: String) {
        onGetAuthCode?.invoke(authCode)
    }

    /**
     * Pass the gotten auth tokens to the miniapp
     */
    fun setAuthTokens(tokens: Map<String, String>) {
        onGetAuthTokens?.invoke(tokens)
    }

    /**
     * remove all listeners
     */
    fun removeAllListeners() {
        // Only host-supplied listeners are cleared here. The bridge hooks stay in place, so
        // sendEvent and the other outgoing calls keep working.
        customEventListener = null
        lifecycleListener = null
        urlChangeListener = null
        paymentEventListener = null
        customActionMenuItemClickListener = null
        authListener = null
        customUrlLoadingHandler = null
    }

    /**
     * Destroy miniapp
     *
     * The internal full screen dialog fragment which is used to show the miniapp will be closed.
     */
    fun close() {
        // close() only runs the hook installed on this instance. Before that hook is set, or after
        // destroy() clears it, the call does nothing.
        onDestroy?.invoke()
    }

    internal fun destroy() {
        // The flag is set first, before anything is cleared. This class never sets it back to
        // false, so an instance stays marked as closing.
        isClosing = true
        // Host listeners are dropped before the bridge hooks, so no host callback is reached
        // through this instance after this point.
        removeAllListeners()
        sendCustomEvent = null
        sendPaymentResult = null
        onHideCustomActionMenuItem = null
        onShowCustomActionMenuItem = null
        onGetAuthCode = null
        onGetAuthTokens = null
        onNFCTagRead = null
        // Clearing the hook makes any further close() call a no-op on this instance.
        onDestroy = null
        // Global teardown for this appId runs last, after every per-instance reference has been
        // cleared.
        Boxo.destroy(appId)
    }
}
