/*
 * Connects UI requests from a mini app's JavaScript side to the native views of a BoxoFragment,
 * and reports user actions back by passing JavaScript strings from JSFunctions to
 * evaluateJavascript. The host calls onCreate to wire listeners, initAppbar with the content view,
 * and ready once the app is shown. The IUIEvents overrides then set up the tab bar, app bar,
 * action buttons and pull-to-refresh, or open dialogs, the QR reader and the gallery. Views are
 * reached through bindView delegates on the fragment's layout. Every asynchronous result comes
 * back through an evaluateJavascript call.
 */
package io.boxo.events

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment

import io.boxo.R
import io.boxo.data.models.ActionButtonPosition
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.js.JSFunctions
import io.boxo.js.events.IUIEvents
import io.boxo.js.params.ActionButton
import io.boxo.js.params.ActionSheet
import io.boxo.js.params.Alert
import io.boxo.js.params.NavigationBar
import io.boxo.js.params.PullToRefresh
import io.boxo.js.params.TabBar
import io.boxo.ui.dialog.show
import io.boxo.ui.dialog.BoxoPermissionDialog
import io.boxo.ui.dialog.LoadingDialog
import io.boxo.ui.dialog.Permission
import io.boxo.ui.main.BoxoFragment
import io.boxo.ui.main.BoxoViewModel
import io.boxo.ui.view.ActionButtonsView
import io.boxo.ui.view.BottomTabLayout
import io.boxo.ui.view.BoxoAppBar
import io.boxo.ui.view.FloatingActionButtonsView
import io.boxo.ui.view.PullToRefreshLayout
import io.boxo.utils.ActivityResultHelper
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.changeStatusTheme

internal class UiEvents(
    private val fragment: BoxoFragment,
    private val viewModel: BoxoViewModel,
    private val jsFunctions: JSFunctions,
    private val permissionsStorage: IBoxoPermissions,
    private val forResult: ActivityResultHelper,
    private val evaluateJavascript: (String) -> Unit,
) : IUIEvents {

    /**
     * Built on first use, so requireContext runs only when loadingIndicator is first called, and
     * the fragment must be attached by then.
     */
    private val loadingDialog by lazy { LoadingDialog(fragment.requireContext()) }

    private val root by fragment.bindView<View>(R.id.root)
    private val bottomNav by fragment.bindView<BottomTabLayout>(R.id.bottom_nav)
    private val appBar by fragment.bindView<BoxoAppBar>(R.id.app_bar)
    private val statusBar by fragment.bindView<View>(R.id.status_bar)
    private val navStatusBar by fragment.bindView<View>(R.id.nav_status_bar)
    private val actionButtons by fragment.bindView<ActionButtonsView>(R.id.action_buttons)
    private val floatingActionButtons by fragment.bindView<FloatingActionButtonsView>(R.id.floating_action_buttons)
    private val pullLayout by fragment.bindView<PullToRefreshLayout>(R.id.pull_layout)
    private val pullContent by fragment.bindView<FrameLayout>(R.id.pull_layout_container)
    private val pullText by fragment.bindView<TextView>(R.id.pull_refresh_text)
    private val pullProgress by fragment.bindView<ProgressBar>(R.id.pull_refresh_progress)

    /**
     * Registered in onCreate, so each bottom tab click becomes the JavaScript call that
     * JSFunctions builds for that tab id.
     */
    private fun onClickTab(tabId: Int) =
        evaluateJavascript(jsFunctions.getFunctionForTab(tabId))

    fun onCreate() {
        bottomNav.tabClickListener = ::onClickTab
        // Pull-to-refresh stays off until setPullToRefresh enables it.
        pullLayout.isEnabled = false
        appBar.statusBarColor = { statusBar.setBackgroundColor(it) }
        appBar.statusBarThemeFromColor = {
            if (fragment.isAdded) {
                // The icon theme goes to the window of the parent DialogFragment's dialog. If
                // there is no such parent, dialog or window, the safe calls make this do nothing,
                // and the isAdded check skips it once the fragment is detached.
                val window = (fragment.parentFragment as? DialogFragment)?.dialog?.window
                window?.changeStatusTheme(it)
            }
        }
        // Kept hidden until ready or setTabBar decides whether the strip should show.
        navStatusBar.isGone = true
    }

    fun ready() {
        // In fullscreen mode the strip under the navigation area stays hidden; otherwise it is
        // shown.
        navStatusBar.isGone = viewModel.isFullscreen()
        appBar.ready()
    }

    fun initAppbar(contentView: View) {
        // post queues the setup on the view's message queue, so init runs after the current work
        // and not during this call.
        appBar.post {
            appBar.init(
                view = contentView,
                isFullscreen = viewModel.isFullscreen(),
                statusBarBackground = viewModel.getDefaultStatusBar()
            )
            appBar.setNavigationOnClickListener {
                fragment.onBackPress()
            }
        }
    }

    override fun setTabBar(tabBar: TabBar) {
        bottomNav.set(tabBar)
        // The strip follows the visibility that bottomNav.set just gave the tab bar.
        navStatusBar.isVisible = bottomNav.isVisible
        // Only a non-null background is applied, parsed by Color.parseColor, e.g. "#336699".
        tabBar.options?.background?.let { navStatusBar.setBackgroundColor(Color.parseColor(it)) }
    }

    override fun setNavigationBar(navigationBar: NavigationBar) = appBar.set(navigationBar)

    override fun setActionButtons(actionButton: ActionButton) {
        // Only one of the two button views is used. The miniapp setting picks it, and the other is
        // hidden.
        if (viewModel.miniappSettings.actionButtonPosition == ActionButtonPosition.FLOATING) {
            floatingActionButtons.set(actionButton)
            actionButtons.isGone = true
        } else {
            actionButtons.set(actionButton)
            floatingActionButtons.isGone = true
        }
    }

    override fun setPullToRefresh(pullToRefresh: PullToRefresh) {
        pullLayout.isEnabled = pullToRefresh.enabled
        // Any refresh in progress is ended before the layout is set up again.
        pullLayout.stop()
        if (pullToRefresh.enabled) {
            if (pullToRefresh.backgroundColor.isNotBlank()) {
                // runCatching drops a color string that parseColor rejects, so the previous
                // background stays.
                runCatching {
                    pullContent.setBackgroundColor(Color.parseColor(pullToRefresh.backgroundColor))
                }
            }
            if (pullToRefresh.textColor.isNotBlank()) {
                runCatching {
                    val color = Color.parseColor(pullToRefresh.textColor)
                    pullText.setTextColor(color)
                    pullProgress.indeterminateTintList = ColorStateList.valueOf(color)
                }
            }
            // At a pull of exactly 1.0 the release text shows. Any other value, null included,
            // shows the pull text. Blank custom text falls back to the string resource.
            pullLayout.setOnPullListener { _, percent, _ ->
                pullProgress.isGone = true
                pullText.text = if (percent?.toDouble() != 1.0) {
                    pullToRefresh.pullText.ifBlank {
                        fragment.getString(R.string.boxo_pull_refresh_pull)
                    }
                } else {
                    pullToRefresh.releaseText.ifBlank {
                        fragment.getString(R.string.boxo_pull_refresh_release)
                    }
                }
            }
            pullLayout.setOnTriggerListener { type ->
                // 1 marks the refreshing state
                if (type == 1) {
                    pullProgress.isVisible = true
                    pullText.text = pullToRefresh.loadingText.ifBlank {
                        fragment.getString(R.string.boxo_pull_refresh_loading)
                    }
                    // After this the JavaScript side is told a refresh started; it ends it later
                    // through stopPullToRefresh.
                    evaluateJavascript(jsFunctions.startPullToRefresh())
                }
            }
        }
    }

    override fun stopPullToRefresh() {
        pullLayout.stop()
    }

    override fun loadingIndicator(show: Boolean) {
        loadingDialog.show(show)
    }

    override fun showQrCodeReader() {
        // Camera consent is stored per appId. With consent the reader opens at once. Otherwise a
        // dialog asks: OK opens the reader, and dismissing reports failure to JavaScript.
        if (permissionsStorage.hasCameraPermission(viewModel.appId)) {
            openScanner()
        } else {
            BoxoPermissionDialog(viewModel.miniappSettings.miniappInfo, Permission.CAMERA)
                .setOnOkClickListener { openScanner() }
                .setOnDismissClickListener {
                    evaluateJavascript(jsFunctions.getFuncQRCodeReaderFailed())
                }.show(fragment.childFragmentManager, "dialog_permission")
        }
    }

    /**
     * A null scan result is reported as a failure rather than as a result.
     */
    private fun openScanner() = forResult.openQrCodeReader {
        if (it != null) {
            evaluateJavascript(jsFunctions.getFuncQRCodeReaderResult(it))
        } else {
            evaluateJavascript(jsFunctions.getFuncQRCodeReaderFailed())
        }
    }.also {
        // Runs after the reader is launched and records camera consent for this appId, so later
        // calls skip the dialog.
        permissionsStorage.allowCameraPermission(viewModel.appId)
    }

    override fun showActionSheet(actionSheet: ActionSheet) =
        actionSheet.show(fragment.requireContext()) {
            evaluateJavascript(jsFunctions.actionSheetItemClick(it))
        }

    /**
     * The alert's id and the index of the pressed button are both sent back so the script can tell
     * alerts and buttons apart.
     */
    override fun showAlert(alert: Alert) = alert.show(fragment.requireContext()) { id, index ->
        evaluateJavascript(jsFunctions.alertButtonClick(id, index))
    }

    override fun showGallery(images: List<String>) {
        // The gallery's result is handed back to JavaScript through showImagesResult.
        forResult.openImageGallery(images) {
            evaluateJavascript(jsFunctions.showImagesResult(it))
        }
    }

    override fun setBackgroundColor(color: String) {
        // The string is parsed by Color.parseColor, e.g. "#FFFFFF" for white.
        root.setBackgroundColor(Color.parseColor(color))
    }

    override fun setStatusBarColor(color: String) {
        // Reuses the navigation bar path with only background set; every other NavigationBar field
        // keeps its default.
        appBar.set(NavigationBar(background = color))
    }
}
