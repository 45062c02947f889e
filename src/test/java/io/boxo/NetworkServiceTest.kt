/*
 * Checks the session events NetworkService posts. A start and an end are sent for session s1. The
 * end, as BackendStub recorded it, carries the times, the client and user ids from startSdk, and
 * the device GUID from storage.
 */
package io.boxo

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The session events, which no page or host call answers. */
class NetworkServiceTest : MiniappTestBase() {
    private val service get() = ServiceLocator.networkService

    @Test
    fun sessionEventsCarryTheClientTheDeviceAndTheTimes() = runBlocking {
        service.sendSessionStart("demo", "s1", 1000)
        service.sendSessionEnd("demo", "s1", 1000, 5000)
        val end = backend.sessions.last { it.getString("session_id") == "s1" }
        // Resume at 1000 and pause at 5000 give 4000.
        assertEquals(4000L, end.getLong("pause_time") - end.getLong("resume_time"))
        assertEquals(listOf("demo-client", "alice", ServiceLocator.storage.getGuid()),
            listOf(end.getString("client_id"), end.getString("user_id"), end.getString("device_id")))
    }
}
