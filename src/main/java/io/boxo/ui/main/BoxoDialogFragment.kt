/*
 * Shows a Miniapp in a frameless full-screen dialog. newInstance stores the app id and the
 * animation name in the arguments. onViewCreated places a BoxoFragment for that id in the dialog
 * container, or dismisses the dialog when no id is present. onStart then sets up the window: its
 * animation, edge-to-edge insets, full size and a dim behind it. recreateMiniappContent swaps in a
 * fresh BoxoFragment synchronously, between paired Boxo begin and end recreate calls.
 */
package io.boxo.ui.main

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StyleRes
import androidx.fragment.app.DialogFragment
import io.boxo.R
import io.boxo.data.models.PageAnimation
import io.boxo.sdk.Boxo
import io.boxo.utils.extensions.applyEdgeToEdgeInsets

/**
 * Full-screen dialog Fragment that hosts a Miniapp inside a [BoxoFragment].
 */
class BoxoDialogFragment : DialogFragment() {

    /**
     * A missing name, or one that valueOf rejects with an exception caught by runCatching, falls
     * back to BOTTOM_TO_TOP; an unknown name such as "SLIDE" ends up as BOTTOM_TO_TOP.
     */
    private fun resolvePageAnimation(): PageAnimation {
        val name = arguments?.getString(ARG_PAGE_ANIMATION) ?: return PageAnimation.BOTTOM_TO_TOP
        return runCatching { PageAnimation.valueOf(name) }.getOrDefault(PageAnimation.BOTTOM_TO_TOP)
    }

    /**
     * This when covers every PageAnimation constant, so a new constant will not compile until it
     * is given a window animation style here.
     */
    @StyleRes
    private fun windowAnimationStyleRes(pageAnimation: PageAnimation): Int = when (pageAnimation) {
        PageAnimation.BOTTOM_TO_TOP -> R.style.Boxo_DialogWindowAnimation_BottomToTop
        PageAnimation.TOP_TO_BOTTOM -> R.style.Boxo_DialogWindowAnimation_TopToBottom
        PageAnimation.LEFT_TO_RIGHT -> R.style.Boxo_DialogWindowAnimation_LeftToRight
        PageAnimation.RIGHT_TO_LEFT -> R.style.Boxo_DialogWindowAnimation_RightToLeft
        PageAnimation.FADE_IN -> R.style.Boxo_DialogWindowAnimation_FadeIn
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate so that it is already in place when the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.BoxoDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.boxo_dialog_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an app id there is nothing to host, so the dialog closes itself; dismissing with
        // state loss allowed avoids a failure if state has already been saved.
        val appId = arguments?.getString(ARG_APP_ID) ?: run {
            dismissAllowingStateLoss()
            return
        }
        // The child is added only on first creation, because after a restore the child fragment
        // manager brings back the existing BoxoFragment, and replacing it would throw that
        // fragment away.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.boxo_dialog_container, BoxoFragment.newInstance(appId))
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, and these settings are applied again on every
        // start.
        dialog?.window?.apply {
            setWindowAnimations(windowAnimationStyleRes(resolvePageAnimation()))
            applyEdgeToEdgeInsets()
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setGravity(Gravity.FILL)
            @Suppress("DEPRECATION")
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            attributes = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
                gravity = Gravity.FILL
                horizontalMargin = 0f
                verticalMargin = 0f
                // Together with FLAG_DIM_BEHIND, this dims whatever is behind the dialog to half
                // strength.
                dimAmount = 0.5f
            }
            // These flags let the window lay out over the whole screen and draw the system bar
            // backgrounds itself.
            addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )
            // The resize soft input mode is set only below API 30 (R).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The dialog's window lies outside the host activity's views, so the fragment's hidden
        // state is copied onto the window's decor view.
        dialog?.window?.decorView?.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * Replaces the hosted Miniapp fragment with a new instance for the same app id.
     */
    internal fun recreateMiniappContent() {
        // Without an app id this does nothing.
        val appId = arguments?.getString(ARG_APP_ID) ?: return
        Boxo.beginMiniappFragmentRecreate(appId)
        try {
            // The synchronous commit ensures the replacement is complete before
            // endMiniappFragmentRecreate runs.
            childFragmentManager.beginTransaction()
                .replace(R.id.boxo_dialog_container, BoxoFragment.newInstance(appId))
                .commitNowAllowingStateLoss()
        } finally {
            // Placed in finally so the end call pairs with the begin call even when the commit
            // throws.
            Boxo.endMiniappFragmentRecreate(appId)
        }
    }

    companion object {
        private const val ARG_APP_ID = "boxo_app_id"
        private const val ARG_PAGE_ANIMATION = "boxo_page_animation"

        /**
         * The arguments survive fragment recreation; the animation is stored by enum name, which
         * resolvePageAnimation parses back.
         */
        fun newInstance(
            appId: String,
            pageAnimation: PageAnimation
        ): BoxoDialogFragment = BoxoDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_APP_ID, appId)
                putString(ARG_PAGE_ANIMATION, pageAnimation.name)
            }
        }
    }
}
