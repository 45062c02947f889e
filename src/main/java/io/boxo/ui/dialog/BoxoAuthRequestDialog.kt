/*
 * Shows a bottom sheet with the miniapp's logo, a title, the user fields it requires, the host
 * app's consent text, and Allow and Cancel buttons. Each text comes from the passed
 * ConsentScreenConfig, then from Boxo.config.consentScreenConfig, then from a string resource,
 * falling through whenever a value is blank. Callers register outcomes with setOnCancelListener
 * and setOnAllowClickListener. The listeners are read only when the user acts, so they only need
 * to be set before a tap.
 */
package io.boxo.ui.dialog

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.boxo.R
import io.boxo.data.models.ConsentScreenConfig
import io.boxo.data.models.MiniappSettings
import io.boxo.sdk.Boxo
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.expanded
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.toPx

/**
 * The two callbacks are nullable fields, so a tap that arrives before a listener is set does
 * nothing.
 */
class BoxoAuthRequestDialog(
    private val miniappSettings: MiniappSettings,
    private val config: ConsentScreenConfig,
) : BottomSheetDialogFragment(R.layout.boxo_dialog_auth_base) {

    private val cancelButton: Button by bindView(R.id.cancel_btn)
    private val miniappLogo: ImageView by bindView(R.id.miniapp_logo)
    private val termsAndPolicy: TextView by bindView(R.id.tv_terms_and_policy)
    private val allowButton: Button by bindView(R.id.ok)
    private val messageTV: TextView by bindView(R.id.message)
    private val descriptionTV: TextView by bindView(R.id.description)
    private val userFieldsTV: TextView by bindView(R.id.user_fields)
    private val userFieldsContainer: ViewGroup by bindView(R.id.user_fields_container)

    private var cancelListener: (() -> Unit)? = null
    private var allowClickListener: (() -> Unit)? = null

    override fun getTheme() = R.style.Boxo_BottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // When the dialog shows, the sheet's window is allowed to draw under the system bars. This
        // is why the cancel button gets a bottom margin equal to the navigation bar height further
        // down.
        dialog.setOnShowListener { dialogInterface ->
            val window = (dialogInterface as BottomSheetDialog).window ?: return@setOnShowListener
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        return dialog
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val miniappInfo = miniappSettings.miniappInfo
        val hostappInfo = miniappSettings.hostappInfo

        // Night mode uses the dark-mode logo and day mode the normal one, with no fallback between
        // them. A blank value for the current mode leaves the image view as laid out.
        val isNightMode = requireContext().isDarkMode()
        if (isNightMode) {
            if (!miniappInfo.darkModeLogo.isNullOrBlank()) {
                val logo = miniappInfo.darkModeLogo
                SingletonImageLoader.get(miniappLogo.context).enqueue(
                    ImageRequest.Builder(miniappLogo.context).data(logo).target(miniappLogo).build()
                )
            }
        } else {
            if (!miniappInfo.logo.isNullOrBlank()) {
                val logo = miniappInfo.logo
                SingletonImageLoader.get(miniappLogo.context).enqueue(
                    ImageRequest.Builder(miniappLogo.context).data(logo).target(miniappLogo).build()
                )
            }
        }

        // Titles may use "%@" as the placeholder for the miniapp name
        val miniappName = config.title.ifBlank {
            Boxo.config.consentScreenConfig.title
        }.ifBlank {
            // After the fallback chain, "%@" becomes "%s" so format can insert the name. For
            // example, "Allow %@" with the name "Shop" gives "Allow Shop".
            getString(R.string.boxo_auth_dialog_title)
        }.replace("%@", "%s").format(miniappInfo.name)
        messageTV.text = miniappName

        // Keeps the cancel button above the navigation bar that the sheet now overlaps, plus 16 dp
        // of spacing.
        cancelButton.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)

        (if (miniappInfo.requiredFields.isEmpty()) {
            // With no required fields, the field list is hidden and a general description is
            // shown. Otherwise, the second description and the field list are shown, and the
            // chosen text is set on descriptionTV.
            config.noRequiredFieldsDescription.ifBlank {
                Boxo.config.consentScreenConfig.noRequiredFieldsDescription
            }.ifBlank {
                getString(R.string.boxo_auth_dialog_desc)
            }.also {
                userFieldsContainer.isVisible = false
            }
        } else {
            config.requiredFieldsDescription.ifBlank {
                Boxo.config.consentScreenConfig.requiredFieldsDescription
            }.ifBlank {
                getString(R.string.boxo_auth_dialog_desc_2)
            }.also {
                userFieldsContainer.isVisible = true
                // Each field gets a "●  " bullet and its own line, and the last trailing newline
                // is removed. For example, name and email become "●  name\n●  email".
                userFieldsTV.text =
                    miniappInfo.requiredFields.joinToString(separator = "●  ", prefix = "●  ") { "$it\n" }
                        .removeSuffix("\n")
            }
        }).let {
            descriptionTV.text = it
        }

        // consentText is parsed as HTML, and LinkMovementMethod makes its links tappable.
        termsAndPolicy.text = HtmlCompat.fromHtml(hostappInfo.consentText, FROM_HTML_MODE_COMPACT)
        termsAndPolicy.movementMethod = LinkMovementMethod.getInstance()

        cancelButton.text = config.cancelButtonTitle.ifBlank {
            Boxo.config.consentScreenConfig.cancelButtonTitle
        }.ifBlank {
            getString(R.string.boxo_login_cancel)
        }
        // The button calls dialog.cancel(), so both this button and any other cancel of the dialog
        // reach cancelListener through the one OnCancelListener.
        cancelButton.setOnClickListener { dialog?.cancel() }
        dialog?.setOnCancelListener { cancelListener?.invoke() }

        allowButton.text = config.allowButtonTitle.ifBlank {
            Boxo.config.consentScreenConfig.allowButtonTitle
        }.ifBlank {
            getString(R.string.boxo_login_allow)
        }
        // Allow only invokes the listener, so the sheet stays open unless the listener closes it.
        allowButton.setOnClickListener { allowClickListener?.invoke() }

        // The tint is applied only when primaryColor is non-blank. Color.parseColor throws
        // IllegalArgumentException for a string it can't parse.
        if (miniappSettings.colors.primaryColor.isNotBlank()) {
            allowButton.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(miniappSettings.colors.primaryColor)
            )
        }

        expanded()
    }

    /**
     * Only one listener is kept, and setting a new one replaces the earlier one.
     */
    fun setOnCancelListener(listener: () -> Unit){
        cancelListener = listener
    }

    fun setOnAllowClickListener(listener: () -> Unit){
        allowClickListener = listener
    }
}
