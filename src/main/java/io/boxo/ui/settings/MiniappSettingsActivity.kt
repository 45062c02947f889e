/*
 * Shows a settings screen for one miniapp, identified by the "boxo_app_id" intent extra, where
 * location, camera and user-data consent are toggled. Each switch mirrors a LiveData from
 * MiniappSettingsViewModel, and its observer detaches the switch listener before setting the state
 * and reattaches it afterwards. User taps flow the other way, from the listener into the view
 * model. Turning the user-data switch off also sets a RESULT_OK result carrying a "revoke" extra
 * for the calling activity.
 */
package io.boxo.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import io.boxo.R
import io.boxo.ServiceLocator
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.darkStatusBar
import io.boxo.utils.extensions.edgeToEdge
import io.boxo.utils.extensions.lightStatusBar
import io.boxo.utils.extensions.setDefaultTheme
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.setMiniappLocale
import kotlin.text.isBlank

internal class MiniappSettingsActivity : AppCompatActivity() {
    /**
     * Read on first access; the !! throws if the launching intent has no "boxo_app_id" extra.
     */
    private val appId by lazy { intent.getStringExtra("boxo_app_id")!! }
    private val viewModel: MiniappSettingsViewModel by viewModels { ViewModelFactory() }
    private val appBar by bindView<View>(R.id.app_bar)
    private val backBtn by bindView<ImageButton>(R.id.back_button)
    private val userInfoSwitch by bindView<SwitchCompat>(R.id.user_info_switch)
    private val locationSwitch by bindView<SwitchCompat>(R.id.location_switch)
    private val cameraSwitch by bindView<SwitchCompat>(R.id.camera_switch)

    private fun setLocationCheckedChangeListener() =
        locationSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.allowLocation(isChecked)
        }

    private fun setCameraCheckedChangeListener() =
        cameraSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.allowCamera(isChecked)
        }

    /**
     * Only an uncheck acts here; a check does nothing in this listener.
     */
    private fun setUserDataCheckedChangeListener() =
        userInfoSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                viewModel.revokeUserConsent()
                // Tells the caller that the user revoked the data consent
                val result = Intent()
                result.putExtra("revoke", true)
                setResult(Activity.RESULT_OK, result)
            }
        }

    override fun attachBaseContext(newBase: Context) {
        setMiniappLocale()
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDefaultTheme(Boxo)

        setContentView(R.layout.boxo_activity_settings)
        edgeToEdge()
        // If no miniapp is found for appId, the comparison with null is false and the dark status
        // bar is chosen.
        if (Boxo.getExistingMiniapp(appId)?.theme == Config.Theme.LIGHT) lightStatusBar() else darkStatusBar()
        appBar.setMarginTop(UiConst.statusBarHeight)

        backBtn.setOnClickListener {
            finish()
        }

        viewModel.hasLocationPermission.observe(this) {
            with(locationSwitch) {
                // Without removing the listener first, setting isChecked would fire allowLocation
                // and echo the observed value back to the view model.
                setOnCheckedChangeListener(null)
                isChecked = it
                setLocationCheckedChangeListener()
            }
        }

        viewModel.hasCameraPermission.observe(this) {
            with(cameraSwitch) {
                setOnCheckedChangeListener(null)
                isChecked = it
                setCameraCheckedChangeListener()
            }
        }

        // Set once in onCreate, not observed, so it reflects isConsentEnabled only at creation
        // time.
        userInfoSwitch.visibility =
            if (viewModel.isConsentEnabled) View.VISIBLE else View.GONE

        viewModel.isUserDataConsented.observe(this) {
            with(userInfoSwitch) {
                setOnCheckedChangeListener(null)
                isChecked = it
                // Disabling the switch when consent is false means the user can revoke consent
                // here but cannot grant it again from this screen.
                isEnabled = it
                setUserDataCheckedChangeListener()
            }
        }
    }

    inner class ViewModelFactory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // finish() only schedules the activity to close, so the view model below is still
            // built and returned.
            if (appId.isBlank()) finish()
            return MiniappSettingsViewModel(
                appId,
                ServiceLocator.networkService,
                ServiceLocator.permissions,
                ServiceLocator.storage
            ) as T
        }
    }
}
