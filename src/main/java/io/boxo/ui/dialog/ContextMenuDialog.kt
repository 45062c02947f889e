/*
 * Shows a miniapp's context menu in a bottom sheet with about, reload, clear-cache, settings and
 * report items. The constructor picks the icon set through style and decides whether settings,
 * clear cache and about appear. Each item closes the sheet through cancel() and then runs the
 * callback stored through its setter. Cancelling by any path also runs onDismiss. The window draws
 * edge to edge once shown, so the item list is lifted above the navigation bar by hand.
 */
package io.boxo.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.boxo.R
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.expanded
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.show
import io.boxo.utils.extensions.toPx

class ContextMenuDialog(
    private val style: String,
    private val settings: Boolean,
    private val clearCacheEnabled: Boolean,
    private val aboutPageEnabled: Boolean
) : BottomSheetDialogFragment() {

    private val aboutBtn by bindView<TextView>(R.id.about_miniapp)
    private val reloadBtn by bindView<TextView>(R.id.reload_miniapp)
    private val clearCacheBtn by bindView<TextView>(R.id.clear_cache)
    private val settingsBtn by bindView<TextView>(R.id.settings)
    private val reportBtn by bindView<TextView>(R.id.report)
    private val itemsView by bindView<View>(R.id.items_view)
    /**
     * Callbacks are nullable and read only when clicked, so a null value or one never set makes
     * the click just close the menu.
     */
    private var onDismiss: (() -> Unit)? = null
    private var onAboutClick: (() -> Unit)? = null
    private var onReloadClick: (() -> Unit)? = null
    private var onClearCacheClick: (() -> Unit)? = null
    private var onSettingsClick: (() -> Unit)? = null
    private var onReportClick: (() -> Unit)? = null

    /**
     * Going through cancel() rather than dismiss() makes every item click also trigger the cancel
     * listener that runs onDismiss.
     */
    private fun cancel() {
        dialog?.cancel()
    }

    fun setOnAboutClick(onAboutClick: (() -> Unit)?) {
        this.onAboutClick = onAboutClick
    }

    fun setOnReloadClick(onReloadClick: (() -> Unit)?) {
        this.onReloadClick = onReloadClick
    }

    fun setOnClearCacheClick(onClearCacheClick: (() -> Unit)?) {
        this.onClearCacheClick = onClearCacheClick
    }

    fun setOnSettingsClick(onSettingsClick: (() -> Unit)?) {
        this.onSettingsClick = onSettingsClick
    }

    fun setOnReportClick(onReportClick: (() -> Unit)?) {
        this.onReportClick = onReportClick
    }

    fun setOnDismiss(onDismiss: (() -> Unit)?) {
        this.onDismiss = onDismiss
    }

    /**
     * The layout is inflated here rather than through the superclass constructor, which this class
     * calls without a layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.boxo_dialog_context_menu, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setOnShowListener { dialog ->
                val window = (dialog as BottomSheetDialog).window ?: return@setOnShowListener
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                WindowCompat.setDecorFitsSystemWindows(window, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Installed on the dialog itself, so it covers back presses and outside taps as well as
        // the item clicks that call cancel().
        dialog?.setOnCancelListener { onDismiss?.invoke() }

        itemsView.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)

        // Puts the icon in the start slot, which is left in right-to-left layouts, and clears the
        // top, end and bottom drawables of the item.
        fun setDrawable(view: TextView, @DrawableRes res: Int) {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), res),
                null,
                null,
                null
            )
        }

        // Only the exact string "style_1" swaps in its icons; any other style keeps the drawables
        // from the layout. The report item keeps its layout icon in both cases.
        if(style == "style_1") {
            setDrawable(aboutBtn, R.drawable.boxo_menu_style1_ic_info)
            setDrawable(reloadBtn, R.drawable.boxo_menu_style1_ic_refresh)
            setDrawable(clearCacheBtn, R.drawable.boxo_menu_style1_ic_clear)
            setDrawable(settingsBtn, R.drawable.boxo_menu_style1_ic_settings)
        }


        // The menu is cancelled before the callback runs, so a callback that opens another screen
        // or dialog does not leave this menu on top.
        aboutBtn.setOnClickListener {
            cancel()
            onAboutClick?.invoke()
        }
        reloadBtn.setOnClickListener {
            cancel()
            onReloadClick?.invoke()
        }
        clearCacheBtn.setOnClickListener {
            cancel()
            onClearCacheClick?.invoke()
        }
        settingsBtn.setOnClickListener {
            cancel()
            onSettingsClick?.invoke()
        }
        reportBtn.setOnClickListener {
            cancel()
            onReportClick?.invoke()
        }
        // Only these three items depend on constructor flags; reload and report are always left as
        // the layout sets them.
        settingsBtn.show(settings)
        clearCacheBtn.show(clearCacheEnabled)
        aboutBtn.show(aboutPageEnabled)
        expanded()
    }

}
