/*
 * Sets each test up against a reset SDK and gives tests helpers that act as both the host app and
 * the page. startSdk points NetworkService at the backend and initialises Boxo with a client and
 * user id. It also writes this test's objects into ServiceLocator's lazy delegates by reflection,
 * and clears Boxo's collections and the FileProvider cache. Tests then open miniapps, drive the
 * bridge with page and call, decode answers with detail, and pump the main looper with idle and
 * waitFor. lifecycle records each callback into events as text.
 */
package io.boxo

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.boxo.data.network.NetworkService
import io.boxo.data.storage.BoxoPermissions
import io.boxo.data.storage.BoxoStorage
import io.boxo.log.DefaultLogger
import io.boxo.log.InternalLogger
import okhttp3.OkHttpClient
import io.boxo.js.jsInterfaces.BoxoJsInterface
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.sdk.Miniapp
import io.boxo.stub.BackendStub
import io.boxo.ui.main.BoxoDialogFragment
import io.boxo.ui.main.BoxoFragment
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the SDK as a host app does, against the backend stand-in, and plays the page's part by
 * calling the bridge object that BoxoFragment adds to its web view.
 */
@RunWith(RobolectricTestRunner::class)
abstract class MiniappTestBase {
    /**
     * Set in startSdk, before any test body runs.
     */
    lateinit var app: Application
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty list.
     */
    val events = mutableListOf<String>()

    /**
     * Entries are the callback name plus the app id, except onError, which records the message.
     * User interaction is not recorded.
     */
    val lifecycle = object : Miniapp.LifecycleListener {
        override fun onLaunch(miniapp: Miniapp) { events += "launch ${miniapp.appId}" }
        override fun onResume(miniapp: Miniapp) { events += "resume ${miniapp.appId}" }
        override fun onPause(miniapp: Miniapp) { events += "pause ${miniapp.appId}" }
        override fun onClose(miniapp: Miniapp) { events += "close ${miniapp.appId}" }
        override fun onError(miniapp: Miniapp, message: String) { events += "error $message" }
        override fun onUserInteraction(miniapp: Miniapp) = Unit
    }

    @Before
    fun startSdk() {
        // Set again before every test, because some tests switch it to an unresolvable host.
        System.setProperty(NetworkService.API_URL_PROPERTY, backend.url)
        app = RuntimeEnvironment.getApplication()
        Boxo.init(app).setConfig(Config.Builder().setClientId("demo-client").setUserId("alice").build())
        // The SDK's singletons outlive a test: give them this test's application.
        val storage = BoxoStorage(app)
        // The same NetworkService instance is installed in ServiceLocator and given to the logger.
        val network = NetworkService(OkHttpClient(), Boxo, storage, "1.43.0")
        mapOf(
            "storage" to storage, "permissions" to BoxoPermissions(app), "networkService" to network,
            "logger" to InternalLogger(DefaultLogger(true), network)
        ).forEach { (name, value) ->
            val lazy = ServiceLocator::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null)
            // Each by lazy property keeps its delegate in a static field named after it with
            // $delegate. Writing the delegate's _value makes the lazy count as initialized and
            // return this test's object.
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, value)
        }
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        // Each of these Boxo fields holds either a map or a list, so the map cast is tried first
        // and the list cast is the fallback.
        listOf("miniapps", "miniappStates", "activities").forEach {
            val field = Boxo::class.java.getDeclaredField(it).apply { isAccessible = true }
            (field.get(Boxo) as? MutableMap<*, *>)?.clear() ?: (field.get(Boxo) as MutableList<*>).clear()
        }
    }

    /**
     * Kept so tests can drive the activity's lifecycle, for example pause and resume.
     */
    lateinit var controller: org.robolectric.android.controller.ActivityController<AppCompatActivity>

    fun host(): FragmentActivity {
        controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        return controller.get()
    }

    /**
     * Runs every task queued on the main looper now, without advancing virtual time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Pumps the main looper until [condition] holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The real clock bounds the loop because some work, such as backend requests, runs off the
        // main thread. The 10 ms sleep gives it time between looper passes, and the check fails
        // the test after 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * The dialog fragment is found under the tag Boxo derives from the app id.
     */
    fun dialog(activity: FragmentActivity, appId: String) =
        activity.supportFragmentManager.findFragmentByTag(Boxo.miniappDialogFragmentTag(appId)) as BoxoDialogFragment?

    fun fragment(activity: FragmentActivity, appId: String) =
        dialog(activity, appId)?.childFragmentManager?.fragments?.firstOrNull() as BoxoFragment?

    fun webView(fragment: BoxoFragment): WebView = fragment.webView

    /** Opens [appId] in a new host and waits for the web view to be given its URL. */
    fun open(appId: String, miniapp: Miniapp.() -> Unit = {}): Pair<FragmentActivity, BoxoFragment> {
        // Each open creates a new activity and replaces controller. The wait ends when the web
        // view is given its first URL, not when the page has loaded.
        val activity = host()
        Boxo.getMiniapp(appId).setLifecycleListener(lifecycle).apply(miniapp).open(activity)
        waitFor("$appId to load") {
            fragment(activity, appId)?.let { shadowOf(it.webView).lastLoadedUrl } != null
        }
        val fragment = fragment(activity, appId)!!
        return activity to fragment
    }

    /** The page's "AppboxoJs" object. */
    internal fun page(fragment: BoxoFragment) =
        shadowOf(fragment.webView).getJavascriptInterface("AppboxoJs") as BoxoJsInterface

    /** Calls the bridge as the page does and returns the next script the fragment evaluates. */
    internal fun call(fragment: BoxoFragment, request: BoxoJsInterface.() -> Unit): String {
        // The last script is read before the request, because an answer is detected only as a
        // change in lastEvaluatedJavascript.
        val shadow = shadowOf(fragment.webView)
        val before = shadow.lastEvaluatedJavascript
        page(fragment).request()
        waitFor("an answer to the page") { shadow.lastEvaluatedJavascript != before }
        return shadow.lastEvaluatedJavascript
    }

    /** The data of the AppBoxoWebAppEvent in a script the fragment evaluated. */
    fun detail(script: String): Pair<String, org.json.JSONObject> {
        // For a script with the line type: 'X' and a later line data: {"a":1}, this gives ("X",
        // {"a":1}). Only the rest of the line after data: is parsed, so the data must be on one
        // line, and a script without a type line throws.
        val type = Regex("type: '([^']+)'").find(script)!!.groupValues[1]
        return type to org.json.JSONObject(script.substringAfter("data: ").lineSequence().first())
    }

    /**
     * Searches depth first through every nested child fragment manager and returns the first
     * fragment with the tag, or null. The cast to T is unchecked.
     */
    fun <T : Fragment> shown(activity: FragmentActivity, tag: String): T? {
        fun search(fragments: List<Fragment>): Fragment? = fragments.firstNotNullOfOrNull {
            if (it.tag == tag) it else search(it.childFragmentManager.fragments)
        }
        @Suppress("UNCHECKED_CAST")
        return search(activity.supportFragmentManager.fragments) as T?
    }

    companion object {
        /**
         * Started once on first use and shared by every test in the process.
         */
        val backend: BackendStub by lazy { BackendStub.start() }
    }
}

/** The page has loaded: the splash goes and the bars are laid out. */
internal fun io.boxo.ui.main.BoxoFragment.pageLoaded() {
    // Reports progress 100 through the web chrome client, then runs the main looper's queued
    // tasks.
    shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 100)
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/**
 * The background color, which throws unless the background is a ColorDrawable.
 */
fun android.view.View.backgroundColor() = (background as android.graphics.drawable.ColorDrawable).color
