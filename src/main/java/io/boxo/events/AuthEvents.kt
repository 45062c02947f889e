/*
 * Bridges a page's login and logout requests to the host app's auth listener and sends the results
 * back to the page as JavaScript. A login may first show a consent dialog. Its outcome arrives
 * later through handleLoginState or sendAuthTokens, and both answer the stored loginRequestId. The
 * loginInProgress flag blocks a second login until the dialog or the listener hand-off resets it.
 */
package io.boxo.events

import io.boxo.R
import io.boxo.data.models.ConsentScreenConfig
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import io.boxo.js.JSFunctions
import io.boxo.js.events.IAuthEvents
import io.boxo.sdk.Boxo
import io.boxo.ui.dialog.BoxoAuthRequestDialog
import io.boxo.ui.dialog.BoxoErrorDialog
import io.boxo.ui.dialog.LoadingDialog
import io.boxo.ui.main.BoxoFragment
import io.boxo.ui.main.BoxoViewModel
import io.boxo.ui.main.states.LoginState
import org.json.JSONObject

class AuthEvents(
    val fragment: BoxoFragment,
    private val viewModel: BoxoViewModel,
    val jsFunctions: JSFunctions,
    private val storage: IBoxoStorage,
    private val permissionsStorage: IBoxoPermissions,
    val evaluateJavascript: (String) -> Unit
) : IAuthEvents {
    /**
     * Created on first use, because requireContext needs the fragment to be attached.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(fragment.requireContext())
    }

    var loginRequestId: String = ""
    private var loginInProgress = false

    override fun logout(requestId: String) {
        storage.clearToken(viewModel.appId)
        evaluateJavascript(jsFunctions.logout(requestId))
    }

    override fun login(requestId: String, message: String, requestedData: List<String>) {
        // The page's confirm text describes the consent, ahead of the configured descriptions.
        val consentScreenConfig = ConsentScreenConfig(noRequiredFieldsDescription = message, requiredFieldsDescription = message)
        // The id is stored before the in-progress check. A repeated request therefore replaces the
        // id that later results are sent to, though it starts no second flow.
        loginRequestId = requestId
        val miniappSettings = viewModel.miniappSettings

        if (loginInProgress) return
        loginInProgress = true

        // Consent is asked only when the host enables it and no grant is stored. The grant is
        // saved in sendAuthTokens, so later logins skip the dialog.
        if (miniappSettings.hostappInfo.isConsentEnabled &&
            !permissionsStorage.hasUserDataPermission(viewModel.appId)
        ) {
            val dialog = BoxoAuthRequestDialog(
                miniappSettings = miniappSettings,
                config = consentScreenConfig
            )
            // Cancelling the dialog reports a failed login for this request and clears the flag.
            dialog.setOnCancelListener {
                loginInProgress = false
                evaluateJavascript(jsFunctions.login(requestId, false))
            }
            dialog.setOnAllowClickListener {
                loadingDialog.show(true)
                loginInProgress = false
                viewModel.miniapp.authListener?.onAuth(
                    boxoFragment = fragment,
                    miniapp = viewModel.miniapp,
                    requiredFields = miniappSettings.miniappInfo.requiredFields
                )
                dialog.dismiss()
            }
            dialog.show(fragment.childFragmentManager, "dialog_auth_request")
        } else {
            loadingDialog.show(true)
            loginInProgress = false
            viewModel.miniapp.authListener?.onAuth(
                boxoFragment = fragment,
                miniapp = viewModel.miniapp,
                requiredFields = miniappSettings.miniappInfo.requiredFields
            )
        }
    }

    fun handleLoginState(loginState: LoginState) {
        // Any state update clears the in-progress flag.
        loginInProgress = false
        when (loginState.state) {
            LoginState.State.IDLE -> {
                loadingDialog.show(false)
            }

            LoginState.State.LOADING -> {
                loadingDialog.show(true)
            }

            LoginState.State.ERROR -> {
                val miniappSettings = viewModel.miniappSettings
                val dialog = BoxoErrorDialog(
                    miniappSettings = miniappSettings,
                    message = if (Boxo.config.isSandbox) {
                        loginState.message
                    } else {
                        fragment.getString(R.string.boxo_login_unknown_error)
                    }
                )
                dialog.setOnCancelListener {
                    evaluateJavascript(jsFunctions.login(loginRequestId, false, loginState.data))
                }
                dialog.show(fragment.childFragmentManager, "dialog_error")
            }

            LoginState.State.SUCCESS -> {
                // If the data is not JSON or has no token, nothing is saved, but the page still
                // receives a success result.
                runCatching {
                    val data = JSONObject(loginState.data)
                    data.getString("token")
                }.onSuccess {
                    storage.saveMiniappToken(viewModel.appId, it)
                }
                evaluateJavascript(jsFunctions.login(loginRequestId, true, loginState.data))
            }
        }
    }

    fun sendAuthTokens(data: Map<String, String>) {
        // Runs on the UI thread, where the dialog is updated; requireActivity throws if the
        // fragment has no activity.
        fragment.requireActivity().runOnUiThread {
            permissionsStorage.allowUserDataPermission(viewModel.appId, true)
            // If the map cannot become JSON, no result reaches the page, but the loading dialog is
            // still hidden.
            runCatching {
                JSONObject(data)
            }.onSuccess { dataJson ->
                evaluateJavascript(
                    jsFunctions.login(loginRequestId, true, dataJson.toString())
                )
            }
            loadingDialog.show(false)
        }
    }
}
