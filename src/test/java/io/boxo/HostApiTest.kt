/*
 * Exercises the host-facing side of the SDK: opening a miniapp from backend settings, the settings
 * cache and its expiry, hide, reopen and close, in-page navigation, error screens, the miniapp
 * list, system back and language. Most tests open through open, which uses a fresh activity and
 * waits for the first loaded URL. They read results from the web view's shadow, the dialog
 * fragment and the lifecycle events. Answers come from BackendStub. Setting the NetworkService URL
 * property to a host under the reserved .invalid domain makes requests fail.
 */
package io.boxo

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebSettings
import io.boxo.data.models.MiniappData
import io.boxo.data.models.PageAnimation
import io.boxo.data.models.toMiniappSettings
import io.boxo.data.network.NetworkService
import io.boxo.sdk.Boxo
import io.boxo.sdk.MiniappConfig
import io.boxo.sdk.MiniappListCallback
import io.boxo.sdk.PreparedMiniappsCallback
import io.boxo.ui.main.BoxoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HostApiTest : MiniappTestBase() {

    /**
     * The text of the error view's message, read from the fragment's own view.
     */
    private fun errorText(fragment: BoxoFragment) =
        fragment.requireView().findViewById<android.widget.TextView>(R.id.error_message).text.toString()

    @Test
    fun openLoadsTheMiniappUrlFromTheBackendSettingsWithTheConfiguredAnimation() {
        // The loaded URL is the settings URL with the suffix appended as a path and the extra
        // params as a query: index.html then /cart then ?ref=host. The fade-in choice ends up as
        // the dialog window's animation style.
        val (activity, fragment) = open("demo") {
            setConfig(
                MiniappConfig.Builder().setUrlSuffix("/cart").setExtraUrlParams(mapOf("ref" to "host"))
                    .pageAnimation(PageAnimation.FADE_IN).build()
            )
        }
        assertEquals("https://shop.example.com/index.html/cart?ref=host", shadowOf(fragment.webView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, fragment.webView.settings.mixedContentMode)
        // Opening alone fires launch and then resume.
        assertEquals(listOf("launch demo", "resume demo"), events)
        assertEquals(
            R.style.Boxo_DialogWindowAnimation_FadeIn,
            dialog(activity, "demo")!!.dialog!!.window!!.attributes.windowAnimations
        )
    }

    @Test
    fun storedSettingsAreUsedUntilTheyExpire() {
        // Takes the settings the backend gives for demo, changes their URL and saves them. Seeing
        // that URL loaded shows the cache was used instead of a fetch.
        val cached = backend.answer("/miniapps/settings", org.json.JSONObject().put("app_id", "demo")).second
        cached.getJSONObject("miniapp").put("url", "https://cached.example.com/")
        ServiceLocator.storage.saveMiniappSettings("demo", cached.toString().toMiniappSettings())
        val (_, fresh) = open("demo")
        assertEquals("https://cached.example.com/", shadowOf(fresh.webView).lastLoadedUrl)
        // Closing removes the miniapp, as the close test checks, so the next open starts anew.
        fresh.closeMiniapp()

        // An expiration time of 0 makes the saved settings count as expired, so this open loads
        // the backend's URL.
        Boxo.setConfig(Boxo.config.toBuilder().setMiniappSettingsExpirationTime(0).build())
        val (_, expired) = open("demo")
        assertEquals("https://shop.example.com/index.html", shadowOf(expired.webView).lastLoadedUrl)
    }

    @Test
    fun hideOpenAgainAndCloseReachTheLifecycleListener() {
        val (activity, fragment) = open("demo")
        val miniapp = Boxo.getExistingMiniapp("demo")!!
        // hide keeps the dialog fragment but hides it. Calling open on the same miniapp shows it
        // again.
        miniapp.hide()
        idle()
        assertTrue(dialog(activity, "demo")!!.isHidden)
        miniapp.open(activity)
        idle()
        assertFalse(dialog(activity, "demo")!!.isHidden)

        fragment.requireView().findViewById<View>(R.id.action_buttons)
            .findViewById<View>(R.id.close_button).performClick()
        idle()
        // Hiding reports pause and reopening reports resume. The close button reports pause and
        // then close.
        assertEquals(
            listOf("launch demo", "resume demo", "pause demo", "resume demo", "pause demo", "close demo"),
            events
        )
        // After close, both the dialog fragment and the miniapp are gone.
        assertNull(dialog(activity, "demo"))
        assertNull(Boxo.getExistingMiniapp("demo"))
    }

    @Test
    fun pageNavigationGoesThroughTheHandlerTheWhiteListAndTheUrlListener() {
        val changes = mutableListOf<Uri>()
        val (activity, fragment) = open("demo") {
            setUrlChangeListener { _, _, uri -> changes += uri }
        }
        val client = shadowOf(fragment.webView).webViewClient
        // A URL on a white-listed host is overridden and loaded by the SDK into the same web view.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, "https://shop.example.com/item/7"))
        assertEquals("https://shop.example.com/item/7", shadowOf(fragment.webView).lastLoadedUrl)

        // A host off the white list is handed to the system as an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(fragment.webView, "https://elsewhere.example.org/")
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://elsewhere.example.org/", tab.dataString)

        // History updates reach the URL change listener as a parsed Uri.
        client.doUpdateVisitedHistory(fragment.webView, "https://shop.example.com/item/7", false)
        assertEquals(listOf(Uri.parse("https://shop.example.com/item/7")), changes)

        // A custom handler returning true claims the URL. shouldOverrideUrlLoading returns true,
        // and the web view keeps its last URL.
        Boxo.getExistingMiniapp("demo")!!.setCustomUrlLoadingHandler { _, url -> url.endsWith("/pay") }
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, "https://shop.example.com/pay"))
        assertEquals("https://shop.example.com/item/7", shadowOf(fragment.webView).lastLoadedUrl)
    }

    /** Opens [appId] and waits for the error view. */
    private fun openFailing(appId: String): BoxoFragment {
        val activity = host()
        Boxo.getMiniapp(appId).setLifecycleListener(lifecycle).open(activity)
        // Waits on the error view instead of a loaded URL, since the error shows before any URL is
        // loaded.
        waitFor("the error of $appId") { fragment(activity, appId)?.view?.findViewById<View>(R.id.error_view)?.visibility == View.VISIBLE }
        return fragment(activity, appId)!!
    }

    @Test
    fun settingsErrorsShowTheErrorViewAndReachOnError() {
        // An unresolvable backend host gives the no-internet error text.
        System.setProperty(NetworkService.API_URL_PROPERTY, "http://backend.invalid")
        val offline = openFailing("demo")
        assertEquals(app.getString(R.string.boxo_error_no_internet), errorText(offline))
        // With the backend URL restored, retry loads the miniapp.
        System.setProperty(NetworkService.API_URL_PROPERTY, backend.url)
        offline.requireView().findViewById<View>(R.id.retry_button).performClick()
        waitFor("the retry to load") { shadowOf(offline.webView).lastLoadedUrl != null }
        offline.pageLoaded()
        // After pageLoaded, the looper runs a further second of virtual time, and then the error
        // view and the logo container are both INVISIBLE.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, offline.requireView().findViewById<View>(R.id.error_view).visibility)
        assertEquals(View.INVISIBLE, offline.requireView().findViewById<View>(R.id.logo_container).visibility)
        offline.closeMiniapp()

        // nothing is unknown to the backend and its message names the app, closed gets the
        // not-available text, and broken gets the default text. The unknown-app message and the
        // code miniapp_settings_unknown_error both reach onError.
        assertEquals("Miniapp nothing is not available", errorText(openFailing("nothing")))
        assertEquals(app.getString(R.string.boxo_error_not_available), errorText(openFailing("closed")))
        val broken = openFailing("broken")
        assertEquals(app.getString(R.string.boxo_error_default), errorText(broken))
        assertTrue(events.containsAll(listOf("error Miniapp nothing is not available", "error miniapp_settings_unknown_error")))

        // The error view has its own close button, which also reports close.
        broken.requireView().findViewById<View>(R.id.error_view).findViewById<View>(R.id.close_button).performClick()
        idle()
        assertTrue("close broken" in events)
    }

    @Test
    fun maintenanceWithAPageLoadsThatPage() {
        // The settings for paused carry a maintenance page, which is loaded instead of the miniapp
        // URL.
        val (_, fragment) = open("paused")
        assertEquals("https://paused.example.com/maintenance", shadowOf(fragment.webView).lastLoadedUrl)
    }

    @Test
    fun theMiniappListReachesBothCallbacksAndAFailureOnFailure() {
        var listed: List<MiniappData>? = null
        var prepared: List<Map<String, String>>? = null
        Boxo.getMiniapps(object : MiniappListCallback {
            override fun onSuccess(miniapps: List<MiniappData>) { listed = miniapps }
            // This listing must succeed, so any failure is rethrown instead of being ignored.
            override fun onFailure(e: Exception) = throw e
        })
        Boxo.prepareMiniapps(object : PreparedMiniappsCallback {
            override fun onFinish(list: List<Map<String, String>>) { prepared = list }
        })
        waitFor("the lists") { listed != null && prepared != null }
        // The list keeps the backend's order. prepareMiniapps turns each miniapp into a map of
        // strings, with the logo as a full URL on the backend's host.
        assertEquals(listOf("demo", "news", "paused", "closed", "broken"), listed!!.map { it.appId })
        assertEquals(
            mapOf("app_id" to "demo", "name" to "Demo shop", "description" to "A shop to try the SDK with",
                "logo" to "${backend.url}/files/logo.png", "category" to "shopping"),
            prepared!!.first()
        )

        // With an unresolvable backend, the list request ends in onFailure.
        System.setProperty(NetworkService.API_URL_PROPERTY, "http://backend.invalid")
        var failure: Exception? = null
        Boxo.getMiniapps(object : MiniappListCallback {
            override fun onSuccess(miniapps: List<MiniappData>) = Unit
            override fun onFailure(e: Exception) { failure = e }
        })
        waitFor("the failure") { failure != null }
    }

    @Test
    fun openWithoutAnActivityUsesTheTopMostOne() {
        val activity = host()
        // open() without an activity shows the miniapp in the activity host() just created.
        Boxo.getMiniapp("demo").setConfig(MiniappConfig.Builder().build()).open()
        idle()
        assertTrue(dialog(activity, "demo") != null)
    }

    @Test
    fun theSystemBackGoesBackInThePageAndThenClosesTheMiniapp() {
        val (activity, fragment) = open("demo")
        // Back goes through the ComponentDialog's dispatcher. While the web view can go back, one
        // press makes one goBack. Once it cannot, a press closes the miniapp.
        val back = (dialog(activity, "demo")!!.dialog as androidx.activity.ComponentDialog).onBackPressedDispatcher
        shadowOf(fragment.webView).setCanGoBack(true)
        back.onBackPressed()
        assertEquals(1, shadowOf(fragment.webView).goBackInvocations)
        shadowOf(fragment.webView).setCanGoBack(false)
        back.onBackPressed()
        idle()
        assertTrue("close demo" in events)
    }

    @Test
    fun theConfiguredLanguageIsTheMiniappLocaleAndInTheInitData() {
        // The configured language becomes both the locale of the miniapp fragment's context and
        // the language field of the init data.
        Boxo.setConfig(Boxo.config.toBuilder().setLanguage("de").build())
        val (_, fragment) = open("demo")
        assertEquals("de", fragment.requireView().context.resources.configuration.locales[0].language)
        val (_, init) = detail(call(fragment) { AppBoxoWebAppGetInitData("""{"request_id":"g1"}""") })
        assertEquals("de", init.getString("language"))
    }
}
