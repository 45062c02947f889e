/*
 * Binds to the Chrome Custom Tabs service as soon as an instance is built. Once the service
 * connects, it warms up the browser and opens a session. openExternalPage then launches URLs in a
 * custom tab with no title and a URL bar that hides on scroll. The connection callback fills in
 * the session later, so a page opened before the connection arrives is built with a null session.
 * destroy unbinds the connection from the same context.
 */
package io.boxo.ui.main

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

class BoxoChromeCustomTab(private val context: Context) {
    private var client: CustomTabsClient? = null
    private var customTabsSession: CustomTabsSession? = null
    private val CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome"
    private var customTabsServiceConnection: CustomTabsServiceConnection

    init {
        customTabsServiceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                customTabsClient: CustomTabsClient
            ) {
                client = customTabsClient
                // Warming up lets the browser start loading before the first launch.
                client?.warmup(0L)
                customTabsSession = client?.newSession(null)
            }

            // Only the client is cleared here, so later intents still receive the session created
            // before the disconnect.
            override fun onServiceDisconnected(name: ComponentName) {
                client = null
            }
        }

        // Binding in init begins the connection as soon as the object exists, which gives warmup
        // time to finish before a page is opened.
        CustomTabsClient.bindCustomTabsService(
            context,
            CUSTOM_TAB_PACKAGE_NAME,
            customTabsServiceConnection
        )
    }

    fun openExternalPage(url: String) {
        val customTabsIntent = CustomTabsIntent.Builder(customTabsSession)
            .setUrlBarHidingEnabled(true)
            .setShowTitle(false)
            .build()
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }

    fun destroy() {
        context.unbindService(customTabsServiceConnection)
    }
}
