/*
 * Extensions for bottom sheet dialog fragments: a view binding that forwards to the fragment form
 * of bindView, and a call that opens the sheet fully.
 */
package io.boxo.utils

import android.view.View
import androidx.annotation.IdRes
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.boxo.utils.extensions.bindView as bindFragmentView

fun <V : View> BottomSheetDialogFragment.bindView(@IdRes idRes: Int): Lazy<V> = bindFragmentView(idRes)

/** Opens the sheet fully instead of at its peek height. */
fun BottomSheetDialogFragment.expanded() {
    (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
}
