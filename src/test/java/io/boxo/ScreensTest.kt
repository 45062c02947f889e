/*
 * Robolectric tests that drive the miniapp's more-menu screens (report, about, reload, clear
 * cache, settings), NFC tag delivery to the page, and the Activity-based about, settings, map and
 * gallery screens. Each test opens a miniapp through the base class and acts through view clicks
 * or direct fragment calls. It then checks views, SDK storage, the backend's answers or the event
 * sent to the page. The menu helper opens the context menu and clicks one item. The view helper
 * waits for a tagged fragment's view before returning it, since those screens appear only after
 * the click that opens them.
 */
package io.boxo

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.maps.SupportMapFragment
import io.boxo.sdk.Boxo
import io.boxo.ui.about.MiniappAboutActivity
import io.boxo.ui.dialog.ContextMenuDialog
import io.boxo.ui.gallery.GalleryActivity
import io.boxo.ui.main.BoxoFragment
import io.boxo.ui.map.BoxoMapActivity
import io.boxo.ui.settings.MiniappSettingsActivity
import io.boxo.js.params.LocationParam
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The more-menu's screens, NFC, and the Activity screens of the other version. */
class ScreensTest : MiniappTestBase() {

    /**
     * Clicks the more button in the fixed action bar, waits for the dialog tagged context_menu to
     * have a view, and lets host configure the dialog before the item is clicked; idle = false
     * leaves queued work unrun, so a caller can check state mid-way.
     */
    private fun menu(activity: FragmentActivity, fragment: BoxoFragment, item: Int, idle: Boolean = true, host: ContextMenuDialog.() -> Unit = {}) {
        fragment.requireView().findViewById<View>(R.id.action_buttons).findViewById<View>(R.id.more_button).performClick()
        waitFor("the menu") { shown<androidx.fragment.app.Fragment>(activity, "context_menu")?.view != null }
        shown<ContextMenuDialog>(activity, "context_menu")!!.apply(host).requireView().findViewById<View>(item).performClick()
        if (idle) idle()
    }

    /**
     * Waits until the fragment with that tag holds a view with the id, then returns it; T is not
     * checked here, so a wrong type only fails where the caller uses the view.
     */
    private fun <T : View> FragmentActivity.view(tag: String, id: Int): T {
        waitFor(tag) { shown<androidx.fragment.app.Fragment>(this, tag)?.view?.findViewById<View>(id) != null }
        return shown<androidx.fragment.app.Fragment>(this, tag)!!.requireView().findViewById(id)
    }

    @Test
    fun aboutReloadAndClearCacheFromTheMoreMenu() {
        val (activity, fragment) = open("demo")
        val calls = mutableListOf<String>()
        // Both listeners are registered before the report item is clicked, so the list records
        // their order: the report callback runs first, then the dismiss callback.
        menu(activity, fragment, R.id.report) {
            setOnReportClick { calls += "report" }
            setOnDismiss { calls += "dismiss" }
        }
        assertEquals(listOf("report", "dismiss"), calls)

        menu(activity, fragment, R.id.about_miniapp)
        assertEquals("Demo shop", activity.view<TextView>("boxo_about", R.id.miniapp_name_text).text.toString())
        assertEquals("A shop to try the SDK with", activity.view<TextView>("boxo_about", R.id.description_text).text.toString())

        menu(activity, fragment, R.id.reload_miniapp)
        // A reload counts as done only once the fragment for demo is a new instance whose web view
        // has loaded a URL; the old instance alone would already pass the URL check.
        waitFor("the reloaded page") { fragment(activity, "demo")?.let { it !== fragment && shadowOf(it.webView).lastLoadedUrl != null } == true }
        val reloaded = fragment(activity, "demo")!!
        // The miniapp object survives the reload, and no close event for demo was recorded.
        assertTrue(Boxo.getExistingMiniapp("demo") != null && "close demo" !in events)

        // With idle = false the recreate stays queued, so the checks below still see the old web
        // view's state before the new page is built.
        menu(activity, reloaded, R.id.clear_cache, idle = false)
        // The scripts reach the page before the recreate destroys its web view.
        assertTrue(shadowOf(reloaded.webView).wasDestroyCalled())
        // lastEvaluatedJavascript holds only the latest script, so the cookie-clearing script must
        // be the last one run on that web view.
        assertTrue("deleteAllCookies" in shadowOf(reloaded.webView).lastEvaluatedJavascript)
        assertTrue(shadowOf(reloaded.webView).wasClearCacheCalled())
        waitFor("the recreated page") { fragment(activity, "demo")?.let { it !== reloaded && shadowOf(it.webView).lastLoadedUrl != null } == true }
    }

    @Test
    fun settingsStoreThePermissionsAndARevokedConsentClearsTheMiniapp() {
        // In the backend, a login with an accepted code marks consent as given, which the consent
        // switch later shows.
        runBlocking { ServiceLocator.networkService.login("demo", "code-alice") }
        // The camera permission and a stored token are seeded so that the test can see the first
        // one shown and the token later cleared.
        ServiceLocator.permissions.allowCameraPermission("demo")
        ServiceLocator.storage.saveMiniappToken("demo", "tok-2")
        val (activity, fragment) = open("demo")
        menu(activity, fragment, R.id.settings)
        val camera = activity.view<SwitchCompat>("boxo_miniapp_settings", R.id.camera_switch)
        val location = activity.view<SwitchCompat>("boxo_miniapp_settings", R.id.location_switch)
        val consent = activity.view<SwitchCompat>("boxo_miniapp_settings", R.id.user_info_switch)
        // The switches are filled after the screen opens, so the test waits instead of reading
        // them at once.
        waitFor("the stored camera permission") { camera.isChecked }
        location.performClick()
        // This is checked right after the click with no idle, so the click writes the permission
        // synchronously.
        assertTrue(ServiceLocator.permissions.hasLocationPermission("demo"))
        waitFor("the backend's consent") { consent.isChecked }
        consent.performClick()
        // The switch is disabled once the revoke has gone through; the backend then answers
        // is_consented false.
        waitFor("the revoke") { !consent.isEnabled }
        assertFalse(runBlocking { ServiceLocator.networkService.getUserConsent("demo").getBoolean("is_consented") })

        // Leaving settings after a revoke recreates the miniapp, clears its stored token and drops
        // the user data permission.
        activity.view<View>("boxo_miniapp_settings", R.id.back_button).performClick()
        waitFor("the recreated miniapp") { fragment(activity, "demo")?.let { it !== fragment } == true }
        assertNull(ServiceLocator.storage.getMiniappToken("demo"))
        assertFalse(ServiceLocator.permissions.hasUserDataPermission("demo"))
    }

    @Test
    fun theRecordsOfADiscoveredNfcTagGoToThePage() {
        val (_, fragment) = open("demo")
        val message = NdefMessage(
            NdefRecord.createTextRecord("en", "hello"), NdefRecord.createUri("https://shop.example.com/p/1"),
            NdefRecord.createMime("text/plain", "raw".toByteArray())
        )
        val extras = Bundle().apply {
            putParcelable("ndefmsg", message)
            putInt("ndefmaxlength", 256)
            putInt("ndefcardstate", 1)
            putInt("ndeftype", 2)
        }
        // createMockTag is hidden from the public SDK, so it is reached by reflection; the extras
        // Bundle carries the NDEF message for the tag's single technology entry.
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, byteArrayOf(1, 2, 3), intArrayOf(6), arrayOf(extras), 0L) as Tag
        // onTagDiscovered is called straight on the fragment, and the page receives one event
        // holding all the records of the message.
        val (type, records) = detail(call(fragment) { fragment.onTagDiscovered(tag) })
        assertEquals("AppBoxoWebGetNfcRecords", type)
        // Each record becomes a string: the text record gives its text without the language, the
        // URI record its full address and the MIME record its payload; org.json writes each "/" as
        // "\/", hence the escaped URL.
        assertEquals("""["hello","https:\/\/shop.example.com\/p\/1","raw"]""", records.getJSONArray("records").toString())
    }

    @Test
    fun theActivityScreensOfTheOtherVersionOpen() {
        open("demo").first.finish()
        // Each screen below gets its own copy of this intent through Intent(byId).
        val byId = Intent().putExtra("boxo_app_id", "demo")
        val about = Robolectric.buildActivity(MiniappAboutActivity::class.java, Intent(byId)).setup().get()
        assertEquals("Demo shop", about.findViewById<TextView>(R.id.miniapp_name_text).text.toString())
        // The about screen for demo keeps the company website row GONE.
        assertEquals(View.GONE, about.findViewById<View>(R.id.company_website).visibility)

        // The permission is stored before the settings activity is built, so its setup already
        // shows it in the location switch.
        ServiceLocator.permissions.allowLocationPermission("demo")
        val settings = Robolectric.buildActivity(MiniappSettingsActivity::class.java, Intent(byId)).setup().get()
        assertTrue(settings.findViewById<SwitchCompat>(R.id.location_switch).isChecked)

        val location = LocationParam("m1", 40.7, -74.0, 10)
        // The map activity takes the LocationParam as an extra, and its coordinates become the
        // single marker.
        val map = Robolectric.buildActivity(BoxoMapActivity::class.java, Intent().putExtra("location", location)).setup().get()
        // The map fragment's getMapAsync posts its callback to the main looper, so the marker
        // exists only after idle.
        idle()
        val googleMap = (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map
        assertEquals(40.7, googleMap.markers.single().position.latitude, 0.0)
        val myLocation = map.findViewById<android.widget.ImageButton>(R.id.my_location).drawable
        // The my-location button's drawable is identified by the resource id it was created from.
        assertEquals(R.drawable.boxo_ic_my_location, shadowOf(myLocation).createdFromResId)

        // The same URL given twice still makes two pages, and the indicator starts at 1/2.
        val images = arrayListOf("${backend.url}/files/logo.png", "${backend.url}/files/logo.png")
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, Intent().putStringArrayListExtra("images", images)).setup().get()
        assertEquals(2, gallery.findViewById<ViewPager2>(R.id.view_pager).adapter!!.itemCount)
        assertEquals("1/2", gallery.findViewById<TextView>(R.id.indicator).text.toString())
    }
}
