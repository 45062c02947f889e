/*
 * Drives the device-facing bridge calls of an opened miniapp under Robolectric: geodata, choosing
 * and showing a map location, the QR reader, the compass, and the web view's file chooser and
 * geolocation prompt. Each test opens the miniapp with open, invokes a method on the page's bridge
 * object, and plays the user's and the system's part through shadows, such as granted permissions,
 * a simulated fix, activity results and sensor events. It then reads the event the fragment
 * evaluates back into the page with call and detail. Sheets are found by tag in the BoxoFragment's
 * child manager and alerts as the latest dialog, and waitFor pumps the main looper until they are
 * laid out.
 */
package io.boxo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.SupportMapFragment
import com.google.zxing.client.android.Intents
import io.boxo.ui.main.BoxoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

/** The page's calls that reach the device: location and map, camera, compass, files. */
class DeviceTest : MiniappTestBase() {

    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    /**
     * Feeds a GPS fix at the given coordinates through the LocationManager shadow, stamped with
     * the current time. Tests call it before the step that makes the SDK read the location.
     */
    private fun fix(lat: Double, long: Double) = shadowOf(locationManager).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = long; time = System.currentTimeMillis() }
    )

    /**
     * Waits until the fragment with this tag in the miniapp fragment's child manager has a view,
     * then returns it. The cast throws if that tag names a fragment that is not a DialogFragment.
     */
    private fun sheet(fragment: BoxoFragment, tag: String): DialogFragment {
        waitFor("the $tag sheet") { fragment.childFragmentManager.findFragmentByTag(tag)?.view != null }
        return fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    /**
     * The dialog Robolectric saw created last, cast to the appcompat AlertDialog. Tests call it
     * right after idling, so it is the alert raised by the step just before.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * With no stored per-miniapp choice, the SDK shows its own permission sheet first, naming the
     * miniapp in the message. The system permission and a fix are set up before OK, so the click
     * leads straight to an answer.
     */
    @Test
    fun geodataAsksTheUserThenTheSystemAndSendsTheFix() {
        val (_, fragment) = open("demo")
        page(fragment).AppBoxoWebAppGetGeodata("""{"request_id":"g1"}""")
        val ask = sheet(fragment, "dialog_permission")
        assertEquals("Demo shop wants to use your location", ask.requireView().findViewById<TextView>(R.id.message).text.toString())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fix(52.37, 4.89)
        // call returns the script evaluated after the click; detail gives its data: request id g1,
        // available true and the simulated coordinates.
        val (_, geo) = detail(call(fragment) { ask.requireView().findViewById<View>(R.id.ok).performClick() })
        assertEquals(listOf<Any>("g1", true, 52.37, 4.89), listOf(geo.getString("request_id"), geo.getBoolean("available"), geo.getDouble("lat"), geo.getDouble("long")))
        // The OK choice is stored under the app id in ServiceLocator.permissions.
        assertTrue(ServiceLocator.permissions.hasLocationPermission("demo"))
    }

    /**
     * Starts with both the in-app choice and the system permission in place, so the only obstacle
     * is the disabled GPS provider.
     */
    @Test
    fun geodataWithGpsOffOffersTheSettingsAndARefusalSendsNoLocation() {
        ServiceLocator.permissions.allowLocationPermission("demo")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val (activity, fragment) = open("demo")
        page(fragment).AppBoxoWebAppGetGeodata("""{"request_id":"g2"}""")
        idle()
        // For disabled GPS the SDK raises a plain AlertDialog with the location-disabled text, not
        // its permission sheet.
        assertEquals(app.getString(R.string.boxo_system_location_disabled_text), alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button starts the system location settings screen as an ordinary activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fix(1.5, 2.5)
        // After GPS is re-enabled with a new fix, the answer for g2 is sent on the activity's
        // pause and resume, the same path as returning from the settings screen.
        val (_, geo) = detail(call(fragment) { controller.pause().resume() })
        assertEquals("g2" to 1.5, geo.getString("request_id") to geo.getDouble("lat"))

        // With the system permission denied, the runtime result is delivered straight to the
        // fragment's onRequestPermissionsResult, and the SDK then shows the denied alert.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page(fragment).AppBoxoWebAppGetGeodata("""{"request_id":"g3"}""")
        idle()
        fragment.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(app.getString(R.string.boxo_location_permission_denied_text), alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Dismissing that alert with the negative button answers g3 with available set to false.
        val (_, refused) = detail(call(fragment) { alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick() })
        assertEquals("g3" to false, refused.getString("request_id") to refused.getBoolean("available"))
    }

    /**
     * Finds the map sheet by tag and returns its first child fragment together with the GoogleMap
     * of the SupportMapFragment under R.id.map inside it.
     */
    private fun mapOf(fragment: BoxoFragment, tag: String): Pair<Fragment, com.google.android.gms.maps.GoogleMap> {
        val dialog = sheet(fragment, tag)
        val map = dialog.childFragmentManager.fragments.first()
        val googleMap = (map.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map
        return map to googleMap
    }

    @Test
    fun chooseAndOpenLocationOnTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fix(52.0, 5.0)
        val (_, fragment) = open("demo")
        page(fragment).AppBoxoWebAppChooseLocation("""{"request_id":"c1"}""")
        val (chooser, camera) = mapOf(fragment, "boxo_map_choose")
        // The camera reaches the fix after the sheet appears, so the test waits for it before
        // pressing choose. The answer carries the fix, 52.0 and 5.0, as latitude and longitude.
        waitFor("the camera on the fix") { camera.cameraPosition.target.latitude == 52.0 }
        val (_, chosen) = detail(call(fragment) { chooser.requireView().findViewById<View>(R.id.choose_button).performClick() })
        assertEquals(listOf("c1", 52.0, 5.0), listOf(chosen.getString("request_id"), chosen.getDouble("latitude"), chosen.getDouble("longitude")))

        page(fragment).AppBoxoWebAppChooseLocation("""{"request_id":"c2"}""")
        val (closed, _) = mapOf(fragment, "boxo_map_choose")
        // Leaving the chooser with back still sends an answer, with both coordinates 0.0.
        val (_, nothing) = detail(call(fragment) { closed.requireView().findViewById<View>(R.id.back_btn).performClick() })
        assertEquals(0.0 to 0.0, nothing.getDouble("latitude") to nothing.getDouble("longitude"))

        // Opening a location shows the same map fragment with the choose button GONE. It adds a
        // marker at the given point and uses scale as the camera zoom, so 12 becomes 12f.
        page(fragment).AppBoxoWebAppOpenLocation("""{"request_id":"o1","latitude":48.85,"longitude":2.35,"scale":12}""")
        val (shown, map) = mapOf(fragment, "boxo_map_open")
        // The marker is added asynchronously, so the test waits for it.
        waitFor("the marker") { map.markers.isNotEmpty() }
        assertEquals(48.85 to 2.35, map.markers[0].position.latitude to map.markers[0].position.longitude)
        assertEquals(12f, map.cameraPosition.zoom)
        assertEquals(View.GONE, shown.requireView().findViewById<View>(R.id.choose_button).visibility)
        // Back answers the open request, o1, with result true.
        val (_, opened) = detail(call(fragment) { shown.requireView().findViewById<View>(R.id.back_btn).performClick() })
        assertEquals("o1" to true, opened.getString("request_id") to opened.getBoolean("result"))
    }

    @Test
    fun qrReaderAsksForTheCameraAndSendsTheCode() {
        // The camera follows the same pattern as location: a sheet naming the miniapp, then a
        // stored per-app choice, then the scanner started for a result.
        val (activity, fragment) = open("demo")
        page(fragment).AppBoxoWebAppOpenQRCodeReader("{}")
        val ask = sheet(fragment, "dialog_permission")
        assertEquals("Demo shop wants to use your camera", ask.requireView().findViewById<TextView>(R.id.message).text.toString())
        ask.requireView().findViewById<View>(R.id.ok).performClick()
        idle()
        assertTrue(ServiceLocator.permissions.hasCameraPermission("demo"))
        val scan = shadowOf(activity).nextStartedActivityForResult
        val (type, code) = detail(call(fragment) {
            // The test answers that same started intent. An OK result with the text under the
            // zxing Scan.RESULT extra becomes the Result event with code_data.
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "CODE-1"))
        })
        assertEquals("AppBoxoWebAppOpenQRCodeReaderResult" to "CODE-1", type to code.getString("code_data"))

        // The camera choice is already stored, so this scan starts without a sheet. A cancelled
        // result with no data yields the Failed event type.
        page(fragment).AppBoxoWebAppOpenQRCodeReader("{}")
        idle()
        val again = shadowOf(activity).nextStartedActivityForResult
        val (failed, _) = detail(call(fragment) { shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null) })
        assertEquals("AppBoxoWebAppOpenQRCodeReaderFailed", failed)
    }

    @Test
    fun compassSendsTheAzimuthUntilStopped() {
        // Both sensors are added to the SensorManager shadow before the miniapp opens.
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also(sensors::addSensor)
        val (_, fragment) = open("demo")
        // StartCompass answers its own request with result true before any reading arrives.
        val (_, started) = detail(call(fragment) { AppBoxoWebAppStartCompass("""{"request_id":"k1"}""") })
        assertTrue(started.getBoolean("result"))
        // Gravity entirely on z means the device lies flat. The compass event the test reads is
        // the one that follows the magnetic reading.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, 9.81f)).build())
        val (type, heading) = detail(call(fragment) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(floatArrayOf(22f, 0f, -40f)).build())
        })
        assertEquals("AppBoxoWebAppOnCompassChange", type)
        // The field's horizontal part points along +x, so north is to the device's right and its
        // top faces west: 270 degrees, with a tolerance of 1.
        assertEquals(270.0, heading.getDouble("direction"), 1.0)
        // call waits for the page's answer to the stop request before the listener check.
        call(fragment) { AppBoxoWebAppStopCompass("""{"request_id":"k2"}""") }
        assertFalse(sensors.hasListener(null))
    }

    /**
     * File chooser parameters for an image picker in which only capture varies. With capture off,
     * the SDK starts createIntent's GET_CONTENT picker at once. With capture on, it first shows
     * its dialog_file sheet in the activity.
     */
    private fun chooserParams(capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun thePageFileChooserOpensTheFilesOrTheCameraAndTheGeolocationPromptAsksTheSystem() {
        val (activity, fragment) = open("demo")
        val chrome = shadowOf(fragment.webView).webChromeClient!!
        var chosen: Array<Uri>? = null
        chrome.onShowFileChooser(fragment.webView, ValueCallback { chosen = it }, chooserParams(false))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)

        chrome.onShowFileChooser(fragment.webView, ValueCallback { chosen = it }, chooserParams(true))
        waitFor("the file type sheet") { activity.supportFragmentManager.findFragmentByTag("dialog_file")?.view != null }
        // Choosing the camera makes the activity ask for the system camera permission. The test
        // grants it and replays the result with the request's own code and permissions.
        activity.supportFragmentManager.findFragmentByTag("dialog_file")!!.requireView().findViewById<View>(R.id.camera).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera's OK result carries no data. The chooser callback gets the URI the SDK put in
        // the capture intent under EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), chosen?.toList())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var allowed: Boolean? = null
        // When the system location permission is granted, the web view's geolocation prompt is
        // allowed synchronously, with no sheet or idle in between.
        chrome.onGeolocationPermissionsShowPrompt("https://shop.example.com") { _, allow, _ -> allowed = allow }
        assertEquals(true, allowed)
    }
}
