/*
 * Stores the listener on the fragment and then launches the chooser, so the launcher's result
 * callback can find it.
 */
package io.boxo.ui.main

import android.content.Intent
import androidx.activity.result.ActivityResult

internal class FileChooserHandler(private val fragment: BoxoFragment) : (Intent, (ActivityResult) -> Unit) -> Unit {
    override operator fun invoke(intent: Intent, listener: (ActivityResult) -> Unit) {
        fragment.webViewFileChooserResultHandler = listener
        fragment.webViewFileChooserLauncher.launch(intent)
    }
}
