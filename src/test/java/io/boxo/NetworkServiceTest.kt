package io.boxo

import io.boxo.data.models.Status
import io.boxo.data.network.NetworkService
import io.boxo.log.exceptions.BoxoException
import io.boxo.log.exceptions.BoxoLoginException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class NetworkServiceTest : MiniappTestBase() {
    private val service get() = ServiceLocator.networkService

    private inline fun <reified E : Throwable> failure(block: () -> Unit): E {
        try {
            block()
        } catch (e: Throwable) {
            if (e is E) return e
            throw e
        }
        fail("no ${E::class.simpleName}")
        throw AssertionError()
    }

    @Test
    fun settingsAndTheListComeFromTheBackend() = runBlocking {
        val settings = service.getMiniappSettings("news", "")
        assertEquals(Status.VERIFIED, settings.status)
        assertTrue(settings.isFullscreen())
        assertEquals("${backend.url}/files/loader.json", settings.miniappInfo.lottie.light)
        assertEquals("Host", settings.hostappInfo.name)
        assertEquals(5, service.getMiniapps().size)
        val refused = failure<BoxoException> { runBlocking { service.getMiniappSettings("nothing", "") } }
        assertEquals("Miniapp nothing is not available", refused.message)
    }

    @Test
    fun loginExchangesTheCodeForATokenAndARefusalCarriesItsData() = runBlocking {
        val payload = JSONObject(service.login("demo", "code-alice"))
        assertEquals("alice", backend.tokens[payload.getString("token")])
        assertTrue(service.getUserConsent("demo").getBoolean("is_consented"))
        assertFalse(service.revokeUserConsent("demo").getBoolean("is_consented"))
        assertFalse(service.getUserConsent("demo").getBoolean("is_consented"))

        val refused = failure<BoxoLoginException> { runBlocking { service.login("demo", "code-mallory") } }
        assertEquals("Auth code 'code-mallory' was not accepted", refused.message)
        assertEquals("code-mallory", JSONObject(refused.data).getString("auth_code"))
    }

    @Test
    fun eventsAreRecordedWithTheClientAndDevice() = runBlocking {
        service.sendSessionStart("demo", "s1", 1000)
        service.sendSessionEnd("demo", "s1", 1000, 5000)
        assertTrue(service.sendTransactionEvent("demo", """{"order":"42","amount":19.9}"""))
        assertFalse(service.sendTransactionEvent("demo", "not json"))
        assertTrue(service.sendErrorEvent("demo", "jssdk_json_error", IllegalStateException("bad body")))

        val end = backend.sessions.last { it.getString("session_id") == "s1" }
        assertEquals(listOf("s1", 4000L), listOf(end.getString("session_id"), end.getLong("pause_time") - end.getLong("resume_time")))
        assertEquals("demo-client", end.getString("client_id"))
        assertEquals("alice", end.getString("user_id"))
        assertEquals(ServiceLocator.storage.getGuid(), end.getString("device_id"))
        assertTrue(backend.transactions.any { it.getJSONObject("payload").optString("order") == "42" })
        assertTrue(backend.errors.any { it.getString("error") == "bad body" })
    }

    @Test
    fun noConnectionIsAnUnknownHost() {
        System.setProperty(NetworkService.API_URL_PROPERTY, "http://backend.invalid")
        failure<UnknownHostException> { runBlocking { service.getMiniappSettings("demo", "") } }
    }
}
