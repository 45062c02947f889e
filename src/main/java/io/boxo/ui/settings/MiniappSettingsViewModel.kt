/*
 * Holds the settings screen state for one mini app. Location, camera and user data consent flags
 * are read from permission storage into LiveData, and each toggle writes both the LiveData and
 * storage. Construction starts a server refresh of user data consent. A revoke cancels that
 * refresh before clearing consent, so the revoke always wins.
 */
package io.boxo.ui.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.boxo.data.network.NetworkService
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MiniappSettingsViewModel(
    val appId: String,
    private val networkService: NetworkService,
    private val permissionStorage: IBoxoPermissions,
    private val storage: IBoxoStorage
) : ViewModel() {

    /**
     * Falls back to true when no stored settings or host app info exist for appId.
     */
    val isConsentEnabled = storage.getMiniappSettings(appId)?.hostappInfo?.isConsentEnabled ?: true
    val hasLocationPermission = MutableLiveData(permissionStorage.hasLocationPermission(appId))
    val hasCameraPermission = MutableLiveData(permissionStorage.hasCameraPermission(appId))

    val isUserDataConsented = MutableLiveData(permissionStorage.hasUserDataPermission(appId))

    /** The server's consent fetch; a revoke cancels it so that a late answer can't undo it. */
    private var consentFetch: Job? = null

    /**
     * Observers see the stored consent first, then the server's value once it arrives, unless a
     * revoke came first.
     */
    init {
        getUserConsent()
    }

    // Syncs the locally stored user data consent with the server's value
    private fun getUserConsent() {
        consentFetch = viewModelScope.launch {
            // Any thrown failure leaves both the stored consent and the LiveData as they were.
            val result = runCatching { networkService.getUserConsent(appId) }
            if (result.isSuccess) {
                val isConsented = result.getOrThrow().optBoolean("is_consented")
                permissionStorage.allowUserDataPermission(appId, isConsented)
                isUserDataConsented.postValue(isConsented)
            }
        }
    }

    fun allowLocation(checked: Boolean) {
        // postValue lets these be called off the main thread; observers receive the new value
        // later on the main thread.
        hasLocationPermission.postValue(checked)
        permissionStorage.allowLocationPermission(appId, checked)
    }

    fun allowCamera(checked: Boolean) {
        hasCameraPermission.postValue(checked)
        permissionStorage.allowCameraPermission(appId, checked)
    }

    fun revokeUserConsent() {
        consentFetch?.cancel()
        viewModelScope.launch {
            // Storage is cleared before the network call, so consent is off locally even if the
            // server revoke fails. The LiveData only flips to false on success.
            permissionStorage.allowUserDataPermission(appId, false)

            val result = runCatching { networkService.revokeUserConsent(appId) }

            if (result.isSuccess) {
                val response = result.getOrThrow()
                isUserDataConsented.postValue(false)
            }
        }
    }
}
