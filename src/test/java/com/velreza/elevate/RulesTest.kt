package com.velreza.elevate

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress

/** The rules under the jobs: ageing and locks, installing a deck, and what a fetch does. */
class RulesTest : AppTest() {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun `a session ages past lock_days and grace_hours, unless the server locked it`() {
        val session = Session(context)
        assertEquals(Session.REASON_NOT_ACTIVATED, session.lockReason())

        session.store(Api.SyncResult.Ok("broker", null, null, 0, 48), "token")
        assertNull(session.lockReason(session.lastOkAt + 1000 * 86_400_000L))
        assertNull(session.graceEndsAt(session.lastOkAt + 1000 * 86_400_000L))

        session.store(Api.SyncResult.Ok("broker", null, null, 7, 48))
        val stale = session.lastOkAt + 7 * 86_400_000L
        val deadline = stale + 48 * 3_600_000L
        assertNull(session.graceEndsAt(stale))
        assertEquals(deadline, session.graceEndsAt(stale + 1))
        assertEquals(deadline, session.graceEndsAt(deadline))
        assertNull(session.lockReason(deadline))
        assertEquals(Session.REASON_STALE, session.lockReason(deadline + 1))
        assertNull(session.graceEndsAt(deadline + 1))

        session.lockedByServer("revoked")
        assertEquals("revoked", session.lockReason(session.lastOkAt))
        assertNull(session.graceEndsAt(stale + 1))
    }

    @Test
    fun `install keeps only a verified deck and drops the older file`() {
        val store = DeckStore(context)
        val one = "deck one".toByteArray()
        val two = "deck two".toByteArray()
        assertTrue(store.install("broker", 1, sha(one).uppercase(), one.inputStream()))
        assertFalse(store.install("broker", 2, sha(two), "tampered".byteInputStream()))
        assertEquals(1, store.installedVersion("broker"))
        assertTrue(store.install("broker", 1, sha(one), one.inputStream()))
        assertArrayEquals(one, store.installedFile("broker")!!.readBytes())

        assertTrue(store.install("broker", 2, sha(two), two.inputStream()))
        assertFalse(File(context.filesDir, "deck/deck-broker-1.html").exists())
        assertEquals(sha(two), store.installedSha("broker"))

        store.installedFile("broker")!!.delete()
        assertEquals(0, store.installedVersion("broker"))
        assertFalse(store.has("broker"))
    }

    @Test
    fun `a fetch skips an unchanged deck and installs none for another app`() {
        launch()
        activate("B-1")
        assertEquals(MainActivity.Fetch.CURRENT, activity.downloadDeck())
        File(data, "decks/broker").deleteRecursively()
        assertEquals(MainActivity.Fetch.NOTHING_PUBLISHED, activity.downloadDeck())

        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { x ->
            val body = """{"app":"vendor","version":3,"sha256":"x","url":"/x"}""".toByteArray()
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        other.start()
        try {
            System.setProperty("elevate.server", "http://127.0.0.1:${other.address.port}")
            launch()
            assertEquals(MainActivity.Fetch.FAILED, activity.downloadDeck())
            assertEquals(1, activity.store.installedVersion("broker"))
        } finally {
            other.stop(0)
        }
    }

    @Test
    fun `branding fetches the logo once per URL and keeps the last good copy`() {
        launch()
        activate("V-1")
        File(data, "vendors/acme.png").writeBytes(byteArrayOf(9))
        activity.cacheBranding("acme")
        assertArrayEquals(byteArrayOf(1, 2, 3), activity.store.logo("acme")!!.first)

        File(data, "vendors/acme.json").writeText("not json")
        activity.cacheBranding("acme")
        assertTrue(JSONObject(activity.store.branding("acme")!!).getBoolean("whitenLogoOnDark"))

        File(data, "vendors/acme.json").writeText("""{"logoUrl":"/api/public/vendors/acme/logo?v=2"}""")
        activity.cacheBranding("acme")
        assertArrayEquals(byteArrayOf(9), activity.store.logo("acme")!!.first)
        assertFalse(activity.store.logoWhiten("acme"))
    }
}
