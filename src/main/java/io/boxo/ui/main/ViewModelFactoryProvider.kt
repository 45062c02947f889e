package io.boxo.ui.main

import androidx.lifecycle.ViewModelProvider

private class ViewModelFactoryProvider(private val fragment: BoxoFragment) : () -> ViewModelProvider.Factory {
    /**
     * When the arguments lack "boxo_app_id", the factory gets an empty string instead of null.
     */
    override fun invoke() = BoxoViewModelFactory(
        fragment.arguments?.getString("boxo_app_id") ?: "",
    )
}
