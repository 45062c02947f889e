/*
 * Shows per-miniapp switches for location, camera and user-data consent, keeping them in step with
 * a view model scoped to the app id. LiveData from the view model drives the switch states, and
 * switch changes call back into the view model. Each observer removes the switch's listener, sets
 * the state, then reattaches it. Turning user data off revokes consent and sets revokePending,
 * which the hosting dialog reads when it is dismissed.
 */
package io.boxo.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import io.boxo.R
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.applyMiniappStatusBarToHostDialog
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.setDefaultTheme
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.wrapMiniappLocale

class MiniappSettingsFragment : Fragment() {

    /**
     * Lazy, so the arguments are read on first use; throws if "boxo_app_id" is missing.
     */
    private val appId: String by lazy { requireArguments().getString("boxo_app_id")!! }

    /**
     * The factory receives the app id, so the view model works on this miniapp's permissions.
     */
    private val viewModel: MiniappSettingsViewModel by viewModels {
        MiniappSettingsViewModelFactory(appId)
    }

    private val appBar by bindView<View>(R.id.app_bar)
    private val backBtn by bindView<ImageButton>(R.id.back_button)
    private val userInfoSwitch by bindView<SwitchCompat>(R.id.user_info_switch)
    private val locationSwitch by bindView<SwitchCompat>(R.id.location_switch)
    private val cameraSwitch by bindView<SwitchCompat>(R.id.camera_switch)

    private fun setLocationCheckedChangeListener() {
        locationSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.allowLocation(isChecked)
        }
    }

    private fun setCameraCheckedChangeListener() {
        cameraSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.allowCamera(isChecked)
        }
    }

    /**
     * Only ever set to true, and never reset while the fragment lives;
     * MiniappSettingsDialogFragment reads it in onDismiss.
     */
    internal var revokePending = false
        private set

    private fun setUserDataCheckedChangeListener() {
        userInfoSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                viewModel.revokeUserConsent()
                revokePending = true
            }
        }
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Cloning the inflater with a wrapped context makes every view inflated by this fragment
        // use the miniapp locale.
        return inflater.cloneInContext(inflater.context.wrapMiniappLocale())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setDefaultTheme()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.boxo_fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appBar.setMarginTop(UiConst.statusBarHeight)

        // Dismissing the host dialog runs its onDismiss, which reports any pending revoke; state
        // loss is allowed so this also works after the state has been saved.
        backBtn.setOnClickListener {
            (parentFragment as? DialogFragment)?.dismissAllowingStateLoss()
        }

        // Listeners are detached while syncing state so programmatic changes don't trigger them
        viewModel.hasLocationPermission.observe(viewLifecycleOwner) {
            locationSwitch.setOnCheckedChangeListener(null)
            // The `!!` throws if the LiveData emits null.
            locationSwitch.isChecked = it!!
            setLocationCheckedChangeListener()
        }

        viewModel.hasCameraPermission.observe(viewLifecycleOwner) {
            cameraSwitch.setOnCheckedChangeListener(null)
            cameraSwitch.isChecked = it!!
            setCameraCheckedChangeListener()
        }

        // Visibility is set once when the view is created, not observed.
        userInfoSwitch.visibility =
            if (viewModel.isConsentEnabled) View.VISIBLE else View.GONE

        viewModel.isUserDataConsented.observe(viewLifecycleOwner) {
            userInfoSwitch.setOnCheckedChangeListener(null)
            userInfoSwitch.isChecked = it!!
            // Enabled follows the consent value: true gives a checked, enabled switch, while false
            // gives an unchecked, disabled one, so consent can be revoked here but not granted
            // again.
            userInfoSwitch.isEnabled = it
            setUserDataCheckedChangeListener()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so that the host dialog's status bar is applied again.
        applyMiniappStatusBarToHostDialog()
    }

    companion object {
        fun newInstance(appId: String): MiniappSettingsFragment {
            return MiniappSettingsFragment().apply {
                arguments = bundleOf(
                    "boxo_app_id" to appId,
                )
            }
        }
    }
}
