/*
 * Builds the view model factory from the fragment's boxo_app_id argument, and an absent value
 * becomes empty, which the factory rejects.
 */
package io.boxo.ui.main

import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryInitializer(private val fragment: BoxoFragment) : () -> ViewModelProvider.Factory {
    override operator fun invoke(): ViewModelProvider.Factory {
        val appId = fragment.requireArguments().getString("boxo_app_id") ?: ""
        return BoxoViewModelFactory(appId)
    }
}
