/*
 * Builds MiniappSettingsViewModel for one appId from ServiceLocator's network service, permissions
 * and storage.
 */
package io.boxo.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import io.boxo.ServiceLocator

internal class MiniappSettingsViewModelFactory(private val appId: String) : ViewModelProvider.Factory {

    /**
     * The same view model type is returned for any modelClass, cast to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        MiniappSettingsViewModel(
            appId,
            ServiceLocator.networkService,
            ServiceLocator.permissions,
            ServiceLocator.storage
        ) as T
}
