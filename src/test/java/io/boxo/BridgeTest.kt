/*
 * Robolectric tests that drive the miniapp's JavaScript bridge end to end. Each test opens the
 * demo miniapp through the base class, calls bridge methods on the page or acts on the fragment,
 * and checks what reaches the page. Replies are read through detail as an event type paired with a
 * JSON detail object. waitFor guards the steps that finish later, such as dialogs, host callbacks
 * and share sheets. Together the tests cover settings and init data, login and consent, custom
 * events and payments, opening and closing miniapps, storage, clipboard, vibration, downloads,
 * sharing, motion sensors and malformed bodies.
 */
package io.boxo

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.view.View
import androidx.fragment.app.DialogFragment
import io.boxo.data.models.ConsentScreenConfig
import io.boxo.js.params.CustomEvent
import io.boxo.js.params.PaymentData
import io.boxo.sdk.Boxo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

class BridgeTest : MiniappTestBase() {

    @Test
    fun settingsAndInitData() {
        // A token is stored before opening, so init data returns it in place of the
        // appboxo_auth_token the host passes through setData.
        ServiceLocator.storage.saveMiniappToken("demo", "tok-1")
        val (_, fragment) = open("demo") { setData(mapOf("appboxo_auth_token" to "host-token", "plan" to "gold")) }
        val (type, settings) = detail(call(fragment) { AppBoxoWebAppGetMiniappSettings("""{"request_id":"r1"}""") })
        assertEquals("AppBoxoWebAppGetMiniappSettings", type)
        assertEquals("r1", settings.getString("request_id"))
        assertEquals("Demo shop", settings.getJSONObject("miniapp_settings").getJSONObject("miniapp").getString("name"))

        val (_, init) = detail(call(fragment) { AppBoxoWebAppGetInitData("""{"request_id":"r2"}""") })
        // The stored token wins over the host's key. data keeps only the other entries, as the
        // plan-only JSON below shows.
        assertEquals(listOf("tok-1", "demo-client"), listOf(init.getString("token"), init.getString("client_id")))
        assertEquals("""{"plan":"gold"}""", init.getJSONObject("data").toString())
        // Only the sign of the duration is checked, because its value depends on timing.
        assertTrue(init.getLong("open_miniapp_duration") >= 0)
    }

    @Test
    fun loginAsksConsentThenTheHostCodeIsExchangedAndTheTokenStored() {
        // The title holds a %@ placeholder, which the check below expects to be filled with the
        // miniapp's name.
        Boxo.setConfig(Boxo.config.toBuilder().setConsentScreenConfig(ConsentScreenConfig(title = "Sign in to %@")).build())
        var fields: List<String>? = null
        // This listener only records the required fields and sets no code, so the login waits for
        // setAuthCode further down.
        val (_, fragment) = open("demo") { setAuthListener { _, _, required -> fields = required } }
        page(fragment).AppBoxoWebAppLogin("""{"request_id":"l1","confirmModalText":"Share your email"}""")
        waitFor("the consent sheet") { fragment.childFragmentManager.findFragmentByTag("dialog_auth_request")?.view != null }
        val consent = fragment.childFragmentManager.findFragmentByTag("dialog_auth_request") as DialogFragment
        assertEquals("Share your email", consent.requireView().findViewById<android.widget.TextView>(R.id.description).text.toString())
        assertEquals("Sign in to Demo shop", consent.requireView().findViewById<android.widget.TextView>(R.id.message).text.toString())
        // Accepting the consent sheet is what lets the host listener receive the field list
        // checked next.
        consent.requireView().findViewById<View>(R.id.ok).performClick()
        assertEquals(listOf("email", "phone"), fields)

        // The host's code is exchanged for a token. The reply's token must equal the stored one,
        // and the user-data permission must be granted afterwards.
        Boxo.getExistingMiniapp("demo")!!.setAuthCode("code-alice")
        waitFor("the login reply") { "AppBoxoWebAppLogin" in shadowOf(fragment.webView).lastEvaluatedJavascript.orEmpty() }
        val (_, reply) = detail(shadowOf(fragment.webView).lastEvaluatedJavascript)
        val token = reply.getJSONObject("payload").getString("token")
        assertEquals(token, ServiceLocator.storage.getMiniappToken("demo"))
        assertTrue(ServiceLocator.permissions.hasUserDataPermission("demo"))

        // Tokens handed over directly by the host reach the page without a new login request.
        Boxo.getExistingMiniapp("demo")!!.setAuthTokens(mapOf("token" to "from-host"))
        waitFor("the tokens reply") { "from-host" in shadowOf(fragment.webView).lastEvaluatedJavascript.orEmpty() }

        val (type, _) = detail(call(fragment) { AppBoxoWebAppLogout("""{"request_id":"l2"}""") })
        assertEquals("AppBoxoWebAppLogout", type)
        // Logout removes the stored token.
        assertNull(ServiceLocator.storage.getMiniappToken("demo"))
    }

    @Test
    fun aRefusedCodeShowsTheErrorSheetAndFailsTheLogin() {
        // Permission is granted beforehand, so no consent sheet appears, and this listener sets
        // the code at once.
        ServiceLocator.permissions.allowUserDataPermission("demo", true)
        val (_, fragment) = open("demo") { setAuthListener { _, miniapp -> miniapp.setAuthCode("code-mallory") } }
        page(fragment).AppBoxoWebAppLogin("""{"request_id":"l3","confirmModalText":""}""")
        waitFor("the error sheet") { fragment.childFragmentManager.findFragmentByTag("dialog_error")?.view != null }
        val sheet = fragment.childFragmentManager.findFragmentByTag("dialog_error") as DialogFragment
        assertEquals(app.getString(R.string.boxo_login_unknown_error),
            sheet.requireView().findViewById<android.widget.TextView>(R.id.message).text.toString())
        // Pressing OK on the error sheet is what sends the failed login reply, which carries the
        // refused code back to the page.
        val (_, reply) = detail(call(fragment) { sheet.requireView().findViewById<View>(R.id.ok).performClick() })
        assertEquals(listOf("l3", "auth_error"), listOf(reply.getString("request_id"), reply.getString("error_type")))
        assertEquals("code-mallory", reply.getJSONObject("payload").getString("auth_code"))
    }

    @Test
    fun customEventsPaymentsAndTracking() {
        val received = mutableListOf<Any>()
        val (_, fragment) = open("demo") {
            setCustomEventListener { _, _, event -> received += event }
            setPaymentEventListener { _, _, payment -> received += payment }
        }
        // A numeric request_id stays an Int, as the requestId assertion below expects.
        page(fragment).AppBoxoWebAppCustomEvent("""{"request_id":5,"type":"cart","payload":{"items":2}}""")
        // This body has no request_id; transactionToken is read back as orderPaymentId.
        page(fragment).AppBoxoWebAppPay("""{"transactionToken":"t-9","miniappOrderId":"o-1","amount":19.9,"currency":"EUR"}""")
        waitFor("both events") { received.size == 2 }
        val event = received[0] as CustomEvent
        assertEquals(listOf<Any?>(5, "cart", 2), listOf(event.requestId, event.type, event.payload!!["items"]))
        val payment = received[1] as PaymentData
        assertEquals(listOf<Any>("t-9", "o-1", 19.9), listOf(payment.orderPaymentId, payment.miniappOrderId, payment.amount))

        val miniapp = Boxo.getExistingMiniapp("demo")!!
        // An event sent from the host reaches the page under the same AppBoxoWebAppCustomEvent
        // type.
        val (sentType, sent) = detail(call(fragment) { miniapp.sendEvent(CustomEvent(6, "reply", null, mapOf("ok" to true))) })
        assertEquals("AppBoxoWebAppCustomEvent" to true, sentType to sent.getJSONObject("payload").getBoolean("ok"))
        // Changing status on the received payment and sending it back is enough for the page to
        // see the new status.
        payment.status = "paid"
        val (_, paid) = detail(call(fragment) { miniapp.sendPaymentResult(payment) })
        assertEquals("paid", paid.getString("status"))

        val (_, tracked) = detail(call(fragment) { AppBoxoWebAppTrack("""{"request_id":"t1","payload":{"order":"o-1"}}""") })
        assertTrue(tracked.getBoolean("result"))
        // A payload that is not an object is refused with result false and the client_error type.
        val (_, refused) = detail(call(fragment) { AppBoxoWebAppTrack("""{"request_id":"t2","payload":"?"}""") })
        assertEquals(false to "client_error", refused.getBoolean("result") to refused.getString("error_type"))
    }

    @Test
    fun closeAndOpenAnotherMiniappWithTheOptionsOfTheBody() {
        val (activity, fragment) = open("demo")
        page(fragment).AppBoxoWebAppOpenMiniApp(
            """{"app_id":"news","url_suffix":"/today","extra_params":{"from":"demo"},"theme":"light"}"""
        )
        // The other miniapp opens in its own fragment, found by app id, and the test waits until
        // its web view has loaded a URL.
        waitFor("news to load") { fragment(activity, "news")?.let { shadowOf(it.webView).lastLoadedUrl } != null }
        // url_suffix follows the base and a slash exactly as given, and extra_params become the
        // query string.
        assertEquals("https://news.example.com//today?from=demo", shadowOf(fragment(activity, "news")!!.webView).lastLoadedUrl)
        // Launch and close are checked against the events log kept by the base class.
        assertTrue("launch news" in events)

        page(fragment).AppBoxoWebAppCloseMiniApp("{}")
        idle()
        // Closing removes the demo dialog from the activity.
        assertNull(dialog(activity, "demo"))
        assertTrue("close demo" in events)
    }

    @Test
    fun storageClipboardAndVibration() {
        val (_, fragment) = open("demo")
        call(fragment) { AppBoxoWebAppStorageSet("""{"request_id":"s1","key":"theme","value":"dark"}""") }
        // A numeric value stays a number when read back, e.g. visits returns 3 rather than "3".
        call(fragment) { AppBoxoWebAppStorageSet("""{"request_id":"s2","key":"visits","value":3}""") }
        // A key that was never stored, like none here, is left out of the result instead of coming
        // back as null.
        val (_, got) = detail(call(fragment) { AppBoxoWebAppStorageGet("""{"request_id":"s3","keys":["theme","visits","none"]}""") })
        assertEquals("""{"theme":"dark","visits":3}""", got.getJSONObject("result").toString())
        val (_, all) = detail(call(fragment) { AppBoxoWebAppStorageGetKeys("""{"request_id":"s8"}""") })
        val (_, second) = detail(call(fragment) { AppBoxoWebAppStorageGetKeys("""{"request_id":"s9","count":1,"offset":1}""") })
        val paged = second.getJSONArray("keys")
        // A count of 1 with an offset of 1 returns a single key, the second one in the full list.
        assertEquals(listOf(all.getJSONArray("keys").get(1)), List(paged.length(), paged::get))
        call(fragment) { AppBoxoWebAppStorageRemove("""{"request_id":"s4","key":"theme"}""") }
        val (_, keys) = detail(call(fragment) { AppBoxoWebAppStorageGetKeys("""{"request_id":"s5"}""") })
        assertEquals("""["visits"]""", keys.getJSONArray("keys").toString())
        call(fragment) { AppBoxoWebAppStorageClear("""{"request_id":"s6"}""") }
        val (_, empty) = detail(call(fragment) { AppBoxoWebAppStorageGetKeys("""{"request_id":"s7"}""") })
        assertEquals(0, empty.getJSONArray("keys").length())

        val (_, nothing) = detail(call(fragment) { AppBoxoWebAppGetClipboard("""{"request_id":"c0"}""") })
        // An empty clipboard reads as an empty string.
        assertEquals("", nothing.getString("data"))
        call(fragment) { AppBoxoWebAppSetClipboard("""{"request_id":"c1","data":"copied"}""") }
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text)
        val (_, pasted) = detail(call(fragment) { AppBoxoWebAppGetClipboard("""{"request_id":"c2"}""") })
        assertEquals("copied", pasted.getString("data"))

        page(fragment).AppBoxoWebAppVibrate("""{"style":"heavy"}""")
        idle()
        // The heavy style vibrates for 60 ms, as read from the shadow vibrator.
        assertEquals(60L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun systemInfoDownloadAndShare() {
        val (activity, fragment) = open("demo")
        val (_, info) = detail(call(fragment) { AppBoxoWebAppGetSystemInfo("""{"request_id":"i1"}""") })
        assertEquals(listOf("Android", "1.43.0"), listOf(info.getString("platform"), info.getString("SDKVersion")))

        page(fragment).AppBoxoWebAppDownloadFile("""{"url":"${backend.url}/files/receipt.txt","filename":"receipt.txt"}""")
        idle()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals("${backend.url}/files/receipt.txt", shadowOf(downloads.getRequest(0)).uri.toString())
        // A filename that climbs to a parent folder is refused, so the request count stays at one.
        page(fragment).AppBoxoWebAppDownloadFile("""{"url":"${backend.url}/files/receipt.txt","filename":"../receipt.txt"}""")
        idle()
        assertEquals(1, downloads.requestCount)

        // The provider's paths name the folder they share: content://<authority>/boxo/<file>
        fun Intent.sharedText() = java.io.File(app.cacheDir, getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.path!!).readText()
        // Waits for the next started activity, the chooser, and returns the share intent it wraps.
        fun shared(): Intent {
            lateinit var chooser: Intent
            waitFor("the share sheet") { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
        }
        page(fragment).AppBoxoWebAppShare("""{"text":"Look at this"}""")
        val text = shared()
        // Plain text is shared as text/plain through EXTRA_TEXT.
        assertEquals("Look at this" to "text/plain", text.getStringExtra(Intent.EXTRA_TEXT) to text.type)
        page(fragment).AppBoxoWebAppShare("""{"url":"data:text/plain;base64,aGVsbG8=","text":"a note"}""")
        // A data URL is written to a cache file and shared as a stream, and the file's text is
        // compared.
        assertEquals("hello", shared().sharedText())
        page(fragment).AppBoxoWebAppShare("""{"url":"${backend.url}/files/receipt.txt","filename":"receipt.txt"}""")
        val file = shared()
        assertEquals("text/plain", file.type)
        // A remote file is downloaded and shared with its type, and the backend's receipt must
        // start with the expected text.
        assertTrue(file.sharedText().startsWith("Order 42"))
    }

    @Test
    fun accelerometerAndGyroscopeReadingsGoToThePageUntilStopped() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Both sensors are added to the shadow manager before the miniapp opens, so the bridge can
        // find them when it starts listening.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also(sensors::addSensor)
        val (_, fragment) = open("demo")
        val (_, started) = detail(call(fragment) { AppBoxoWebAppStartAccelerometer("""{"request_id":"a1","interval":20}""") })
        assertTrue(started.getBoolean("result"))
        val reading = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(1f, 2f, 9.8f)).build()
        // A reading sent to the registered listeners reaches the page as an accelerometer change
        // event with z intact.
        val (type, xyz) = detail(call(fragment) { sensors.sendSensorEventToListeners(reading) })
        assertEquals("AppBoxoWebAppOnAccelerometerChange" to 9.8, type to xyz.getDouble("z"))
        call(fragment) { AppBoxoWebAppStartGyroscope("""{"request_id":"g1"}""") }
        call(fragment) { AppBoxoWebAppStopAccelerometer("""{"request_id":"a2"}""") }
        call(fragment) { AppBoxoWebAppStopGyroscope("""{"request_id":"g2"}""") }
        // After both stop calls, the shadow manager must report no listener.
        assertFalse(sensors.hasListener(null))
    }

    @Test
    fun aMalformedBodyIsLoggedAndSentAsAnErrorEvent() {
        val (_, fragment) = open("demo")
        val before = shadowOf(fragment.webView).lastEvaluatedJavascript
        // The body is cut off mid-object, so parsing it fails.
        page(fragment).AppBoxoWebAppStorageGet("""{"request_id":"x1",""")
        // The failure is posted to the backend as jssdk_json_error for this app id.
        waitFor("the error event") { backend.errors.any { it.getString("message") == "jssdk_json_error" && it.getString("app_id") == "demo" } }
        idle()
        // No reply reaches the page, so the last evaluated script is unchanged.
        assertEquals(before, shadowOf(fragment.webView).lastEvaluatedJavascript)
    }
}
