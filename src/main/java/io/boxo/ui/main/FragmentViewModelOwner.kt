/*
 * Returns the same fragment it was built with on every call.
 */
package io.boxo.ui.main

import androidx.fragment.app.Fragment

class FragmentViewModelOwner(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
