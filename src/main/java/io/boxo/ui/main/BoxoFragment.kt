/*
 * Hosts one miniapp inside a WebView and connects the page to native features. Creation starts an
 * observer on the view model's settings state; a SUCCESS state applies the miniapp's orientation,
 * builds the splash (a logo or a Lottie loader), configures the web view and wires the action
 * buttons, while error states show the error view with a retry that calls reload. Page calls enter
 * through the single object registered as "AppboxoJs", which hands each area to a lazily built
 * events helper, and answers go back as script through evaluateJavascript, which posts onto the
 * web view. State shared across the lifecycle includes the isWebViewReady flag, the saved host
 * orientation, and the web view state bundle stored in Boxo.miniappStates under the app id.
 * onCreate must create forResult before any helper that captures it is first touched.
 */
package io.boxo.ui.main

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.target

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.progressindicator.LinearProgressIndicator

import io.boxo.R
import io.boxo.ServiceLocator
import io.boxo.data.models.ActionButtonTheme
import io.boxo.data.models.Status
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import io.boxo.events.AuthEvents
import io.boxo.events.ClipboardEvents
import io.boxo.events.CustomEvents
import io.boxo.events.LocationEvents
import io.boxo.events.MiniappEvents
import io.boxo.events.PaymentEvents
import io.boxo.events.SensorEvents
import io.boxo.events.StorageEvents
import io.boxo.events.SystemEvents
import io.boxo.events.TransactionEvents
import io.boxo.events.UiEvents
import io.boxo.events.VibrationEvents
import io.boxo.js.JSFunctions
import io.boxo.js.jsInterfaces.AuthJsI
import io.boxo.js.jsInterfaces.BoxoJsInterface
import io.boxo.js.jsInterfaces.ClipboardJsI
import io.boxo.js.jsInterfaces.CustomEventsJsI
import io.boxo.js.jsInterfaces.LocationJsI
import io.boxo.js.jsInterfaces.MiniappJsI
import io.boxo.js.jsInterfaces.PaymentEventsJsI
import io.boxo.js.jsInterfaces.SensorJsI
import io.boxo.js.jsInterfaces.StorageJsI
import io.boxo.js.jsInterfaces.SystemJsI
import io.boxo.js.jsInterfaces.TransactionJsI
import io.boxo.js.jsInterfaces.UiJsI
import io.boxo.js.jsInterfaces.VibrationJsI
import io.boxo.js.params.ActionButton
import io.boxo.sdk.Boxo
import io.boxo.ui.dialog.ContextMenuDialog
import io.boxo.ui.main.states.SettingsState
import io.boxo.ui.view.ActionButtonsView
import io.boxo.ui.view.ErrorView
import io.boxo.ui.view.FloatingActionButtonsView
import io.boxo.ui.view.PullToRefreshLayout
import io.boxo.utils.ActivityResultHelper
import io.boxo.utils.Permissions
import io.boxo.utils.UiConst
import io.boxo.utils.getWebUrl
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.toPx
import io.boxo.utils.extensions.invisible
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.lightStatusBar
import io.boxo.utils.extensions.darkStatusBar
import io.boxo.utils.extensions.setDefaultTheme
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.show
import io.boxo.utils.extensions.wrapMiniappLocale

import kotlin.math.roundToInt
import kotlin.text.Charsets

/**
 * Implements NfcAdapter.ReaderCallback so onTagDiscovered receives tags while reader mode is on,
 * which is between onResume and onPause; the class is open so subclasses can override
 * recreateMiniapp and closeMiniappPage.
 */
open class BoxoFragment : Fragment(), NfcAdapter.ReaderCallback {

    /**
     * Scoped to this fragment and created through the factory that ViewModelFactoryInitializer
     * builds from this fragment.
     */
    internal val viewModel: BoxoViewModel by viewModels(factoryProducer = ViewModelFactoryInitializer(this))

    /**
     * False until the first hideSplash call after init, which resets it. It gates the onRestore
     * script in onResume and sessionEnd in onPause, and it makes hideSplash act only once per
     * init.
     */
    private var isWebViewReady = false

    /**
     * These three getters read ServiceLocator on every access instead of keeping their own copy.
     */
    private val storage: IBoxoStorage get() = ServiceLocator.storage
    private val permissionsStorage: IBoxoPermissions get() = ServiceLocator.permissions
    private val jsFunctions: JSFunctions get() = ServiceLocator.jsFunctions
    /**
     * Lazy because requireActivity throws until the fragment is attached.
     */
    private val permissions by lazy { Permissions(requireActivity()) }
    /**
     * Assigned in onCreate; locationEvents and uiEvents pass it to their constructors on first
     * access, so neither may be touched before onCreate runs.
     */
    private lateinit var forResult: ActivityResultHelper
    /**
     * Each events helper is built on first use, mostly when javascriptInterface is created in
     * initWebView, and then lives as long as the fragment instance.
     */
    private val miniappEvents: MiniappEvents by lazy {
        MiniappEvents(
            fragment = this,
            viewModel = viewModel,
            jsFunctions = jsFunctions,
            storage = storage,
            evaluateJavascript = ::evaluateJavascript,
            boxo = Boxo
        )
    }
    private val customEvents: CustomEvents by lazy {
        CustomEvents(this, viewModel)
    }
    private val paymentEvents: PaymentEvents by lazy {
        PaymentEvents(
            this,
            viewModel
        )
    }
    private val authEvents: AuthEvents by lazy {
        AuthEvents(
            fragment = this,
            viewModel = viewModel,
            jsFunctions = jsFunctions,
            storage = storage,
            permissionsStorage = permissionsStorage,
            evaluateJavascript = ::evaluateJavascript
        )
    }
    /**
     * The Lazy object is kept apart from the delegated property so onDestroyView can call
     * isInitialized and skip building a custom tab only to destroy it.
     */
    private val embedBrowserDelegate = lazy {
        BoxoChromeCustomTab(requireContext())
    }
    internal val embedBrowser: BoxoChromeCustomTab by embedBrowserDelegate
    private val locationEvents: LocationEvents by lazy {
        LocationEvents(
            fragment = this,
            viewModel = viewModel,
            permissionsStorage = permissionsStorage,
            permissions = permissions,
            jsFunctions = jsFunctions,
            forResult = forResult,
            evaluateJavascript = ::evaluateJavascript
        )
    }
    private val sensorEvents: SensorEvents by lazy {
        SensorEvents(
            fragment = this,
            jsFunctions = jsFunctions,
            evaluateJavascript = ::evaluateJavascript
        )
    }
    private val transactionEvents: TransactionEvents by lazy {
        TransactionEvents(viewModel, jsFunctions, ::evaluateJavascript)
    }
    private val storageEvents: StorageEvents by lazy {
        StorageEvents(
            fragment = this,
            jsFunctions = jsFunctions,
            viewModel = viewModel,
            evaluateJavascript = ::evaluateJavascript
        )
    }
    private val systemEvents: SystemEvents by lazy {
        SystemEvents(
            fragment = this,
            permissions = permissions,
            jsFunctions = jsFunctions,
            evaluateJavascript = ::evaluateJavascript
        )
    }
    private val uiEvents: UiEvents by lazy {
        UiEvents(
            fragment = this,
            viewModel = viewModel,
            jsFunctions = jsFunctions,
            permissionsStorage = permissionsStorage,
            forResult = forResult,
            evaluateJavascript = ::evaluateJavascript
        )
    }
    private val vibrationEvents: VibrationEvents by lazy {
        VibrationEvents(this)
    }
    private val clipboardEvents: ClipboardEvents by lazy {
        ClipboardEvents(
            fragment = this,
            jsFunctions = jsFunctions,
            evaluateJavascript = ::evaluateJavascript
        )
    }
    /**
     * Built on first access in initWebView. Every per-area interface shares one Handler on the
     * context's main looper and the app id read at that moment, so later changes to
     * viewModel.appId do not reach them.
     */
    private val javascriptInterface: BoxoJsInterface by lazy {
        val appId = viewModel.appId
        val handler = Handler(requireContext().mainLooper)
        val customEventsJsI = CustomEventsJsI(appId, handler, customEvents, Boxo)
        val authJsI = AuthJsI(appId, handler, authEvents, Boxo)
        val uiJsI = UiJsI(appId, handler, uiEvents)
        val miniappJsI = MiniappJsI(appId, handler, miniappEvents, Boxo)
        val storageJsI = StorageJsI(appId, handler, storageEvents)
        val locationJsI = LocationJsI(appId, handler, locationEvents)
        val sensorJsI = SensorJsI(appId, handler, sensorEvents)
        val systemJsI = SystemJsI(appId, handler, systemEvents)
        val paymentEventsJsI = PaymentEventsJsI(appId, handler, paymentEvents, Boxo)
        val transactionJsI = TransactionJsI(appId, handler, transactionEvents)
        val vibrationJsI = VibrationJsI(appId, handler, vibrationEvents)
        val clipboardJsI = ClipboardJsI(appId, handler, clipboardEvents)
        BoxoJsInterface(
            uiJsI = uiJsI,
            miniappJsI = miniappJsI,
            authJsI = authJsI,
            transactionJsI = transactionJsI,
            customEventsJsI = customEventsJsI,
            clipboardJsI = clipboardJsI,
            vibrationJsI = vibrationJsI,
            storageJsI = storageJsI,
            locationJsI = locationJsI,
            sensorJsI = sensorJsI,
            systemJsI = systemJsI,
            paymentEventsJsI = paymentEventsJsI,
        )
    }

    private val root by bindView<View>(R.id.root)
    internal val webView by bindView<WebView>(R.id.webview)
    private val pullToRefreshLayout by bindView<PullToRefreshLayout>(R.id.pull_layout)
    private val logoContainer by bindView<ConstraintLayout>(R.id.logo_container)
    internal val appLogo by bindView<ImageView>(R.id.app_logo)
    private val boxoLogo by bindView<ImageView>(R.id.imagePowered)
    private val statusBar by bindView<View>(R.id.status_bar)
    private val navStatusBar by bindView<View>(R.id.nav_status_bar)
    private val errorView by bindView<ErrorView>(R.id.error_view)
    private val progressBar by bindView<LinearProgressIndicator>(R.id.progressbar)
    private val miniappProgressLottie by bindView<LottieAnimationView>(R.id.miniapp_progress_lottie)
    internal val actionButtons by bindView<ActionButtonsView>(R.id.action_buttons)
    internal val floatingActionButtons by bindView<FloatingActionButtonsView>(R.id.floating_action_buttons)

    /**
     * Null on devices without NFC; every use goes through ?. so enabling and disabling reader mode
     * become no-ops.
     */
    private var nfcAdapter: NfcAdapter? = null

    /** Host activity orientation, saved before the miniapp's orientation is applied. */
    private var savedHostRequestedOrientation: Int? = null

    /** Minimal load progress: 50 when the miniapp splash is enabled, otherwise 0. */
    internal val minLoadProgress: Int by lazy {
        if (viewModel.miniapp.config?.isSplashEnabled == true) 50 else 0
    }

    /**
     * Clones the inflater with the context returned by wrapMiniappLocale, so the views this
     * fragment inflates use that context and not the host's.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val base = super.onGetLayoutInflater(savedInstanceState)
        val ctx = base.context.wrapMiniappLocale()
        return base.cloneInContext(ctx)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setDefaultTheme()
        super.onCreate(savedInstanceState)
        // containsKey is checked first because getInt returns 0 for a missing key, and 0 is a real
        // orientation value (landscape), so a missing entry would otherwise look like a saved
        // landscape orientation.
        savedHostRequestedOrientation = savedInstanceState
            ?.takeIf { it.containsKey(ARG_HOST_REQUESTED_ORIENTATION) }
            ?.getInt(ARG_HOST_REQUESTED_ORIENTATION)
        forResult = ActivityResultHelper(this)
        // Registered on the activity's fragment manager with this fragment as lifecycle owner.
        // When the result carries revoke=true, stored miniapp data and web storage, cookies and
        // cache are cleared before reload and recreation, so the fresh load does not see the old
        // data.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "boxo_sdk_request_settings",
            this
        ) { _, bundle ->
            if (bundle.getBoolean("revoke", false)) {
                storage.clearMiniappData(viewModel.appId)
                clearCache()
                reload()
                recreateMiniapp()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.boxo_fragment_miniapp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // From API 30 the bottom padding is the keyboard inset minus the navigation bar inset, so
        // content ends at the keyboard top; for example an IME inset of 900 px and a navigation
        // inset of 48 px give 852 px of padding. Older versions rely on SOFT_INPUT_ADJUST_RESIZE
        // on the host window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                val imeBottom =
                    insets.getInsets(WindowInsetsCompat.Type.ime()).bottom -
                            insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                v.setPadding(0, 0, 0, imeBottom)
                ViewCompat.onApplyWindowInsets(v, insets)
            }
        } else {
            hostWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        init()
        initNFC()

        // Registers the back callback on the first onStart of this view's lifecycle and then
        // removes the observer, so it is added once per view. Inside a parent dialog fragment
        // whose dialog is a ComponentDialog, that dialog's dispatcher is used, because back
        // presses in a dialog go there and not to the activity. The callback is tied to
        // viewLifecycleOwner, so it is removed with the view.
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                val nestedDialog = parentFragment as? androidx.fragment.app.DialogFragment
                val dialog = nestedDialog?.dialog
                val dispatcher = when {
                    nestedDialog == null || dialog == null -> requireActivity().onBackPressedDispatcher
                    dialog is ComponentDialog -> dialog.onBackPressedDispatcher
                    else -> requireActivity().onBackPressedDispatcher
                }
                dispatcher.addCallback(
                    viewLifecycleOwner,
                    onBackPressedCallback
                )
                owner.lifecycle.removeObserver(this)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The loader is resumed only when it is on screen.
        if (splashUsesLottieProgress() && miniappProgressLottie.visibility == View.VISIBLE) {
            runCatching { miniappProgressLottie.resumeAnimation() }
        }
        // onRestore is sent only once the page has finished its splash stage; before that there is
        // no page to notify.
        if (isWebViewReady) {
            evaluateJavascript(jsFunctions.onRestore())
        }
        viewModel.onResume()
        webView.onResume()
        enableNfcReader()
    }

    override fun onPause() {
        // Paused before super.onPause, mirroring onResume.
        if (splashUsesLottieProgress()) {
            runCatching { miniappProgressLottie.pauseAnimation() }
        }
        super.onPause()
        if (isWebViewReady) {
            viewModel.sessionEnd()
        }
        viewModel.onPause()
        // The web view state is saved under the app id so initWebView can restore it on the next
        // launch. During a reload, or after settings changes, the entry is set to null so the next
        // initWebView loads the start URL fresh.
        if (!viewModel.isReloading && !viewModel.hasSettingsChanges) {
            // A new empty Bundle is stored first and then filled in place by saveState.
            Boxo.miniappStates[viewModel.appId] = Bundle()
            webView.saveState(Boxo.miniappStates[viewModel.appId]!!)
        } else {
            Boxo.miniappStates[viewModel.appId] = null
        }
        webView.onPause()
        disableNfcReader()
    }

    /**
     * Order matters: the no-cache localStorage keys are removed while the page still exists, the
     * cache is cleared only when settings changed, sensors are stopped, and the host orientation
     * is restored before the page is dismissed.
     */
    fun closeMiniapp() {
        clearLocalStorageKeysIfNeeded()
        if (viewModel.hasSettingsChanges) {
            clearCache()
        }
        sensorEvents.close()
        restoreHostRequestedOrientation()
        closeMiniappPage()
    }

    /** Miniapp back navigation; [BoxoFragment] owns the dispatcher callback. */
    internal fun onBackPress() {
        // A second web view nested in the main one takes the back press first; then the main web
        // view's history; only when both are exhausted is the miniapp closed.
        if (!backFromSecondWebView()) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                closeMiniapp()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // this.permissions is needed because the parameter of the same name hides the property.
        this.permissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * The host orientation is restored here too in case closeMiniapp never ran;
     * restoreHostRequestedOrientation clears the saved value, so a second call does nothing.
     */
    override fun onDestroyView() {
        restoreHostRequestedOrientation()
        runCatching { miniappProgressLottie.cancelAnimation() }
        webView.destroy()
        if (embedBrowserDelegate.isInitialized()) {
            embedBrowser.destroy()
        }
        super.onDestroyView()
    }

    /**
     * Reads only the NDEF message cached when the tag was found, without connecting to the tag.
     * Tags without NDEF, or with no cached message, are ignored. The decoded strings are posted to
     * the main looper before calling onNFCTagRead, which init points at the page script.
     */
    override fun onTagDiscovered(tag: Tag) {
        if (tag.techList.contains(Ndef::class.java.canonicalName)) {
            val ndef = Ndef.get(tag)
            val ndefMessage: NdefMessage? = ndef?.cachedNdefMessage

            ndefMessage?.let {
                val ndefRecords = it.records

                val ndefStringRecords = ndefRecords.map { ndefRecord -> readNdefRecord(ndefRecord) }

                Handler(Looper.getMainLooper()).post {
                    viewModel.miniapp.onNFCTagRead?.invoke(ndefStringRecords)
                }
            }
        }
    }

    /**
     * The saved host orientation survives recreation through ARG_HOST_REQUESTED_ORIENTATION.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        savedHostRequestedOrientation?.let {
            outState.putInt(ARG_HOST_REQUESTED_ORIENTATION, it)
        }
        // Open child dialogs with these tags are dismissed, allowing state loss, before the state
        // is written, so none of them is restored with the fragment; "context_menu" is the tag
        // used by showMoreMenu.
        listOf(
            "dialog_auth_request",
            "dialog_error",
            "dialog_permission",
            "dialog_file",
            "context_menu",
        ).forEach { tag -> childFragmentManager.closeFragment(tag) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Acts only when the parent fragment is a BoxoDialogFragment; in any other host it does
     * nothing unless a subclass overrides it.
     */
    open fun recreateMiniapp() {
        val fragment = parentFragment as? BoxoDialogFragment
        if (fragment != null)
            fragment.recreateMiniappContent()
    }

    /** Dismisses the parent [BoxoDialogFragment], if any. */
    open fun closeMiniappPage() {
        val fragment = parentFragment as? BoxoDialogFragment
        if (fragment != null)
            fragment.dismissAllowingStateLoss()
    }

    /**
     * Runs once per view from onViewCreated. It wires the settings, login and exit observers and
     * points the miniapp object's callbacks at this fragment, replacing any set by an earlier
     * view.
     */
    private fun init() {
        initStart()
        splashScreenBackground()
        enableBranding(viewModel.boxoBrandingVisible)
        //handle settings
        viewModel.settingsState.observe(viewLifecycleOwner) { result ->
            when (result.state) {
                // While settings load, the logo area is shown and any earlier error is hidden.
                SettingsState.State.LOADING_MINIAPP_SETTINGS -> {
                    logoContainer.show()
                    errorView.invisible()
                }

                SettingsState.State.INTERNET_ERROR -> {
                    errorView.noInternetError(::reload)
                }

                SettingsState.State.DEFAULT_ERROR -> {
                    errorView.defaultError(::reload)
                }

                // A non-blank message from the settings result replaces the generic not-available
                // text.
                SettingsState.State.NOT_AVAILABLE_ERROR -> {
                    if (result.message.isNullOrBlank()) {
                        errorView.miniappNotAvailableError(
                            ::reload
                        )
                    } else {
                        errorView.textError(
                            result.message,
                            ::reload
                        )
                    }
                }

                SettingsState.State.SUCCESS -> {
                    requireActivity().apply {
                        // The host orientation is saved only the first time, so a later SUCCESS,
                        // for example after reload, cannot overwrite it with the miniapp's own
                        // orientation.
                        if (savedHostRequestedOrientation == null) {
                            savedHostRequestedOrientation = requestedOrientation
                        }
                        requestedOrientation = viewModel.screenOrientation
                    }
                    // Splash, progress bar and branding are set up again here because they depend
                    // on the miniapp settings that have just become available.
                    initMiniappLogoForSplash()
                    initMiniappProgressBar()
                    enableBranding(viewModel.boxoBrandingVisible)
                    initWebView()
                    initActionButtons()
                    loaded()
                }
            }
        }

        errorView.setOnClose { closeMiniapp() }

        //handle login state
        viewModel.loginState.observe(viewLifecycleOwner) {
            authEvents.handleLoginState(it)
        }

        //handle close miniapp exit
        viewModel.exit.observe(viewLifecycleOwner) {
            closeMiniapp()
        }
        //handle custom event
        viewModel.miniapp.apply {
            // Custom events, payment results, NFC records and auth tokens from native code all
            // reach the page as script through this fragment.
            sendCustomEvent = {
                evaluateJavascript(jsFunctions.getFuncForCustomEvent(it))
            }
        }

        //handle payment result
        viewModel.miniapp.apply {
            sendPaymentResult = {
                evaluateJavascript(jsFunctions.getFuncForPaymentResult(it))
            }
        }

        viewModel.miniapp.apply {
            onNFCTagRead = {
                evaluateJavascript(jsFunctions.getFuncToSetNfcRecords(it))
            }
        }

        viewModel.miniapp.onGetAuthTokens = {
            authEvents.sendAuthTokens(data = it)
        }

        // Lets the miniapp object close this screen through the same path as the close button.
        viewModel.miniapp.onDestroy = ::closeMiniapp

        // A new view starts with the splash visible, so the readiness flag is reset.
        isWebViewReady = false

        // Settings may already be loaded, so the splash is also set up once the view is laid out.
        requireView().post {
            if (!isAdded) return@post
            initMiniappLogoForSplash()
            initMiniappProgressBar()
        }
    }

    /**
     * The insets listener stores the status and navigation bar heights in UiConst, places the
     * branding logo 32 dp above the navigation bar and sizes the two bar spacer views; it returns
     * the insets unchanged so other listeners still see them. Status bar icons follow the current
     * dark mode.
     */
    private fun initStart() {
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            UiConst.apply {
                statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                navigationBarHeight =
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                boxoLogo.setMarginBottom(navigationBarHeight + 32.toPx)
                statusBar.layoutParams.height = statusBarHeight
                navStatusBar.layoutParams.height = navigationBarHeight
            }
            insets
        }
        uiEvents.onCreate()
        val isDark = requireContext().isDarkMode()
        val dialogWindow = hostWindow()
        if (isDark) {
            dialogWindow?.darkStatusBar()
        } else {
            dialogWindow?.lightStatusBar()
        }
    }

    private fun initMiniappProgressBar() {
        // Returns early until settings are ready; it is called both from SUCCESS and from the post
        // in init, so it can run twice.
        if (!viewModel.isMiniappSettingsReady()) return

        // A non-blank Lottie URL for the current theme replaces the linear progress bar.
        val lottieUrl = if (requireContext().isDarkMode()) {
            viewModel.lottieProgress?.dark
        } else {
            viewModel.lottieProgress?.light
        }

        if (!lottieUrl.isNullOrBlank()) {
            progressBar.isVisible = false
            miniappProgressLottie.isVisible = true
            applyMiniappSplashLottieLayoutFromConfig()
            // The composition loads asynchronously, so both listeners check isAdded before
            // touching views. Success loops the animation forever; failure logs, hides the Lottie
            // view and falls back to the themed progress bar.
            LottieCompositionFactory.fromUrl(requireContext(), lottieUrl)
                .addListener { composition ->
                    if (!isAdded) return@addListener
                    miniappProgressLottie.setComposition(composition)
                    miniappProgressLottie.repeatCount = LottieDrawable.INFINITE
                    miniappProgressLottie.playAnimation()
                }.addFailureListener { error ->
                    if (!isAdded) return@addFailureListener
                    Boxo.logger.error(viewModel.appId, error)
                    miniappProgressLottie.cancelAnimation()
                    miniappProgressLottie.isVisible = false
                    progressBar.isVisible = true
                    applyMiniappProgressBarColors()
                }
            return
        }

        miniappProgressLottie.isVisible = false
        progressBar.isVisible = true
        applyMiniappProgressBarColors()
    }

    /**
     * Sizes [miniappProgressLottie] and its container from the configured lottie width/height (dp → px).
     */
    private fun applyMiniappSplashLottieLayoutFromConfig() {
        val lottieProgress = viewModel.lottieProgress ?: return
        val wDp = lottieProgress.width
        val hDp = lottieProgress.height
        // Layout stays as inflated when either size is missing or not positive.
        if (wDp == null || hDp == null || wDp <= 0 || hDp <= 0) return

        val wPx = wDp.toPx
        val hPx = hDp.toPx
        val wrapper = miniappProgressLottie.parent as? ViewGroup ?: return
        // Changed only when the parent is the expected container, so a different layout cannot
        // receive ConstraintLayout params.
        if (wrapper.id != R.id.miniapp_progress_container) return

        wrapper.updateLayoutParams<ConstraintLayout.LayoutParams> {
            width = wPx
            // The container takes the configured width and wraps its height around the Lottie
            // view.
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        miniappProgressLottie.updateLayoutParams<FrameLayout.LayoutParams> {
            width = wPx
            height = hPx
        }
    }

    private fun applyMiniappProgressBarColors() {
        // Without configured colors the progress bar keeps the colors from the layout.
        val colors = Boxo.config.progressBarColors ?: return
        if (requireContext().isDarkMode()) {
            progressBar.setTrackColor(colors.darkTrack)
            progressBar.setIndicatorColor(colors.darkIndicator)
        } else {
            progressBar.setTrackColor(colors.lightTrack)
            progressBar.setIndicatorColor(colors.lightIndicator)
        }
    }

    private fun loaded() {
        uiEvents.initAppbar(webView)
    }

    private fun onWebViewReady() {
        // In fullscreen the content starts at the top edge; otherwise it starts below the status
        // bar height recorded by the insets listener, which is 0 if insets have not been delivered
        // yet.
        pullToRefreshLayout.setMarginTop(if (viewModel.isFullscreen()) 0 else UiConst.statusBarHeight)
        uiEvents.ready()
    }

    /**
     * Called when the page signals it is ready; the flag makes repeated calls no-ops until init
     * runs again.
     */
    internal fun hideSplash() {
        if (!isWebViewReady) {
            isWebViewReady = true
            pullToRefreshLayout.show()
            logoContainer.invisible()
            boxoLogo.invisible()
            onWebViewReady()
        }
    }

    /** Whether the splash shows a Lottie loader for the current theme instead of the app logo. */
    private fun splashUsesLottieProgress(): Boolean {
        val url = if (requireContext().isDarkMode()) {
            viewModel.lottieProgress?.dark
        } else {
            viewModel.lottieProgress?.light
        }
        return !url.isNullOrBlank()
    }

    private fun initMiniappLogoForSplash() {
        // When a Lottie loader is used the app logo stays hidden.
        if (splashUsesLottieProgress()) {
            appLogo.isVisible = false
            return
        }
        val logoSrc = if (requireContext().isDarkMode()) {
            viewModel.miniappLogoDarkMode
        } else {
            viewModel.miniappLogo
        }
        initAppLogo(logoSrc)
    }

    private fun initAppLogo(logoSrc: String) {
        // A blank source leaves the logo untouched; otherwise the logo is shown only after the
        // image loads.
        if (logoSrc.isBlank()) return
        val request = ImageRequest.Builder(requireContext())
            .data(logoSrc)
            .crossfade(false)
            .listener(onSuccess = { _, _ -> appLogo.show() })
            .target(appLogo)
            .build()
        SingletonImageLoader.get(requireContext()).enqueue(request)
    }

    private fun enableBranding(enable: Boolean) {
        // Hiding always happens. Showing happens only when the logo is not already visible, and
        // the error view follows the same decision. For example enable=true with the logo visible
        // changes nothing, while enable=false hides the logo and the error view's logo.
        if (!enable || boxoLogo.visibility != View.VISIBLE) {
            if (enable) {
                boxoLogo.show()
            } else {
                boxoLogo.visibility = View.INVISIBLE
            }
            errorView.setBoxoLogoVisible(enable)
        }
    }

    /** Host dialog window (parent dialog fragment) or [Activity] window. */
    private fun hostWindow(): Window? {
        val dialog = (parentFragment as? androidx.fragment.app.DialogFragment)?.dialog
        return dialog?.window
            ?: activity?.window
    }

    private fun splashScreenBackground() {
        // Any failure, for example a detached view, leaves the default background and tint in
        // place.
        runCatching {
            // Contrast of this color, drawn with the given alpha over the background
            fun Int.contrastWithAlpha(background: Int, alpha: Float): Double =
                ColorUtils.calculateContrast(
                    ColorUtils.compositeColors(
                        ColorUtils.setAlphaComponent(this, (alpha * 255).roundToInt()),
                        background
                    ),
                    background
                )

            val isDarkMode = requireContext().isDarkMode()
            val pair = Boxo.config.splashBackgroundColors
            // The configured splash color for the current theme wins; otherwise the
            // boxo_window_background resource is used, and it is applied to both the host window
            // and this view.
            val backgroundColor =
                if (isDarkMode) pair?.dark else pair?.light
            val color = backgroundColor ?: ContextCompat.getColor(
                requireContext(),
                R.color.boxo_window_background
            )
            hostWindow()?.decorView?.setBackgroundColor(color)
            requireView().setBackgroundColor(color)
            val alpha = 0.5f
            val white = Color.WHITE.contrastWithAlpha(color, alpha)
            val black = Color.BLACK.contrastWithAlpha(color, alpha)
            // The tint is black only when 50% black clearly out-contrasts 50% white over the
            // background. On white, 50% black gives about #7F7F7F with a contrast near 4.0, while
            // 50% white gives 1.0, so 4.0 - 1.0 > 0.3 and 4.0 > 1.5 pick black; on black the
            // numbers reverse and white is chosen. The chosen color is applied at 50% alpha.
            val tintColor =
                if (black - white > 0.3 && black > white * 1.5) Color.BLACK else Color.WHITE
            val colorWithAlpha = ColorUtils.setAlphaComponent(tintColor, (alpha * 255).roundToInt())
            val colorStateList = ColorStateList.valueOf(colorWithAlpha)
            boxoLogo.imageTintList = colorStateList
        }
    }

    /**
     * Builds one script from the configured keys and runs it in the page; for keys a and b it is
     * (() => {localStorage.removeItem('a');localStorage.removeItem('b');})();. It runs on every
     * page start and on close, and failures are ignored.
     */
    private fun clearLocalStorageKeysIfNeeded() {
        runCatching {
            val noCacheKeys = viewModel.miniapp.config?.noCacheKeys
            if (noCacheKeys != null) {
                val script = buildString {
                    append("(() => {")
                    noCacheKeys.forEach { key ->
                        append("localStorage.removeItem('$key');")
                    }
                    append("})();")
                }
                evaluateJavascript(script)
            }
        }
    }

    /**
     * Called on each SUCCESS state. The web view client and chrome client route navigation and
     * popups, and the page reaches native code only through the "AppboxoJs" object.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        webView.webChromeClient = webChromeClient
        webView.webViewClient = webViewClient
        webView.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            databaseEnabled = true
            domStorageEnabled = true
            setSupportZoom(true)
            allowContentAccess = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            // Removing "; wv" makes the user agent look like a regular browser and not an embedded
            // web view.
            userAgentString = userAgentString.replace("; wv", "")
        }

        // Remote debugging of page content follows the SDK debug setting.
        WebView.setWebContentsDebuggingEnabled(
            Boxo.config.isDebug
        )
        //noinspection ClickableViewAccessibility
        webView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                viewModel.onUserInteraction()
            }
            false
        }
        webView.addJavascriptInterface(javascriptInterface, "AppboxoJs")

        // The file name is the last segment of the URL path, with an extension from the MIME type
        // added when it has no dot, so a path ending in /report with application/pdf becomes
        // report.pdf. A null path throws inside the inner runCatching and falls back to
        // miniapp_file_ plus the current millis. Any failure while building or enqueueing shows a
        // toast.
        webView.setDownloadListener { url, userAgent, _, mimeType, _ ->
            runCatching {
                val uri = Uri.parse(url)
                val fileName = runCatching {
                    val split = uri.path!!.split("/")
                    split[split.lastIndex].let { name ->
                        if (!name.contains(".")) {
                            "$name.${MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)}"
                        } else name
                    }
                }.getOrDefault(
                    "miniapp_file_${System.currentTimeMillis()}.${
                        MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(mimeType)
                    }"
                )
                val request = DownloadManager.Request(uri).apply {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    addRequestHeader("User-Agent", userAgent)
                }
                val manager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE)
                        as DownloadManager
                manager.enqueue(request)
            }.onFailure {
                Toast.makeText(requireContext(), R.string.boxo_error_default, Toast.LENGTH_SHORT).show()
            }
        }

        // A miniapp under maintenance always shows its maintenance page; otherwise a non-empty
        // saved state is restored, and only without one is the start URL loaded.
        if (viewModel.miniappSettings.status != Status.MAINTENANCE) {
            val bundle = Boxo.miniappStates[viewModel.appId]
            if (bundle != null && !bundle.isEmpty) {
                webView.restoreState(bundle)
            } else {
                webView.loadUrl(viewModel.firstLaunchUrl())
            }
        } else {
            webView.loadUrl(viewModel.miniappSettings.miniappInfo.maintenancePageUrl)
        }
    }

    /**
     * The menu shows in the child fragment manager with the "context_menu" tag, which
     * onSaveInstanceState dismisses; each action object receives this fragment to act on.
     */
    private fun showMoreMenu() {
        val settings = viewModel.miniappSettings.hostappInfo.menuStyle
        val dialog = ContextMenuDialog(
            settings,
            Boxo.config.permissionsPage,
            Boxo.config.showClearCache,
            Boxo.config.showAboutPage
        )
        dialog.setOnAboutClick(ShowMoreMenuAboutAction(dialog, this))
        dialog.setOnReloadClick(ShowMoreMenuReloadAction(this))
        dialog.setOnClearCacheClick(ShowMoreMenuClearCacheAction(this))
        dialog.setOnSettingsClick(ShowMoreMenuSettingsAction(dialog, this))
        dialog.show(childFragmentManager, "context_menu")
    }

    /**
     * Lazy so the permissions helper and file chooser are built only once the web view is
     * configured; backFromSecondWebView also goes through it.
     */
    private val webChromeClient by lazy {
        BoxoChromeClient(this, permissions, FileChooserHandler(this))
    }

    private val webViewClient = object : WebViewClient() {
        // The last URL passed on to the listener, so the same URL is not reported twice in a row.
        private var lastUrl: String = ""
        // Returns true when the web view must not load the URL itself. A custom handler, when set,
        // decides alone; null view or URL then means no override.
        private fun load(url: String?, view: WebView?): Boolean {
            if (viewModel.miniapp.customUrlLoadingHandler != null) {
                return viewModel.miniapp.customUrlLoadingHandler!!.shouldOverrideUrlLoading(
                    view ?: return false,
                    url ?: return false
                )
            }
            // about:blank is left for the web view to load.
            if (url == "about:blank") {
                return false
            }
            return when {
                // Network URLs are always handled here: with whitelisting off, or when the URL
                // starts with a whitelisted prefix, it is loaded again with the extra params
                // added; other URLs open in embedBrowser, outside the web view.
                url != null && URLUtil.isNetworkUrl(url) -> {
                    if (viewModel.miniappSettings.disableUrlWhitelisting) {
                        view?.loadUrl(viewModel.urlWithExtraParams(url))
                    } else {
                        val whiteListedUrls = viewModel.miniappSettings.whiteListedUrls
                        if (whiteListedUrls.any { url.startsWith(it) }) {
                            //load page to webview
                            view?.loadUrl(viewModel.urlWithExtraParams(url))
                        } else {
                            // open url external browser
                            embedBrowser.openExternalPage(url)
                        }
                    }
                    true
                }

                else -> runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, url?.let(Uri::parse)))
                    true
                }.getOrDefault(true)
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest
        ): Boolean {
            return load(request.getWebUrl(), view)
        }

        @Suppress("DEPRECATION")
        @Deprecated("Deprecated")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return load(url, view)
        }

        // Fires for both real navigations and history changes made by page script; the listener is
        // told only when the URL differs from the last one.
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            url?.let {
                if (lastUrl != url) {
                    viewModel.miniapp.urlChangeListener
                        ?.handle(this@BoxoFragment, viewModel.miniapp, it.toUri())
                }
                lastUrl = url
            }
        }

        override fun onPageStarted(
            view: WebView?, url: String?, favicon: Bitmap?
        ) {
            clearLocalStorageKeysIfNeeded()
            // On the first launch of this app id, page storage and cookies are wiped once, then
            // the launch is recorded so later pages keep their data.
            if (storage.isFirstLaunch(viewModel.appId)) {
                evaluateJavascript("window.localStorage.clear(); ${jsFunctions.removeCookies}")
                storage.miniappLaunched(viewModel.appId)
            }
            errorView.invisible()
            super.onPageStarted(view, url, favicon)
        }

        // inject the miniapp script
        override fun onPageFinished(view: WebView?, url: String?) {
            // Runs after every page load, including restored and maintenance pages.
            evaluateJavascript(viewModel.miniappSettings.script)
        }

        // handle URL error
        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // Only failures of the main document show the error view; failed sub-resources such as
            // images are ignored.
            if (request.isForMainFrame && error != null) {
                onError()
            }
        }

        @Suppress("DEPRECATION")
        @Deprecated(" >= API level 23")
        override fun onReceivedError(
            view: WebView?, errorCode: Int, description: String?, failingUrl: String?
        ) {
            onError()
        }

        // The retry reloads the web view itself and does not refetch miniapp settings, unlike the
        // reload used by the settings errors.
        private fun onError() {
            webView.stopLoading()
            errorView.noInternetError { webView.reload() }
        }
    }

    internal fun reload() {
        viewModel.reload()
    }

    /**
     * Called directly, not through evaluateJavascript, so the scripts are queued at once; storage
     * and cookies are cleared in the page before history and the disk cache are dropped.
     */
    internal fun clearCache() {
        webView.evaluateJavascript("window.localStorage.clear();", null)
        webView.evaluateJavascript(jsFunctions.removeCookies, null)
        webView.clearHistory()
        webView.clearCache(true)
    }

    /**
     * Posting puts the script on the web view's thread, so helpers may call this from other
     * threads; a script sent before the page loads runs on whatever document is current.
     */
    internal fun evaluateJavascript(funcBody: String) {
        webView.post {
            webView.evaluateJavascript(funcBody, null)
        }
    }

    /**
     * Child views of the main web view count as a second web view; the chrome client decides
     * whether the back press was used there.
     */
    private fun backFromSecondWebView(): Boolean = when {
        webView.childCount != 0 -> webChromeClient.authWebViewBackPress()
        else -> false
    }

    private fun initActionButtons() {
        val settings = viewModel.miniappSettings
        val isLight = settings.actionButtonsTheme == ActionButtonTheme.LIGHT

        // The style is matched by enum name from the menu style string; an unknown name falls back
        // to ActionButton.Style.default.
        val actionButton = ActionButton(
            isLight,
            true,
            kotlin.runCatching {
                ActionButton.Style.valueOf(settings.hostappInfo.menuStyle)
            }.getOrDefault(ActionButton.Style.default)
        )

        uiEvents.setActionButtons(actionButton)

        // The top action bar and the floating buttons get identical listeners, so whichever one is
        // visible behaves the same; the custom button callbacks receive this fragment and the
        // miniapp.
        viewModel.miniapp.run {
            actionButtons.apply {
                setOnMoreClickListener { showMoreMenu() }
                setOnCloseClickListener { closeMiniapp() }
                setOnCustomButtonClickListener {
                    this@run.customActionMenuItemClickListener?.onClick(this@BoxoFragment, this@run)
                }
            }

            floatingActionButtons.apply {
                setOnMoreClickListener { showMoreMenu() }
                setOnCloseClickListener { closeMiniapp() }
                setOnCustomButtonClickListener {
                    this@run.customActionMenuItemClickListener?.onClick(this@BoxoFragment, this@run)
                }
            }

            // Show and hide act on both button sets together, keeping them in step.
            onHideCustomActionMenuItem = {
                actionButtons.hideCustomButton()
                floatingActionButtons.hideCustomButton()
            }

            onShowCustomActionMenuItem = {
                actionButtons.showCustomButton()
                floatingActionButtons.showCustomButton()
            }
        }
        ActionButtonsCustomIconAction(viewModel.miniapp, this).invoke()
    }

    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * fragment is created; the result goes to whichever handler was assigned last, and is dropped
     * when none is set.
     */
    internal val webViewFileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            webViewFileChooserResultHandler?.invoke(result)
        }

    /**
     * The result of the eSIM install screen is ignored.
     */
    internal val eSimInstallLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    internal var webViewFileChooserResultHandler: ((ActivityResult) -> Unit)? = null

    private fun initNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())
    }

    private fun enableNfcReader() {
        // Reader mode covers NFC-A, -B, -F and -V tags; while it is on, tags come to
        // onTagDiscovered instead of the system's tag dispatch.
        val flags = NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V

        nfcAdapter?.enableReaderMode(requireActivity(), this, flags, null)
    }

    private fun disableNfcReader() {
        nfcAdapter?.disableReaderMode(requireActivity())
    }

    /**
     * Decodes one record to text. In a well-known Text record the first byte holds the encoding in
     * bit 7 and the language code length in its low bits, and the text follows: payload 0x02 'e'
     * 'n' 'H' 'i' is UTF-8 with a two-byte language code, so decoding starts at offset 3 and
     * yields "Hi". URI records use toUri, other kinds decode the whole payload as UTF-8, and
     * out-of-range offsets fall back to that too.
     */
    private fun readNdefRecord(ndefRecord: NdefRecord): String {
        val payload = ndefRecord.payload

        return try {
            val tnf = ndefRecord.tnf
            if (tnf == NdefRecord.TNF_WELL_KNOWN) {
                val isUri = ndefRecord.type.contentEquals(NdefRecord.RTD_URI)
                if (!isUri) {
                    val textEncoding =
                        if (payload[0].toInt() and 128 == 0) Charsets.UTF_8 else Charsets.UTF_16
                    val languageCodeLength = payload[0].toInt() and 0x3F
                    String(
                        payload,
                        languageCodeLength + 1,
                        payload.size - languageCodeLength - 1,
                        textEncoding
                    )
                } else {
                    ndefRecord.toUri().toString()
                }
            } else {
                payload.decodeToString()
            }
        } catch (e: StringIndexOutOfBoundsException) {
            payload.decodeToString()
        }
    }

    /**
     * Clears the saved value after use, so calls from closeMiniapp and onDestroyView restore the
     * orientation only once.
     */
    private fun restoreHostRequestedOrientation() {
        savedHostRequestedOrientation?.let { orientation ->
            activity?.requestedOrientation = orientation
            savedHostRequestedOrientation = null
        }
    }

    /**
     * Only dialog fragments are dismissed; other fragments with the tag are left alone.
     */
    private fun FragmentManager.closeFragment(tag: String) {
        (findFragmentByTag(tag) as? androidx.fragment.app.DialogFragment)
            ?.dismissAllowingStateLoss()
    }

    /**
     * Enabled from the start; onViewCreated registers it with the dispatcher chosen there.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onBackPress()
        }
    }

    companion object {
        private const val ARG_APP_ID = "boxo_app_id"
        private const val ARG_HOST_REQUESTED_ORIENTATION = "boxo_host_requested_orientation"

        /**
         * Puts the app id under ARG_APP_ID; the orientation key is used only by
         * onSaveInstanceState and onCreate.
         */
        fun newInstance(appId: String) = BoxoFragment().apply {
            arguments = bundleOf(ARG_APP_ID to appId)
        }
    }
}
