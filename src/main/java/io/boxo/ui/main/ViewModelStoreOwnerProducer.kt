/*
 * Casts the wrapped producer's result to ViewModelStoreOwner; any other type throws
 * ClassCastException.
 */
package io.boxo.ui.main

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProducer(private val ownerProducer: () -> Any) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
