/*
 * Backs a miniapp screen. On creation it looks up the miniapp, starts loading its settings on the
 * IO dispatcher, and routes the miniapp's auth codes into login. It also reports a session start.
 * Settings come from the stored copy while it is fresh, otherwise from the network. The result is
 * turned into a SettingsState through changeSettingsState. Login and settings outcomes reach the
 * UI through LiveData, and login returns to idle after each result. Most display getters fall back
 * to stored settings until miniappSettings is assigned. onCleared closes and destroys the miniapp
 * unless its fragment is only being recreated.
 */
package io.boxo.ui.main

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.boxo.R
import io.boxo.data.models.LottieInfo
import io.boxo.data.models.MiniappSettings
import io.boxo.data.models.Status
import io.boxo.data.network.NetworkService
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import io.boxo.log.exceptions.BoxoException
import io.boxo.log.exceptions.BoxoLoginException
import io.boxo.sdk.Boxo
import io.boxo.sdk.Miniapp
import io.boxo.ui.main.states.LoginState
import io.boxo.ui.main.states.SettingsState
import io.boxo.utils.extensions.mutable
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BoxoViewModel internal constructor(
    val appId: String,
    private val networkService: NetworkService,
    private val storage: IBoxoStorage,
    private val permissions: IBoxoPermissions,
    private val boxo: Boxo,
    private val context: Context
) : ViewModel() {

    /**
     * Assigned only by loadMiniappSettings. screenOrientation and miniappUrl read it without
     * checking, so they throw UninitializedPropertyAccessException if called before it is set.
     */
    lateinit var miniappSettings: MiniappSettings

    /**
     * These are exposed as read-only LiveData but created as MutableLiveData, so this class can
     * write them through mutable().
     */
    internal val loginState: LiveData<LoginState> = MutableLiveData()
    internal val settingsState: LiveData<SettingsState> = MutableLiveData()
    /**
     * Carries a message when the screen must close because the miniapp could not be found.
     */
    internal val exit: LiveData<String> = MutableLiveData()

    var hasSettingsChanges = false
        private set
    /**
     * startTime is reset by reload. openedTime is set when settings resolve to a showable state.
     * For example, a start at 1000 and an open at 1750 give an openMiniappDuration of 750 ms.
     */
    private var startTime = System.currentTimeMillis()
    private var openedTime = System.currentTimeMillis()
    /**
     * Stays 0 until onResume runs. It is sent as resumeTime in sessionEnd.
     */
    private var resumeDate: Long = 0
    /**
     * Fixed for the ViewModel's lifetime, so the session start and session end reports share one
     * id.
     */
    private val sessionId = UUID.randomUUID().toString()

    var isReloading = false

    private val miniappUrl: String
        get() = miniappSettings.miniappInfo.url

    /**
     * Property initializers run in declaration order, so exit must be declared above this line. If
     * the miniapp is missing, an exit message is set and a placeholder Miniapp lets the rest of
     * init continue.
     */
    val miniapp: Miniapp = boxo.getExistingMiniapp(appId) ?: run {
        exit.mutable().value = "Miniapp is null"
        Miniapp("")
    }

    /**
     * The settings load runs concurrently with the remaining init steps.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            loadMiniappSettings()
        }

        // login relies on this initial value, since it calls checkNotNull on loginState.value.
        loginState.mutable().value = LoginState.idle()

        miniapp.onGetAuthCode = { authCode: String ->
            login(authCode)
        }

        sessionStart()
    }

    private fun login(authCode: String) {
        viewModelScope.launch(Dispatchers.Main) {
            // Only an idle state starts a request, so auth codes that arrive while a login is
            // loading are dropped.
            checkNotNull(loginState.value).let { state ->
                if (state.state == LoginState.State.IDLE) {
                    loginState.mutable().value = LoginState.loading()

                    runCatching {
                        withContext(Dispatchers.IO) { networkService.login(appId, authCode) }
                    }.onSuccess { data ->
                        // Only if we had success authorizing - allow user data permission
                        permissions.allowUserDataPermission(appId, true)

                        withContext(Dispatchers.Main) {
                            // setValue dispatches synchronously to active observers. They
                            // therefore see success before the reset to idle, which readies the
                            // state for the next auth code.
                            loginState.mutable().value = LoginState.success(data)
                            loginState.mutable().value = LoginState.idle()
                        }
                    }.onFailure { e ->
                        boxo.logger.error(appId, e)

                        withContext(Dispatchers.Main) {
                            // Connection failures get a network message. A BoxoLoginException
                            // passes its own message and data on. Any other error gets a generic
                            // message.
                            if (e is UnknownHostException || e is SocketTimeoutException) {
                                loginState.mutable().value =
                                    LoginState.error(context.getString(R.string.boxo_login_internet_connection_error))
                            } else if (e is BoxoLoginException) {
                                loginState.mutable().value =
                                    LoginState.error(e.message, data = e.data)
                            } else {
                                loginState.mutable().value =
                                    LoginState.error(context.getString(R.string.boxo_login_unknown_error))
                            }

                            loginState.mutable().value = LoginState.idle()
                        }
                    }
                }
            }
        }

    }

    /**
     * Failures are swallowed by runCatching, and init ignores the returned Job.
     */
    private fun sessionStart(): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                networkService.sendSessionStart(
                    miniappId = appId,
                    sessionId = sessionId,
                    createdAt = System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * VERIFIED shows the miniapp. MAINTENANCE shows it only when a maintenance page URL is set.
     * Every other status reports the miniapp as not available. postValue is used because callers
     * run on the IO dispatcher.
     */
    private fun changeSettingsState() {
        when (miniappSettings.status) {
            Status.VERIFIED -> {
                openedTime = System.currentTimeMillis()
                settingsState.mutable().postValue(SettingsState.success())
            }
            Status.MAINTENANCE -> {
                if (miniappSettings.miniappInfo.maintenancePageUrl.isNotBlank()) {
                    openedTime = System.currentTimeMillis()
                    settingsState.mutable().postValue(SettingsState.success())
                } else {
                    settingsState.mutable().postValue(SettingsState.notAvailableError())
                }
            }
            else -> settingsState.mutable().postValue(SettingsState.notAvailableError())
        }
    }


    private suspend fun loadMiniappSettings(isReload: Boolean = false) {
        // Set on the main thread, so that a result posted soon after cannot replace it unseen.
        withContext(Dispatchers.Main) { settingsState.mutable().value = SettingsState.loading() }

        val savedSettings = storage.getMiniappSettings(appId)
        val miniappSettingsSavedTime = storage.miniappSettingsSavedTime(appId)

        // Cached settings are used until they expire, unless a reload is requested
        if (!isReload && savedSettings != null
            && System.currentTimeMillis() - miniappSettingsSavedTime < Boxo.config.miniappSettingsExpirationTime * 1000L
        ) {
            // Expiration is configured in seconds. For example, with 3600 s, a copy saved 600000
            // ms ago passes because 600000 < 3600000. A reload always skips this branch.
            miniappSettings = savedSettings
            changeSettingsState()
            return
        }

        // An empty token is sent when the data has no such entry or the entry is not a String.
        val authToken = miniapp.data?.get("appboxo_auth_token") as? String ?: ""

        runCatching {
            networkService.getMiniappSettings(miniapp.appId, authToken)
        }.onSuccess { settings ->
            miniappSettings = settings

            // saves settings locally
            storage.saveMiniappSettings(miniapp.appId, miniappSettings)

            changeSettingsState()

            // The user-data permission is updated only on a network load; the cached path leaves
            // it unchanged.
            permissions.allowUserDataPermission(appId, settings.isConsented)
        }.onFailure { e ->
            boxo.logger.error(appId, e)

            // Connection errors set internetError without notifying the listener. A BoxoException
            // reports its message to both the state and the listener. Other errors report a fixed
            // code.
            withContext(Dispatchers.Main) {
                if (e is UnknownHostException || e is SocketTimeoutException) {
                    settingsState.mutable().value = SettingsState.internetError()
                } else if (e is BoxoException) {
                    settingsState.mutable().value = SettingsState.notAvailableError(e.message)
                    miniapp.lifecycleListener?.onError(
                        miniapp,
                        e.message
                    )
                } else {
                    settingsState.mutable().value = SettingsState.defaultError()
                    miniapp.lifecycleListener?.onError(
                        miniapp,
                        "miniapp_settings_unknown_error"
                    )
                }
            }
        }

    }

    /**
     * This getter and the ones below check isInitialized first. Otherwise they read the stored
     * settings, falling back to empty or default values.
     */
    val miniappLogo: String get() {
        return if (this::miniappSettings.isInitialized) miniappSettings.miniappInfo.logo
        else storage.getMiniappSettings(miniapp.appId)?.miniappInfo?.logo ?: ""
    }

    val miniappLogoDarkMode: String get() {
        return if (this::miniappSettings.isInitialized) miniappSettings.miniappInfo.darkModeLogo
        else storage.getMiniappSettings(miniapp.appId)?.miniappInfo?.darkModeLogo ?: ""
    }

    val lottieProgress: LottieInfo? get() {
        return if (this::miniappSettings.isInitialized) miniappSettings.miniappInfo.lottie
        else storage.getMiniappSettings(miniapp.appId)?.miniappInfo?.lottie
    }

    /**
     * Reports false when there are no stored settings.
     */
    val boxoBrandingVisible: Boolean get() {
        return if (this::miniappSettings.isInitialized) miniappSettings.brandingEnabled
        else storage.getMiniappSettings(miniapp.appId)?.brandingEnabled == true
    }

    fun isMiniappSettingsReady() = this::miniappSettings.isInitialized

    /**
     * Defaults to fullscreen until settings are loaded.
     */
    fun isFullscreen() = if (this::miniappSettings.isInitialized) miniappSettings.isFullscreen() else true

    /**
     * Orientation 0 maps to portrait, 1 to landscape, and any other value to the user's choice.
     */
    val screenOrientation: Int get() {
        return when (miniappSettings.orientation) {
            0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    /**
     * The default is a fully transparent colour in ARGB hex.
     */
    fun getDefaultStatusBar(): String {
        return if (this::miniappSettings.isInitialized) miniappSettings.statusBarBackground
        else storage.getMiniappSettings(miniapp.appId)?.statusBarBackground ?: "#00FFFFFF"
    }

    val openMiniappDuration: Long get() {
        return openedTime - startTime
    }

    /**
     * isReloading is set synchronously and cleared only after the load finishes. Load failures are
     * caught inside loadMiniappSettings, so the flag is cleared on error too.
     */
    fun reload() {
        isReloading = true
        startTime = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            loadMiniappSettings(isReload = true)
            isReloading = false
        }
    }

    /**
     * Launched in a new MainScope rather than viewModelScope, so clearing the ViewModel does not
     * cancel the report.
     */
    fun sessionEnd() = MainScope().launch(Dispatchers.IO) {
        runCatching {
            networkService.sendSessionEnd(
                miniappId = appId,
                sessionId = sessionId,
                resumeTime = resumeDate,
                pauseTime = System.currentTimeMillis()
            )
        }
    }

    fun onResume() {
        resumeDate = System.currentTimeMillis()
        miniapp.lifecycleListener?.onResume(miniapp)
    }

    fun onPause() {
        miniapp.lifecycleListener?.onPause(miniapp)
    }

    fun onUserInteraction() {
        miniapp.lifecycleListener?.onUserInteraction(miniapp)
    }

    /**
     * onResult is invoked on the IO dispatcher. It receives the network result, or false if the
     * call throws.
     */
    fun transactionTrack(payload: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                networkService.sendTransactionEvent(appId, payload)
            }.onSuccess {
                onResult(it)
            }.onFailure {
                Boxo.logger.error(appId, it)
                onResult(false)
            }
        }
    }

    /**
     * Requires loaded settings. The optional urlSuffix is appended before any extra parameters are
     * added.
     */
    fun firstLaunchUrl(): String {
        return urlWithExtraParams(miniappUrl + (miniapp.config?.urlSuffix ?: ""))
    }

    /**
     * Add extra params to [url] or miniapp url if set.
     */
    fun urlWithExtraParams(url: String?): String {
        // Without a config or extra params, the url comes back unchanged, or miniappUrl is used
        // when it is null. Otherwise each param is appended to the query; for example, a url with
        // query a=1 and extraParams k to v ends with a=1&k=v.
        if (miniapp.config == null || miniapp.config?.extraParams.isNullOrEmpty()) {
            return url ?: miniappUrl
        }

        val uriBuilder = Uri.parse(url ?: miniappUrl).buildUpon()
        miniapp.config!!.extraParams.forEach {
            uriBuilder.appendQueryParameter(it.key, it.value)
        }

        return uriBuilder.build().toString()
    }

    /**
     * During fragment recreation the miniapp is kept alive. Otherwise the listener is told of the
     * close, and the miniapp is destroyed unless it is already closing.
     */
    override fun onCleared() {
        // Don't clear all data if the fragment is being recreated
        if (boxo.isMiniappFragmentRecreating(appId)) {
            super.onCleared()
            return
        }
        miniapp.lifecycleListener?.onClose(miniapp)
        if (!miniapp.isClosing) {
            miniapp.destroy()
        }
        super.onCleared()
    }

}
