/*
 * Serves as the chrome client for an embedded WebView: it answers file chooser, camera,
 * geolocation and protected-media requests, and hosts popup windows. File and camera requests
 * start intents through the injected launchForResult, and the outcome goes back to the page
 * through the ValueCallback. A popup opened by onCreateWindow becomes a child WebView inside the
 * parent view. The popup keeps loading social-login hosts, while any other URL closes it and loads
 * in the parent. parentWebView and webViewForAuth are shared between onCreateWindow, the popup's
 * clients, closeWebViewForAuth and authWebViewBackPress.
 */
package io.boxo.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import io.boxo.ui.dialog.ImageTypeDialog
import io.boxo.utils.Permissions
import io.boxo.utils.getWebUrl

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@Suppress("PropertyName")
abstract class BoxoWebViewClient(
    private val fragment: Fragment,
    private val permissions: Permissions,
    private val launchForResult: (Intent, (result: ActivityResult) -> Unit) -> Unit
) : WebChromeClient() {

    /**
     * Set in onCreateWindow; it hosts the popup as a child view and receives URLs that leave the
     * popup.
     */
    private var parentWebView: WebView? = null
    /**
     * Non-null only from onCreateWindow until closeWebViewForAuth, so authWebViewBackPress uses it
     * to decide whether it handles back.
     */
    private var webViewForAuth: WebView? = null

    private fun showMediaCaptureOrFilePicker(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ) {
        // Dismissal and both failure callbacks of permissions.camera report null, so the page is
        // not left waiting on the chooser.
        val dialog = ImageTypeDialog().apply {
            onFileClick = { openFilePicker(filePathCallback, fileChooserParams) }
            onCameraClick = {
                if (permissions.hasCameraPermission()) {
                    openImageCapturePicker(filePathCallback)
                } else {
                    permissions.camera(
                        fragment,
                        { openImageCapturePicker(filePathCallback) },
                        { filePathCallback.onReceiveValue(null) },
                        { filePathCallback.onReceiveValue(null) }
                    )
                }
            }
            onDismiss = {
                filePathCallback.onReceiveValue(null)
            }
        }
        dialog.show(fragment.requireActivity().supportFragmentManager, "dialog_file")
    }

    private fun openImageCapturePicker(filePathCallback: ValueCallback<Array<Uri>>) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If the temp file or its content URI cannot be created, null is reported and the camera
        // is never launched.
        val uri = try {
            createImageFileUri()
        } catch (e: Exception) {
            filePathCallback.onReceiveValue(null)
            return
        }
        // The camera writes the photo to this URI, so the result intent's data is ignored and the
        // same uri is returned on RESULT_OK.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        launchForResult(intent) { result ->
            filePathCallback.onReceiveValue(if (result.resultCode == Activity.RESULT_OK) arrayOf(uri) else null)
        }
    }

    private fun openFilePicker(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ) {
        // Any Throwable from building or launching the intent is turned into a null result.
        try {
            val intent = fileChooserParams.createIntent()
            launchForResult(intent) { result ->
                val results = FileChooserParams.parseResult(result.resultCode, result.data)
                filePathCallback.onReceiveValue(results)
            }
        } catch (e: Throwable) {
            filePathCallback.onReceiveValue(null)
        }
    }

    private fun createImageFileUri(): Uri {
        val activity = fragment.requireActivity()
        val file = createImageFile(activity)
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws and the caller reports null.
        return FileProvider.getUriForFile(
            activity,
            activity.packageName + ".boxo.provider",
            file
        )
    }

    private fun createImageFile(activity: Activity): File {
        // The second-resolution timestamp plus createTempFile's random digits keep names distinct
        // even for two captures in the same second.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = File(activity.cacheDir, "boxo")
        // mkdir creates just this one level, which suffices because cacheDir already exists.
        if (!storageDir.exists()) storageDir.mkdir()
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
    }

    private fun initWebViewForAuth() {
        // Does nothing if no popup exists, so it must run after webViewForAuth is assigned.
        webViewForAuth?.let {
            it.settings.javaScriptEnabled = true
            // Drops the "; wv" token that marks the user agent as a WebView.
            it.settings.userAgentString = it.settings.userAgentString.replace("; wv", "")

            it.webChromeClient = object : WebChromeClient() {
                // A page calling window.close() in the popup detaches it from the parent.
                override fun onCloseWindow(window: WebView) {
                    closeWebViewForAuth()
                    super.onCloseWindow(window)
                }
            }

            it.webViewClient = object : WebViewClient() {
                // The older overload serves older Android versions; both overloads go through load
                // so they behave the same.
                @Deprecated("For old android versions")
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    return load(view, url)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest
                ): Boolean {
                    return load(view, request.getWebUrl())
                }

                // Social login hosts stay in the popup; anything else closes it and opens in the parent view
                private fun load(view: WebView?, url: String?): Boolean {
                    if (url != null && URLUtil.isNetworkUrl(url)) {
                        // The dot before the host is required, so "notgoogle.com" does not match
                        // "google.com".
                        val host = Uri.parse(url).host!!
                        // The host itself or one of its subdomains, such as accounts.google.com,
                        // stays in the popup. Returning false lets the popup load the page itself.
                        if (socialHosts.any { host == it || host.endsWith(".$it") }) {
                            return false
                        }
                    }
                    // Returning true cancels the load in the popup, which is already removed by
                    // then.
                    closeWebViewForAuth()
                    val parentView = parentWebView
                    if (url != null && parentView != null) {
                        parentView.loadUrl(url)
                    }
                    return true
                }
            }
        }
    }

    private fun closeWebViewForAuth() {
        // The popup is only detached and forgotten here, not destroyed.
        parentWebView?.removeView(webViewForAuth)
        webViewForAuth = null
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        val resources = request?.resources
        if (request != null && resources != null) {
            // The first protected-media entry found is granted by itself, even if other resources
            // were requested; requests without one fall to the default handler, which denies.
            for (resource in resources) {
                if (resource == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID) {
                    request.grant(arrayOf(resource))
                    return
                }
            }
        }
        super.onPermissionRequest(request)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val acceptTypes = fileChooserParams.acceptTypes

        if (fileChooserParams.isCaptureEnabled && acceptTypes!!.contains("image/*")) {
            showMediaCaptureOrFilePicker(filePathCallback, fileChooserParams)
        } else {
            openFilePicker(filePathCallback, fileChooserParams)
        }
        // Returning true tells WebView that this client now owns filePathCallback.
        return true
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // Order matters: the popup is stored, added and configured before it is handed to the
        // transport, and sendToTarget then lets WebView load the new window into it.
        parentWebView = view
        webViewForAuth = WebView(fragment.requireContext()).also {
            it.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        view.addView(webViewForAuth)

        initWebViewForAuth()
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.setWebView(webViewForAuth)
        resultMsg.sendToTarget()
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // The third argument is false, so the decision is not retained and the origin is prompted
        // again next time.
        permissions.location(
            fragment,
            { callback?.invoke(origin, true, false) },
            { callback?.invoke(origin, false, false) },
            { callback?.invoke(origin, false, false) }
        )
    }

    override fun getDefaultVideoPoster(): Bitmap {
        // A blank 10x10 bitmap serves as the poster shown before a video starts.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    /**
     * Returns true whenever a popup exists, going back in its history or closing it from its first
     * page; false leaves back handling to the caller.
     */
    fun authWebViewBackPress(): Boolean {
        webViewForAuth?.let {
            return if (it.canGoBack()) {
                it.goBack()
                true
            } else {
                closeWebViewForAuth()
                true
            }
        }

        return false
    }

    companion object {
        /**
         * Entries match themselves and their subdomains, so "appleid.apple.com" does not cover
         * plain "apple.com".
         */
        private val socialHosts = listOf(
            "facebook.com",
            "google.com",
            "twitter.com",
            "appleid.apple.com"
        )
    }
}
