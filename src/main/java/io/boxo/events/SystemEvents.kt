/*
 * Turns requests coming from a JavaScript bridge into Android actions: it reports device and
 * display facts back through the evaluateJavascript callback, starts eSIM installation, queues
 * downloads into the public Downloads folder, and shares text, data URLs or remote files through a
 * chooser. Shared files are written under the app cache folder "boxo" and exposed as content URIs
 * through a FileProvider. Remote shares run the blocking download on an IO coroutine while the
 * loading dialog is shown and dismissed on the main thread. Nearly every path calls
 * requireContext, which throws when the fragment is not attached.
 */
package io.boxo.events

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.telephony.euicc.EuiccManager
import android.util.Base64
import android.view.WindowManager
import android.content.res.Resources

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import io.boxo.ServiceLocator
import io.boxo.js.JSFunctions
import io.boxo.js.events.ISystemEvents
import io.boxo.ui.dialog.LoadingDialog
import io.boxo.ui.main.BoxoFragment
import io.boxo.utils.Permissions
import io.boxo.utils.UiConst

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Replies to JavaScript are built by jsFunctions and handed to evaluateJavascript as script text;
 * the fragment supplies context, resources, lifecycle scope and the eSIM activity launcher.
 */
class SystemEvents(
    private val fragment: BoxoFragment,
    private val permissions: Permissions,
    private val jsFunctions: JSFunctions,
    private val evaluateJavascript: (js: String) -> Unit
) : ISystemEvents {

    /**
     * Both lazy values are created on first use, so the fragment must be attached at that moment,
     * not at construction.
     */
    private val locationManager: LocationManager by lazy { fragment.requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(fragment.requireContext()) }

    /**
     * Only the GPS provider is checked, so a device with network location alone reports location
     * as disabled.
     */
    private fun isLocationEnabled() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * Support is reported only from API 28 upward and only when an EuiccManager exists and says it
     * is enabled; a failed service lookup counts as unsupported.
     */
    private fun isEsimSupported(): Boolean {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val euiccService = kotlin.runCatching {
                fragment.requireContext().getSystemService(Context.EUICC_SERVICE) as? EuiccManager
            }.getOrNull()

            return euiccService?.isEnabled == true
        } else { return false }
    }

    /**
     * Tries the eSIM, network operator and wireless settings screens in that order; any failure is
     * swallowed, and nothing opens if none resolve.
     */
    private fun openESimSettings() {
        kotlin.runCatching {
            val eSimSettingsIntent = Intent("android.settings.ESIM_SETTINGS")
            val networkOperatorIntent = Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS)
            val wirelessIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS)

            // Open the first settings screen that can be resolved
            listOf(eSimSettingsIntent, networkOperatorIntent, wirelessIntent).forEach { intent ->
                if(intent.resolveActivity(fragment.requireContext().packageManager) != null) {
                    fragment.requireContext().startActivity(intent)
                    // Leaving runCatching here stops the loop, so at most one screen is started.
                    return@runCatching
                }
            }
        }
    }

    /**
     * A blank text is left out so the receiving app gets only the attachment; the read grant lets
     * it open the content URI.
     */
    internal fun shareFile(text: String, file: File) {
        val attachment = getUriFromFile(file)
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, attachment)
            if(!text.isBlank()) putExtra(Intent.EXTRA_TEXT, text)
            type = getMimeTypeFromFile(file)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        fragment.requireContext().startActivity(Intent.createChooser(intent, "Share"))
    }

    /**
     * Returns null unless the string starts with "data:<mime>;base64,". For
     * "data:image/png;base64,..." the MIME type image/png gives cacheDir/boxo/file_<uuid>.png; an
     * unlisted type gets the "bin" extension, and a decode or write failure also yields null.
     */
    private fun getFileFromBase64(base64: String): File? {
        // The random UUID keeps repeated shares from overwriting each other's files.
        val filename = "file_${UUID.randomUUID()}".replace(Regex("[^A-Za-z0-9._-]"), "_")
        val mimeTypeMatch = Regex("^data:([^;]+);base64,").find(base64)
        if(mimeTypeMatch != null) {
            return kotlin.runCatching {
                val mimeType = mimeTypeMatch.groupValues[1]

                val extension = when (mimeType.lowercase()) {
                    "image/jpeg" -> "jpg"
                    "image/png" -> "png"
                    "image/gif" -> "gif"
                    "image/jpg" -> "jpg"
                    "image/webp" -> "webp"
                    "application/pdf" -> "pdf"
                    "audio/mpeg" -> "mp3"
                    "application/zip" -> "zip"
                    "video/mp4" -> "mp4"
                    else -> "bin"
                }

                val dataFolder = File(fragment.requireContext().cacheDir, "boxo")
                // mkdir creates only the last level, which is enough because cacheDir already
                // exists.
                if(!dataFolder.exists()) dataFolder.mkdir()
                val outputFile = File(dataFolder, "$filename.$extension")
                // Base64.decode throws on malformed input, which runCatching turns into null.
                val base64Data = Base64.decode(base64.substringAfter("base64,", base64), Base64.DEFAULT)
                FileOutputStream(outputFile).use { outputStream ->
                    outputStream.write(base64Data)
                }
                outputFile
            }.getOrNull()
        } else { return null }
    }

    /**
     * Canonicalizing both paths resolves ".." and symbolic links before the prefix check. With
     * base /cache/boxo, "a.pdf" gives /cache/boxo/a.pdf, "../a.pdf" gives /cache/a.pdf and is
     * rejected, and an empty name gives the folder itself, which fails the separator check.
     */
    private fun resolveInFolder(folder: File, name: String): File? {
        val base = folder.canonicalFile
        val target = File(base, name).canonicalFile
        return if(target.parentFile?.path?.startsWith(base.path) == true && target.path.startsWith(base.path + File.separator)) target else null
    }

    /**
     * FileProvider throws if the file lies outside the roots configured for this authority.
     */
    private fun getUriFromFile(file: File) = FileProvider.getUriForFile(fragment.requireContext(),"${fragment.requireContext().packageName}.boxo.provider",file)

    private fun getMimeTypeFromFile(file: File) = when(file.extension.lowercase()) {
        "jpeg" -> "image/jpeg"
        "jpg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "pdf" -> "application/pdf"
        "mp4" -> "video/mp4"
        "mp3" -> "audio/mpeg"
        "zip" -> "application/zip"
        "txt" -> "text/plain"
        else -> "*/*"
    }

    /**
     * Blocks on the network through execute, so it must not run on the main thread. Returns true
     * only after a successful response body is fully written; any exception, including an I/O
     * failure, yields false.
     */
    internal fun download(file: File, url: String): Boolean {
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()

        return try {
            val response = client.newCall(request).execute()

            if(!response.isSuccessful) {
                response.close()
                false
            } else {
                // bytes() reads the whole body into memory, so very large files are held at once.
                FileOutputStream(file).use { stream ->
                    stream.write(response.body!!.bytes())
                }
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    override fun getSystemInfo(requestId: String) {
        // These metrics describe the system resources, while getRealSize below also counts areas
        // taken by system bars, so window and screen values can differ.
        val displayMetrics = Resources.getSystem().displayMetrics

        val point = Point()
        (fragment.requireContext().applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(point)

        // Screen size is reported in portrait orientation
        val (width, height) = if(point.y > point.x) {
            point.x to point.y
        } else { point.y to point.x }

        // Masking leaves only the night bits; an undefined night mode is reported as light.
        val darkModeFlags: Int = fragment.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isDarkModeEnabled = darkModeFlags == Configuration.UI_MODE_NIGHT_YES

        val sdkVersion = "1.43.0"

        // Only the language code of the primary locale is sent, for example "en" without a region.
        val deviceLocale = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fragment.resources.configuration.locales[0].language
        } else {
            @Suppress("DEPRECATION")
            fragment.resources.configuration.locale.language
        }

        val map = mapOf(
            "brand" to Build.BRAND,
            "model" to Build.MODEL,

            "pixelRatio" to displayMetrics.density,

            "screenWidth" to width,
            "screenHeight" to height,

            "windowWidth" to displayMetrics.widthPixels,
            "windowHeight" to displayMetrics.heightPixels,

            "statusBarHeight" to UiConst.statusBarHeight,
            "navigationBarHeight" to UiConst.navigationBarHeight,

            "system" to "Android ${Build.VERSION.RELEASE}",
            "platform" to "Android",

            "SDKVersion" to sdkVersion,

            "cameraAuthorized" to permissions.hasCameraPermission(),
            "locationAuthorized" to permissions.hasLocationPermission(),
            "locationEnabled" to isLocationEnabled(),

            "systemUiMode" to if(isDarkModeEnabled) "dark" else "light",

            "language" to deviceLocale,

            "isSupportESim" to isEsimSupported()
        )

        // The requestId goes back with the map so the JavaScript side can match this reply to its
        // request.
        evaluateJavascript.invoke(jsFunctions.getSystemInfo(requestId, map))
    }

    /**
     * Does nothing when eSIM is unsupported; the activation code is stored in ServiceLocator
     * before any activity starts.
     */
    override fun installESim(activationCode: String) {
        if(isEsimSupported()) {
            ServiceLocator.eSimActivationCode = activationCode

            // The code is first passed as a URI to the com.google.android.euicc package; if
            // starting that fails, the fallback below runs.
            kotlin.runCatching {
                fragment.requireContext().startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(activationCode)
                    setPackage("com.google.android.euicc")
                })
            }.onFailure {
                // From API 30 the system activation flow starts through the fragment's launcher
                // with the QR scanner off; older versions only open a settings screen.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val intent = Intent(EuiccManager.ACTION_START_EUICC_ACTIVATION).apply {
                        putExtra(EuiccManager.EXTRA_USE_QR_SCANNER, false)
                    }
                    fragment.eSimInstallLauncher.launch(intent)
                } else {
                    openESimSettings()
                }
            }
        }
    }

    /**
     * DownloadManager performs the transfer in the background and shows a notification when
     * finished; failures are swallowed and nothing is reported to JavaScript.
     */
    override fun downloadFile(url: String, filename: String) {
        kotlin.runCatching {
            val downloadManager = fragment.requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // A name that leads out of the Downloads folder is not downloaded.
            if(resolveInFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename) == null) return@runCatching

            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri).apply {
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            }

            downloadManager.enqueue(request)
        }
    }

    /**
     * Data URLs are decoded and shared directly, a URL with a filename is downloaded first, and
     * otherwise only the text is shared.
     */
    override fun share(text: String, url: String, filename: String) {
        if(url.startsWith("data:")) {
            kotlin.runCatching {
                getFileFromBase64(url)?.let { file ->
                    shareFile(text, file)
                }
            }
        } else {
            // The coroutine is bound to the fragment lifecycle and is cancelled when that
            // lifecycle is destroyed.
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                if(url.isNotBlank() && filename.isNotBlank()) {
                    // UI calls are posted to the main dispatcher because this block runs on an IO
                    // thread.
                    fragment.lifecycleScope.launch(Dispatchers.Main) {
                        loadingDialog.show()
                    }
                    
                    val dataFolder = File(fragment.requireContext().cacheDir, "boxo")
                    if(!dataFolder.exists()) dataFolder.mkdir()
                    // A name that escapes the cache folder gives null, so nothing is shared but
                    // the dialog is still dismissed.
                    val file = resolveInFolder(dataFolder, filename)

                    if(file != null && download(file, url)) {
                        shareFile(text, file)
                    }

                    fragment.lifecycleScope.launch(Dispatchers.Main) {
                        loadingDialog.dismiss()
                    }
                } else {
                    // With a blank URL or filename, only the text is offered as plain text.
                    val intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, text)
                        type = "text/plain"
                    }

                    fragment.requireContext().startActivity(Intent.createChooser(intent, "Share"))
                }
            }
        }
    }
}
