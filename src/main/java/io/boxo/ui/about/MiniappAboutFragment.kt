/*
 * Displays a miniapp's logo, name and description, looked up in local storage by the app id held
 * in the fragment arguments. Views are inflated through a locale-wrapped context. onViewCreated
 * then fetches settings and stops at the first missing id, settings or info, leaving the layout
 * unfilled. The back button closes the enclosing about dialog, and each resume reapplies status
 * bar styling to the host dialog.
 */
package io.boxo.ui.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import io.boxo.R
import io.boxo.data.storage.BoxoStorage
import io.boxo.data.storage.IBoxoStorage
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.applyMiniappStatusBarToHostDialog
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.setDefaultTheme
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.show
import io.boxo.utils.extensions.wrapMiniappLocale

class MiniappAboutFragment : Fragment() {
    companion object {
        fun newInstance(appId: String) = MiniappAboutFragment().apply {
            arguments = Bundle().apply { putString("boxo_app_id", appId) }
        }
    }

    /**
     * Lazy, so requireContext() runs only on first use in onViewCreated, when the fragment is
     * attached.
     */
    private val storage: IBoxoStorage by lazy { BoxoStorage(requireContext()) }

    private val backBtn by bindView<View>(R.id.back_btn)
    private val logo by bindView<ImageView>(R.id.logo)
    private val miniappNameText by bindView<TextView>(R.id.miniapp_name_text)
    private val miniappName by bindView<View>(R.id.miniapp_name)
    private val descriptionText by bindView<TextView>(R.id.description_text)
    private val description by bindView<View>(R.id.description)

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        val context = inflater.context
        // Cloning with the wrapped context makes every view this fragment inflates resolve
        // resources through wrapMiniappLocale's context.
        return inflater.cloneInContext(context.wrapMiniappLocale())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setDefaultTheme()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.boxo_fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appId = requireArguments().getString("boxo_app_id") ?: return
        val miniappSettings = storage.getMiniappSettings(appId) ?: return
        val miniappInfo = miniappSettings.miniappInfo ?: return
        // The logo URL is chosen by the current mode with no fallback. For example, in dark mode
        // with a blank darkModeLogo and a set logo, nothing is loaded.
        if (requireContext().isDarkMode()) {
            if (miniappInfo.darkModeLogo.isNotBlank()) {
                with(logo) {
                    // Coil's shared loader runs the request asynchronously and puts the image into
                    // the logo view when it arrives.
                    SingletonImageLoader.get(context)
                        .enqueue(
                            ImageRequest.Builder(context)
                                .data(miniappInfo.darkModeLogo)
                                .target(logo)
                                .build()
                        )
                }
            }
        } else {
            if (miniappInfo.logo.isNotBlank()) {
                with(logo) {
                    SingletonImageLoader.get(context)
                        .enqueue(
                            ImageRequest.Builder(context)
                                .data(miniappInfo.logo)
                                .target(logo)
                                .build()
                        )
                }
            }
        }
        // Each container is hidden when its text is blank, but the text is assigned either way.
        miniappName.show(miniappInfo.name.isNotBlank())
        miniappNameText.text = miniappInfo.name
        description.show(miniappInfo.description.isNotBlank())
        descriptionText.text = miniappInfo.description
        // The safe cast makes the click do nothing when the parent is not a
        // MiniappAboutDialogFragment.
        backBtn.setOnClickListener {
            (parentFragment as? MiniappAboutDialogFragment)?.dismissAllowingStateLoss()
        }
        // Moves the button down by the status bar height so it is not drawn under the status bar.
        backBtn.setMarginTop(UiConst.statusBarHeight)
    }

    override fun onResume() {
        super.onResume()
        // Placed in onResume so the styling is applied again each time the fragment returns to the
        // foreground.
        applyMiniappStatusBarToHostDialog()
    }
}
