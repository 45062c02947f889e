package io.boxo.ui.main

import androidx.lifecycle.ViewModelProvider

private class ViewModelFactoryProvider(private val activity: BoxoActivity) : () -> ViewModelProvider.Factory {
    /**
     * When the intent lacks "boxo_app_id", the factory gets an empty string instead of null.
     */
    override fun invoke() = BoxoViewModelFactory(
        activity.intent.getStringExtra("boxo_app_id") ?: "",
    )
}
