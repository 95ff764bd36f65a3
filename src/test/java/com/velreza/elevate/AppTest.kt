package com.velreza.elevate

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Drives MainActivity as a member would, against the stand-in server from stubs/, started on a
 * free port of this machine with its own data folder.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val data: File = Files.createTempDirectory("deck-data").toFile()
        private val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
        private lateinit var server: Process
        lateinit var address: String

        @BeforeClass @JvmStatic
        fun startServer() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "stubs/DeckServer.java", "0", data.path).redirectErrorStream(true).start()
            val out = server.inputStream.bufferedReader()
            val first = out.readLine()
            address = Regex("http://\\S+").find(first)?.value ?: error("stand-in did not start: $first")
            thread(isDaemon = true) { out.forEachLine { lines += it } }
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var seen = 0

    @Before
    fun publish() {
        data.listFiles()?.forEach { it.deleteRecursively() }
        members("active")
        deck("broker", 1, "<p id=\"ver\"></p>broker deck one")
        deck("vendor", 1, "<p id=\"ver\"></p>vendor deck one")
        File(data, "vendors").mkdirs()
        File(data, "vendors/acme.json").writeText("""{"logoUrl":"/api/public/vendors/acme/logo?v=1","whitenLogoOnDark":true}""")
        File(data, "vendors/acme.png").writeBytes(byteArrayOf(1, 2, 3))
        seen = lines.size
        System.setProperty("elevate.server", address)
    }

    /** Three members: one per app, the third of an app with no deck published. */
    fun members(brokerStatus: String) = File(data, "members.tsv").writeText(
        "id\tcontact\tapp\tslug\tassigned_to\tlock_days\tgrace_hours\tstatus\n" +
            "B-1\tjane.doe@example.com\tbroker\t\tJane Doe\t7\t48\t$brokerStatus\n" +
            "V-1\t+15551234567\tvendor\tacme\tAcme rep\t14\t24\tactive\n" +
            "E-1\tnew@example.com\tempty\t\t\t0\t48\tactive\n"
    )

    fun deck(app: String, version: Int, html: String): File =
        File(data, "decks/$app/$version.html").apply { parentFile.mkdirs(); writeText(html) }

    /** The address setting at a port where nothing listens: the server is down. */
    fun pointAtClosedPort() {
        System.setProperty("elevate.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Runs the main looper until [done] holds, while the I/O threads work. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; the gate shows: ${text(R.id.gate_title)}" }
            Thread.sleep(10)
        }
    }

    /** Lets any work in flight finish when nothing on screen tells that it has. */
    fun settle() {
        repeat(30) { shadowOf(getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** The next line the stand-in prints that matches [pattern]. */
    fun serverSays(pattern: String): MatchResult {
        val regex = Regex(pattern)
        var found: MatchResult? = null
        waitUntil {
            while (found == null && seen < lines.size) found = regex.find(lines[seen++])
            found != null
        }
        return found!!
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)
    fun text(id: Int): String = view<TextView>(id).text.toString()
    fun str(id: Int, vararg args: Any): String = activity.getString(id, *args)
    val web: WebView get() = view(R.id.web)
    /** Session's store, for what only time or the server would change. */
    val sessionPrefs get() = activity.getSharedPreferences("elevate_session", Context.MODE_PRIVATE)
    val gateShown: Boolean get() = view<View>(R.id.gate).visibility == View.VISIBLE

    fun submit(value: String) {
        view<EditText>(R.id.field).setText(value)
        view<Button>(R.id.gate_action).performClick()
    }

    fun tap(id: Int) {
        view<View>(id).performClick()
    }

    fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(getMainLooper()).idle()
    }

    fun awaitTitle(title: Int) = waitUntil { gateShown && text(R.id.gate_title) == str(title) }

    fun activate(id: String) {
        submit(id)
        val code = serverSays("code (\\d{6}) for $id").groupValues[1]
        waitUntil { text(R.id.gate_action) == str(R.string.gate_verify) }
        submit(code)
        waitUntil { activity.session.activated && (!gateShown || text(R.id.gate_title) != str(R.string.gate_downloading)) }
    }

    /** A resume past the check interval, as after a night away. */
    fun resumeLater() {
        activity.store.lastCheckAt = System.currentTimeMillis() - 7 * 3_600_000L
        controller.pause().resume()
    }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun served(path: String): String? = shadowOf(web).webViewClient
        .shouldInterceptRequest(web, request("https://appassets.androidplatform.net$path"))
        ?.data?.use { String(it.readBytes()) }

    fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/** One test for each job of the app, in the order of ../shared/JOBS.md. */
class JobsTest : AppTest() {

    @Test
    fun `1 request a code`() {
        launch()
        assertEquals(str(R.string.gate_activate_title), text(R.id.gate_title))
        assertEquals(str(R.string.gate_send_code), text(R.id.gate_action))
        submit("")
        assertEquals(str(R.string.gate_id_hint), text(R.id.gate_error))
        submit("nobody")
        waitUntil { text(R.id.gate_error) == "No member has that ID." }
        submit("B-1")
        awaitTitle(R.string.gate_code_title)
        assertEquals(str(R.string.gate_code_sent_email, "j***@example.com"), text(R.id.gate_body))

        pointAtClosedPort()
        launch()
        submit("B-1")
        awaitTitle(R.string.gate_offline_title)
        assertEquals(str(R.string.gate_offline_body), text(R.id.gate_error))
    }

    @Test
    fun `2 verify the code`() {
        launch()
        submit("V-1")
        val code = serverSays("code (\\d{6}) for V-1 sent by SMS to \\*\\*\\*4567").groupValues[1]
        awaitTitle(R.string.gate_code_title_sms)
        submit("123")
        assertEquals(str(R.string.gate_code_hint), text(R.id.gate_error))
        submit(if (code == "000000") "111111" else "000000")
        waitUntil { text(R.id.gate_error) == "That code is not right." }
        submit(code)
        waitUntil { !gateShown }
        val prefs = sessionPrefs
        assertNotNull(activity.session.token)
        assertEquals(listOf("vendor", "acme", "Acme rep", 14, 24),
            listOf("app", "slug", "assigned_to", "lock_days", "grace_hours").map { prefs.all[it] })
        assertEquals(1, activity.store.installedVersion("vendor"))
    }

    @Test
    fun `3 use a different ID`() {
        launch()
        submit("B-1")
        awaitTitle(R.string.gate_code_title)
        controller.pause().resume()
        assertEquals(str(R.string.gate_code_title), text(R.id.gate_title))
        assertEquals(str(R.string.gate_different_id), text(R.id.gate_signout))
        tap(R.id.gate_signout)
        assertEquals(str(R.string.gate_activate_title), text(R.id.gate_title))
        assertEquals(str(R.string.gate_send_code), text(R.id.gate_action))
    }

    @Test
    fun `4 get and update the deck`() {
        launch()
        activate("B-1")
        val first = File(activity.filesDir, "deck/deck-broker-1.html")
        assertTrue(first.isFile)
        deck("broker", 2, "<p id=\"ver\"></p>broker deck two")
        resumeLater()
        waitUntil { activity.store.lastCheckAt > System.currentTimeMillis() - 60_000 }
        assertEquals(2, activity.store.installedVersion("broker"))
        assertFalse(first.exists())
        assertEquals(sha(File(data, "decks/broker/2.html").readBytes()), activity.store.installedSha("broker"))

        activity.session.clear()
        launch()
        activate("E-1")
        awaitTitle(R.string.gate_no_deck_title)
        assertEquals(str(R.string.gate_retry), text(R.id.gate_action))
        // A deck the server can't read fails the fetch; Retry tries again.
        File(data, "decks/empty/1.html").mkdirs()
        tap(R.id.gate_action)
        awaitTitle(R.string.gate_deck_failed_title)
        File(data, "decks/empty/1.html").delete()
        deck("empty", 1, "<p id=\"ver\"></p>at last")
        tap(R.id.gate_action)
        waitUntil { !gateShown && activity.store.installedVersion("empty") == 1 }
    }

    @Test
    fun `5 show the deck`() {
        launch()
        activate("B-1")
        assertEquals("https://appassets.androidplatform.net/deck/index.html", shadowOf(web).lastLoadedUrl)
        assertEquals("<p id=\"ver\"></p>broker deck one", served("/deck/index.html"))
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("e.textContent='v1 (app 1.0.9)'"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("modelOpen"))
        // With nothing left to undo the press leaves; reopened, the deck gets back first again.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://example.com/x")))
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(
            web, request("https://appassets.androidplatform.net/deck/next.html")))
    }

    @Test
    fun `6 vendor branding and logo`() {
        launch()
        activate("V-1")
        assertEquals("https://appassets.androidplatform.net/preso/acme", shadowOf(web).lastLoadedUrl)
        assertEquals("<p id=\"ver\"></p>vendor deck one", served("/preso/acme"))
        val branding = org.json.JSONObject(served("/api/public/vendors/acme")!!)
        assertEquals("/api/public/vendors/acme/logo", branding.getString("logoUrl"))
        assertTrue(branding.getBoolean("whitenLogoOnDark"))
        assertEquals("\u0001\u0002\u0003", served("/api/public/vendors/acme/logo"))
    }

    @Test
    fun `7 sync and server locks`() {
        launch()
        activate("B-1")
        val sha = sha(File(data, "decks/broker/1.html").readBytes())
        members("org_inactive")
        resumeLater()
        serverSays("sync from B-1: .*installed SHA $sha")
        awaitTitle(R.string.gate_locked_title)
        assertEquals(str(R.string.gate_org_inactive), text(R.id.gate_body))
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)

        // A validated network syncs too; a binding the server never issued is an unknown device.
        sessionPrefs.edit().putString("token", "forged").apply()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), validated) }
        waitUntil { text(R.id.gate_body) == str(R.string.gate_unknown_device) }
    }

    @Test
    fun `7 an offline sync changes nothing`() {
        launch()
        activate("B-1")
        pointAtClosedPort()
        launch()
        assertFalse(gateShown)
        resumeLater()
        settle()
        assertFalse(gateShown)
        assertNull(activity.session.lockReason())
    }

    @Test
    fun `8 activation ageing`() {
        launch()
        activate("B-1")
        val prefs = sessionPrefs
        prefs.edit().putLong("last_ok_at", System.currentTimeMillis() - (7 * 24 + 49) * 3_600_000L).apply()
        controller.pause().resume()
        awaitTitle(R.string.gate_locked_title)
        assertEquals(str(R.string.gate_stale), text(R.id.gate_body))
        assertEquals(str(R.string.gate_retry), text(R.id.gate_action))
        tap(R.id.gate_action)
        waitUntil { !gateShown }
        assertNull(activity.session.lockReason())
    }

    @Test
    fun `9 lock screen actions`() {
        launch()
        activate("B-1")
        members("user_inactive")
        resumeLater()
        waitUntil { gateShown && text(R.id.gate_body) == str(R.string.gate_user_inactive) }
        members("active")
        tap(R.id.gate_action)
        waitUntil { !gateShown }

        members("revoked")
        resumeLater()
        waitUntil { gateShown && text(R.id.gate_body) == str(R.string.gate_revoked) }
        assertEquals(str(R.string.gate_reactivate), text(R.id.gate_action))
        tap(R.id.gate_action)
        assertEquals(str(R.string.gate_activate_title), text(R.id.gate_title))
        assertNull(activity.session.token)
    }

    @Test
    fun `10 sign out`() {
        launch()
        activate("B-1")
        val signOut = "https://appassets.androidplatform.net/__elevate/sign-out"
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(signOut)))
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(gateShown)
        assertNotNull(activity.session.token)

        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(signOut))
        answer(AlertDialog.BUTTON_POSITIVE)
        assertNull(activity.session.token)
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        assertEquals(str(R.string.gate_activate_title), text(R.id.gate_title))

        // The gate's own link, from the waiting screen.
        activate("E-1")
        awaitTitle(R.string.gate_no_deck_title)
        tap(R.id.gate_signout)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(str(R.string.gate_activate_title), text(R.id.gate_title))
    }

    @Test
    fun `11 location`() {
        launch()
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        activate("B-1")
        // The answer to the request starts a sync; denied, it goes without a location.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        serverSays("sync from B-1: .*location none")

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 1.0; longitude = 2.0; accuracy = 50f; time = 1_000
        })
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 51.5; longitude = -0.1; accuracy = 900f; time = 2_000
        })
        resumeLater()
        serverSays("sync from B-1: .*location 51.5,-0.1 ±900.0 m at 2000")

        launch()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
