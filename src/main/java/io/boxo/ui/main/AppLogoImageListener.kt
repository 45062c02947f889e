/*
 * Coil image request listener that shows the app logo view only after its image loads; start,
 * cancel and error callbacks leave the logo as it is.
 */
package io.boxo.ui.main

import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import io.boxo.utils.extensions.show

class AppLogoImageListener(private val fragment: BoxoFragment) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {
        // ignore
    }

    override fun onCancel(request: ImageRequest) {
        // ignore
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        // ignore
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // Any exception thrown while showing the logo is caught here and never leaves the
        // callback.
        runCatching { fragment.appLogo.show() }
    }
}
