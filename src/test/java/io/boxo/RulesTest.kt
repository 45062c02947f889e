/*
 * Checks the rules behind SDK features without opening a miniapp: settings parsing, MiniappStorage
 * values and key paging, merging partial NavigationBar and TabBar updates, TabBar's parcel round
 * trip, and payment parsing. It runs under Robolectric because MiniappStorage needs an application
 * and the round trip needs a Parcel.
 */
package io.boxo

import android.os.Parcel
import io.boxo.data.models.ActionButtonPosition
import io.boxo.data.models.ActionButtonTheme
import io.boxo.data.models.Status
import io.boxo.data.models.toMiniappSettings
import io.boxo.data.storage.MiniappStorage
import io.boxo.js.params.NavigationBar
import io.boxo.js.params.TabBar
import io.boxo.js.params.toPaymentData
import io.boxo.js.params.toTabBar
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the SDK's features rest on: settings parsing, stored values, partial bar updates, payments. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun settingsFillTheirDefaultsAndWhiteListBothHostForms() {
        val settings = """{"status":9,"webview_frame_size":0,"colors":{},"white_listed_urls":["https://www.shop.example.com/a","https://shop.example.com"],
            "miniapp":{"logo":"light.png"},"hostapp":{}}""".toMiniappSettings()
        assertEquals(Status.DISABLED, settings.status)
        assertEquals(
            listOf("https://shop.example.com/a", "https://www.shop.example.com/a", "https://www.shop.example.com", "https://shop.example.com"),
            settings.whiteListedUrls
        )
        assertEquals("light.png", settings.miniappInfo.darkModeLogo)
        assertNull(settings.miniappInfo.lottie.light)
        assertTrue(settings.brandingEnabled && settings.hostappInfo.isConsentEnabled)
        assertEquals(ActionButtonPosition.FIXED to ActionButtonTheme.DARK, settings.actionButtonPosition to settings.actionButtonsTheme)
        assertFalse(settings.isFullscreen())
        // Without white_listed_urls and webview_frame_size, parsing throws JSONException.
        assertThrows(JSONException::class.java) { """{"status":0,"colors":{},"miniapp":{},"hostapp":{}}""".toMiniappSettings() }
    }

    @Test
    fun miniappStorageKeepsTypesAndPagesItsKeys() {
        val storage = MiniappStorage(RuntimeEnvironment.getApplication(), "rules")
        storage.set("a", 1)
        storage.set("b", true)
        storage.set("c", "text")
        storage.set("d", 2.5f)
        storage.set("e", listOf(1))
        // Ints, booleans, strings and floats keep their types, a list comes back as its text
        // "[1]", and an unknown key maps to null.
        assertEquals(mapOf("a" to 1, "b" to true, "c" to "text", "d" to 2.5f, "e" to "[1]", "z" to null), storage.get(arrayOf("a", "b", "c", "d", "e", "z")))
        // getKeys takes a limit and an offset: with five keys, (2, 1) gives keys 1 and 2, and (10,
        // 3) stops at the end with keys 3 and 4.
        val keys = storage.getKeys(10, 0)
        assertEquals(5, keys.size)
        assertEquals(keys.subList(1, 3), storage.getKeys(2, 1))
        assertEquals(keys.subList(3, 5), storage.getKeys(10, 3))
    }

    @Test
    fun partialBarUpdatesKeepWhatTheyDoNotCarryAndSurviveAParcel() {
        // Merging keeps fields the update leaves null, so the title stays, the background is
        // replaced and show is added.
        val bar = NavigationBar(title = "Shop", background = "#FFFFFF").merge(NavigationBar(background = "#000000", show = true))
        assertEquals(NavigationBar(title = "Shop", background = "#000000", show = true), bar)

        // The tab bar update carries only activeTab and one option. show stays true, activeTab
        // becomes 2, and options merge field by field.
        val tabs = JSONObject("""{"show":true,"activeTab":1,"list":[{"tabId":1,"tabName":"Home","tabIcon":""}],"options":{"color":"#111111","hasBorder":true}}""").toTabBar()
            .merge(JSONObject("""{"activeTab":2,"options":{"selectedColor":"#222222"}}""").toTabBar())
        assertEquals(true to 2, tabs.show to tabs.activeTab)
        assertEquals(TabBar.Options(color = "#111111", selectedColor = "#222222", hasBorder = true), tabs.options)

        val parcel = Parcel.obtain()
        tabs.writeToParcel(parcel, 0)
        // The parcel is rewound to position 0 before reading, so CREATOR reads what writeToParcel
        // wrote.
        parcel.setDataPosition(0)
        val restored = TabBar.CREATOR.createFromParcel(parcel)
        assertEquals(tabs.options to tabs.list!!.toList(), restored.options to restored.list!!.toList())
    }

    @Test
    fun paymentsFallBackToTheTransactionToken() {
        // Without an order id, the transaction token becomes orderPaymentId. An amount that is not
        // a number becomes 0.0, and JSON arrays in extraParams become lists.
        val payment = JSONObject("""{"transactionToken":"t-1","amount":"x","extraParams":{"n":[1,2]}}""").toPaymentData()
        assertEquals(listOf<Any?>("t-1", 0.0, listOf(1, 2)), listOf(payment.orderPaymentId, payment.amount, payment.extraParams!!["n"]))
        // With extraParams null, toJson leaves the key out entirely.
        payment.extraParams = null
        assertFalse(JSONObject(payment.toJson()).has("extraParams"))
    }
}
