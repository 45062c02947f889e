/*
 * Builds the view model for one appId, supplying network, storage, permissions and context from
 * ServiceLocator plus the Boxo object.
 */
package io.boxo.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import io.boxo.ServiceLocator
import io.boxo.sdk.Boxo

internal class BoxoViewModelFactory(private val appId: String) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras) =
        if (appId.isBlank())
            /**
             * A blank appId fails before the class is checked, and a missing fragment argument
             * reaches here as an empty string.
             */
            throw IllegalArgumentException("appId must not be blank")
        else
            if (modelClass == BoxoViewModel::class.java)
                /**
                 * The cast to T holds because modelClass equals BoxoViewModel on this branch.
                 */
                BoxoViewModel(
                    appId,
                    ServiceLocator.networkService,
                    ServiceLocator.storage,
                    ServiceLocator.permissions,
                    Boxo,
                    ServiceLocator.context
                ) as T
            else
                throw IllegalArgumentException("Unknown ViewModel class $modelClass")
}
