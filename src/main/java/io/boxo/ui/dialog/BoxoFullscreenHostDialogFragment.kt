/*
 * A DialogFragment base that shows one content fragment full-screen. Subclasses supply the
 * fragment through createContentFragment. The dialog inflates its container layout, adds the
 * fragment only on first creation and applies the full-screen window settings each time it starts.
 */
package io.boxo.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.boxo.R
import io.boxo.utils.extensions.applyBoxoFullscreenDialogWindow

/**
 * A full-screen dialog that shows the fragment of [createContentFragment] in
 * R.id.boxo_dialog_container.
 */
abstract class BoxoFullscreenHostDialogFragment : DialogFragment() {

    abstract fun createContentFragment(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so the frameless BoxoDialogTheme applies to
        // it.
        setStyle(STYLE_NO_FRAME, R.style.BoxoDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.boxo_dialog_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the child manager restores the content fragment itself.
        if (savedInstanceState == null) {
            // commitNow adds the fragment synchronously, so it is attached by the time
            // onViewCreated returns.
            childFragmentManager.beginTransaction()
                .replace(R.id.boxo_dialog_container, createContentFragment())
                .commitNow()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart has shown the dialog and its window exists, and again on every
        // later start.
        applyBoxoFullscreenDialogWindow()
    }
}
