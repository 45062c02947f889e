/*
 * Runs the example host as one Robolectric test from a plain main, printing each failure's trace
 * and exiting 0 on success or 1 otherwise. The test builds ExampleHostActivity and polls for the
 * miniapp dialog's web view to load a URL, within 15 seconds. It then prints that URL and closes
 * the miniapp.
 */
package io.boxo.example

import android.os.Looper
import android.webkit.WebView
import io.boxo.R
import io.boxo.sdk.Boxo
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the example host under Robolectric, the Android host here. */
fun main() {
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 15_000
        var loaded: String? = null
        // Each pass idles the main looper so posted transactions and events run, then sleeps 20
        // ms. The loop stops at the first loaded URL or at the deadline, in which case null is
        // printed.
        while (loaded == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = activity.supportFragmentManager.findFragmentByTag(Boxo.miniappDialogFragmentTag(ExampleHostActivity.APP_ID))
            loaded = dialog?.view?.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl }
            Thread.sleep(20)
        }
        println("web view loaded: $loaded")
        activity.closeMiniapp()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
