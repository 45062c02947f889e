/*
 * Robolectric tests for the miniapp fragment's own chrome as the page drives it: navigation and
 * status bar colours, tab bar, action buttons, custom menu item, pull to refresh, loading dialog,
 * action sheet, alert, image gallery and splash. Most tests open a miniapp and call a bridge
 * method on page(fragment) with a JSON string, as the page would. They then run idle so that the
 * posted UI work happens, and check the views. Where the SDK answers the page, call and detail
 * capture the event type and payload it sent. The page's position is read from ConstraintLayout's
 * solver widgets, and pulls are simulated with raw MotionEvents.
 */
package io.boxo

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.BitmapFactoryDecoder
import com.google.android.material.progressindicator.LinearProgressIndicator
import io.boxo.sdk.Boxo
import io.boxo.sdk.MiniappConfig
import io.boxo.ui.dialog.ContextMenuDialog
import io.boxo.ui.gallery.GalleryDialogFragment
import io.boxo.ui.main.BoxoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UiTest : MiniappTestBase() {

    private fun BoxoFragment.find(id: Int): View = requireView().findViewById(id)

    /** Where the root lays out the page (Robolectric's WebView keeps no frame of its own). */
    private fun BoxoFragment.pageTop() = (requireView() as androidx.constraintlayout.widget.ConstraintLayout).run {
        // Measuring with EXACTLY at the current size and laying out at the current bounds reruns
        // the constraint solver after a bridge call has changed the constraints, while leaving the
        // root's size as it is.
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
        // getViewWidget gives the solver's widget for the web view; its top is the y at which the
        // page was placed inside the root.
        getViewWidget(webView).top
    }

    @Test
    fun navigationBarStatusBarAndBackgroundColours() {
        val (_, fragment) = open("demo")
        fragment.pageLoaded()
        page(fragment).AppBoxoWebAppSetNavigationBar(
            """{"title":"Cart","backButton":true,"background":"#112233","frontColor":"#FFFFFF","show":true}"""
        )
        idle()
        assertEquals("Cart", (fragment.find(R.id.title) as TextView).text.toString())
        assertTrue(fragment.find(R.id.back_button).isShown)
        assertEquals(Color.parseColor("#112233"), fragment.find(R.id.app_bar).backgroundColor())
        assertEquals(Color.parseColor("#112233"), fragment.find(R.id.status_bar).backgroundColor())
        // With an opaque bar, the page starts at the app bar's bottom edge.
        assertEquals(fragment.find(R.id.app_bar).bottom, fragment.pageTop())

        // This call omits background, so the #112233 set before stays the colour the bar goes back
        // to when the page is scrolled.
        page(fragment).AppBoxoWebAppSetNavigationBar("""{"isBackgroundTransparent":true,"changeBackgroundOnScroll":true}""")
        idle()
        // A transparent bar lets the page start at the top, under the bar.
        assertEquals(0, fragment.pageTop())
        val root = fragment.find(R.id.root) as android.view.ViewGroup
        // A later child draws above earlier ones, so the bar sits over the page.
        assertTrue(root.indexOfChild(fragment.find(R.id.app_bar)) > root.indexOfChild(fragment.webView))
        // At scroll 0 the bar's colour has alpha 0.
        assertEquals(0, Color.alpha(fragment.find(R.id.app_bar).backgroundColor()))
        fragment.webView.scrollTo(0, 300)
        // dispatchOnScrollChanged is not public, so it is called by reflection after scrollTo;
        // this makes the scroll listeners on the tree observer run and repaint the bar.
        android.view.ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(fragment.webView.viewTreeObserver)
        // After a 300 px scroll, the bar is back at the opaque #112233.
        assertEquals(Color.parseColor("#112233"), fragment.find(R.id.app_bar).backgroundColor())

        page(fragment).AppBoxoWebAppSetStatusBarColor("""{"color":"#FF0000"}""")
        page(fragment).AppBoxoWebAppSetBackgroundColor("""{"color":"#00FF00"}""")
        idle()
        // The status bar colour is checked on app_bar, while the background colour goes to the
        // root.
        assertEquals(Color.RED, fragment.find(R.id.app_bar).backgroundColor())
        assertEquals(Color.GREEN, fragment.find(R.id.root).backgroundColor())
    }

    @Test
    fun tabBarWithBadgesAndATabClickSentToThePage() {
        val (_, fragment) = open("demo")
        // activeTab 2 selects Cart, the badge list ties "3" to tabId 2, and hasBorder false hides
        // the border line.
        page(fragment).AppBoxoWebAppSetTabBar(
            """{"show":true,"activeTab":2,"list":[{"tabId":1,"tabName":"Home","tabIcon":""},{"tabId":2,"tabName":"Cart","tabIcon":""}],
               "badges":[{"tabId":2,"value":"3"}],"options":{"selectedColor":"#007AFF","color":"#8E8E93","hasBorder":false}}"""
        )
        idle()
        val tabs = fragment.find(R.id.tab_layout) as android.view.ViewGroup
        assertTrue(fragment.find(R.id.bottom_nav).isShown)
        assertEquals(View.GONE, fragment.find(R.id.border).visibility)
        assertEquals(2, tabs.childCount)
        // The children follow the order of the list, so index 1 is Cart.
        val cart = tabs.getChildAt(1) as android.widget.LinearLayout
        assertEquals(android.widget.LinearLayout.VERTICAL, cart.orientation)
        assertEquals("3", (cart.findViewById<TextView>(R.id.tab_badge)).text.toString())
        // The active tab's title takes selectedColor rather than color.
        assertEquals(Color.parseColor("#007AFF"), cart.findViewById<TextView>(R.id.tab_title).currentTextColor)

        // Clicking index 0 sends Home's tabId 1 to the page.
        val (type, click) = detail(call(fragment) { tabs.getChildAt(0).performClick() })
        assertEquals("AppBoxoWebAppTabBarItemClick" to 1, type to click.getInt("tabId"))
    }

    @Test
    fun theCustomActionMenuItemShowsItsIconHidesAndReachesTheListener() {
        var customClicks = 0
        val (_, fragment) = open("demo") {
            // The config names the drawable for the custom button, and the listener counts its
            // clicks.
            setConfig(MiniappConfig.Builder().setCustomActionMenuItem(R.drawable.boxo_ic_more_style1).build())
            setCustomActionMenuItemClickListener { _, _ -> customClicks++ }
        }
        val custom = fragment.find(R.id.action_buttons).findViewById<android.widget.ImageButton>(R.id.custom_button)
        val miniapp = Boxo.getExistingMiniapp("demo")!!
        // hide and show on the miniapp object change the button in the fragment directly, since
        // both checks follow with no idle.
        miniapp.hideCustomActionMenuItem()
        assertFalse(custom.isShown)
        miniapp.showCustomActionMenuItem()
        assertTrue(custom.isShown)
        assertEquals(R.drawable.boxo_ic_more_style1, shadowOf(custom.drawable).createdFromResId)
        custom.performClick()
        assertEquals(1, customClicks)
    }

    @Test
    fun actionButtonsFixedOrFloatingWithTheMoreMenu() {
        val (activity, fragment) = open("demo")
        // By default the fixed bar shows and the floating one is GONE.
        val fixed = fragment.find(R.id.action_buttons)
        assertTrue(fixed.isShown)
        assertEquals(View.GONE, fragment.find(R.id.floating_action_buttons).visibility)

        page(fragment).AppBoxoWebAppSetActionButton("""{"color":"light","show":false}""")
        idle()
        assertFalse(fixed.isShown)

        // performClick still works on the hidden button, so the menu opens even while the bar is
        // hidden.
        fixed.findViewById<View>(R.id.more_button).performClick()
        idle()
        assertTrue(shown<ContextMenuDialog>(activity, "context_menu")!!.isAdded)

        // The news miniapp uses the floating buttons, and its fixed bar is GONE.
        val (_, news) = open("news")
        assertTrue(news.find(R.id.floating_action_buttons).isShown)
        assertEquals(View.GONE, news.find(R.id.action_buttons).visibility)
    }

    /**
     * All four events share one timestamp and x 100; y goes 10, 40, then 10 + distance for the
     * last move and the up, so the whole drag is distance; for example, 600 gives 10, 40, 610,
     * 610.
     */
    private fun pull(view: View, distance: Float) {
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 10f + distance,
            MotionEvent.ACTION_UP to 10f + distance).forEach { (action, y) ->
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        }
    }

    @Test
    fun pullToRefreshPastTheThresholdRefreshesThePage() {
        val (_, fragment) = open("demo")
        fragment.pageLoaded()
        page(fragment).AppBoxoWebAppSetPullToRefresh("""{"enabled":true,"loadingText":"Refreshing"}""")
        idle()
        val layout = fragment.find(R.id.pull_layout)
        val before = shadowOf(fragment.webView).lastEvaluatedJavascript
        // A 40 px pull (10, 40, 50) stays below the refresh threshold: no script reaches the page,
        // and the web view is back at translation 0.
        pull(layout, 40f)
        idle()
        assertEquals(before, shadowOf(fragment.webView).lastEvaluatedJavascript)
        assertEquals(0f, fragment.webView.translationY)

        // A 600 px pull passes the threshold: the page gets the start event, and the layout shows
        // the loadingText.
        val (type, _) = detail(call(fragment) { pull(layout, 600f) })
        assertEquals("AppBoxoWebAppStartPullToRefresh", type)
        assertEquals("Refreshing", (fragment.find(R.id.pull_refresh_text) as TextView).text.toString())
        assertTrue(fragment.webView.translationY > 0)
        // The page's stop call puts the web view back at 0.
        page(fragment).AppBoxoWebAppStopPullToRefresh("{}")
        idle()
        assertEquals(0f, fragment.webView.translationY)
    }

    @Test
    fun loadingIndicatorActionSheetAndAlert() {
        val (_, fragment) = open("demo")
        page(fragment).AppBoxoWebAppLoadingIndicator("""{"show":true}""")
        idle()
        // The two calls show and then hide this same dialog object.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        page(fragment).AppBoxoWebAppLoadingIndicator("""{"show":false}""")
        idle()
        assertFalse(loading.isShowing)

        page(fragment).AppBoxoWebAppShowActionSheet(
            """{"header":"Sort","items":[{"id":1,"text":"Price"},{"id":2,"text":"Remove","role":"destructive"}]}"""
        )
        idle()
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        // performItemClick at position 0 picks Price, so its id 1 is sent.
        val (_, item) = detail(call(fragment) { sheet.listView.performItemClick(null, 0, 0) })
        assertEquals(1, item.getInt("id"))

        page(fragment).AppBoxoWebAppShowAlert(
            """{"request_id":"q1","header":"Sure?","message":"Remove it","buttons":[{"id":7,"text":"No"},{"id":8,"text":"Yes","role":"destructive"}]}"""
        )
        idle()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The destructive Yes sits on the positive button and takes the negative colour resource.
        assertEquals(app.getColor(R.color.boxo_alert_dialog_negative_button), alert.getButton(AlertDialog.BUTTON_POSITIVE).currentTextColor)
        val (_, pressed) = detail(call(fragment) { alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        // The answer carries the alert's request_id together with the pressed button's id.
        assertEquals("q1" to 8, pressed.getString("request_id") to pressed.getInt("id"))
    }

    @Test
    fun theGalleryShowsTheImagesAndThePageGetsItsResult() {
        // Coil's singleton loader is replaced with one whose components decode through
        // BitmapFactory, and the gallery's images go through it.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(app).components { add(BitmapFactoryDecoder.Factory()) }.build())
        val (activity, fragment) = open("demo")
        page(fragment).AppBoxoWebAppShowImages("""{"images":["${backend.url}/files/logo.png","${backend.url}/files/none.png"]}""")
        // The gallery is a dialog fragment tagged boxo_gallery, and its view appears only after
        // the bridge call has returned.
        waitFor("the gallery") { shown<GalleryDialogFragment>(activity, "boxo_gallery")?.view != null }
        val gallery = shown<GalleryDialogFragment>(activity, "boxo_gallery")!!
        val indicator = gallery.requireView().findViewById<TextView>(R.id.indicator)
        waitFor("the first image") {
            // The progress bar goes GONE once the first image is done.
            gallery.requireView().findViewById<View>(R.id.progressbar)?.visibility == View.GONE
        }
        assertEquals("1/2", indicator.text.toString())
        // Closing with the back button sends the page the result true.
        val (type, result) = detail(call(fragment) { gallery.requireView().findViewById<View>(R.id.back_btn).performClick() })
        assertEquals("AppBoxoWebAppShowImages" to true, type to result.getBoolean("result"))
    }

    @Test
    fun theSplashShowsTheLogoOrTheLoaderWithTheConfiguredColoursAndTheBranding() {
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(app).components { add(BitmapFactoryDecoder.Factory()) }.build())
        // The progress colours and the two splash backgrounds are set on the global config before
        // the miniapp opens.
        Boxo.setConfig(
            Boxo.config.toBuilder().setProgressBarColors(Color.RED, Color.GRAY, Color.BLUE, Color.BLACK)
                .setSplashBackgroundColors(Color.YELLOW, Color.DKGRAY).build()
        )
        val (_, demo) = open("demo")
        // The splash root takes YELLOW, the first of the two background colours.
        assertEquals(Color.YELLOW, demo.requireView().backgroundColor())
        waitFor("the logo") { demo.find(R.id.app_logo).visibility == View.VISIBLE }
        val progress = demo.find(R.id.progressbar) as LinearProgressIndicator
        assertTrue(progress.isShown)
        // RED, the first progress colour given, is the indicator's first colour.
        assertEquals(Color.RED, progress.indicatorColor[0])
        assertEquals(View.VISIBLE, demo.find(R.id.imagePowered).visibility)
        demo.pageLoaded()
        assertEquals(View.VISIBLE, demo.find(R.id.pull_layout).visibility)

        val (_, news) = open("news")
        // news shows the Lottie loader and keeps imagePowered INVISIBLE, not GONE.
        assertTrue(news.find(R.id.miniapp_progress_lottie).isShown)
        assertEquals(View.INVISIBLE, news.find(R.id.imagePowered).visibility)
    }
}
