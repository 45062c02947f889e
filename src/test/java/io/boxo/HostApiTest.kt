package io.boxo

import io.boxo.sdk.MiniappConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HostApiTest : MiniappTestBase() {

    @Test
    fun openLoadsTheMiniappUrlFromTheBackendSettings() {
        val (_, fragment) = open("demo") {
            setConfig(
                MiniappConfig.Builder().setUrlSuffix("/cart").setExtraUrlParams(mapOf("ref" to "host")).build()
            )
        }
        assertEquals("https://shop.example.com/index.html/cart?ref=host", shadowOf(fragment.webView).lastLoadedUrl)
        assertEquals(listOf("launch demo", "resume demo"), events)
    }
}
