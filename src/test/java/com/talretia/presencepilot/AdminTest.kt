/*
 * Drives the paired kiosk through its admin flows with Robolectric, against a `PresenceServer`
 * started fresh for each test. Each test begins with a new local store and a tablet registered by
 * the server's pairing code, so MainActivity opens on the kiosk. The `admin` helper plays the
 * Admin QR scan that the other admin tests build on. Other tests check the enrollment capture from
 * camera frames to the server, the zone editor's request filtering, the ordering of screen pinning
 * readiness and the sampling rules of `EnrollmentDraft`.
 */
package com.talretia.presencepilot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import presence.standin.PresenceServer

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    private val server = PresenceServer(0)
    private lateinit var store: LocalStore
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Registering before each test stores a token, so MainActivity treats the tablet as paired.
     */
    @Before fun paired() {
        store = freshStore()
        server.start()
        SyncEngine(context).register("Gate tablet", server.pairingCode())
    }

    @After fun stop() = server.close()

    /** The kiosk, signed in to Admin with the portal's Admin QR. */
    private fun admin(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity.window.decorView, "Admin")
        // Checks the scan intent that `scanner` built, including the stored device id.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("admin", scan.getStringExtra("purpose"))
        assertEquals(store.get("deviceId"), scan.getStringExtra("deviceId"))
        // Sends back the server's admin code under the extra key that the scan callback reads.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("", server.adminCode(store.get("deviceId"))))
        // Sign-in runs on the io thread, so the test waits until the admin tiles appear.
        waitFor { texts(activity.window.decorView).contains("Enroll staff") }
        return activity
    }

    private fun scanned(activity: MainActivity, purpose: String, code: String) {
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(purpose, scan.getStringExtra("purpose"))
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("", code))
    }

    @Test fun adminActionsRunFromTheKiosk() {
        val activity = admin()
        val root = { activity.window.decorView }
        assertTrue(server.adminSessionOpen())
        click(root(), "Pin this screen")
        // Under Robolectric's default device state, pinning reports that a screen lock is needed.
        assertTrue(texts(root()).contains("Set a screen lock (PIN, pattern or password) in Settings first."))
        click(root(), "Recent events")
        assertTrue(texts(root()).contains("No events on this tablet yet."))
        click(root(), "Zone map")
        val editor = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ZoneEditorActivity::class.java.name, editor.component!!.className)
        assertTrue(editor.getStringExtra("session")!!.isNotBlank())
        // With the session still held, the editor's return leads back to the admin screen.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null)
        click(root(), "Update connection")
        scanned(activity, "reconnect", server.connectionCode(store.get("deviceId")))
        // The reconnect reply leaves the license reason NOT_ACTIVATED, and its message must appear
        // on screen.
        waitFor { store.licenseReason() == "NOT_ACTIVATED" && texts(root()).contains(LicensePolicy.message("NOT_ACTIVATED")) }
        click(root(), "Close")
        // Close must both end the server session and return to the kiosk, whose "Sync now" button
        // marks it.
        waitFor { !server.adminSessionOpen() && texts(root()).contains("Sync now") }
    }

    @Test fun enrollsThreeLiveSamples() {
        val frame = faceFrame()
        seedStaff(store, frame)
        val activity = admin()
        val root = { activity.window.decorView }
        click(root(), "Enroll staff")
        // Runs pending main-thread work so the enrollment form and its dropdowns are in place.
        shadowOf(Looper.getMainLooper()).idle()
        field(root(), "Full name").setText("Bo Chen")
        click(root(), "Next: face capture")
        repeat(3) {
            // Each frame is one second after the last, beyond both the frame throttle and the
            // draft's sample spacing, so every frame adds a sample.
            activity.frame(frame)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertTrue(texts(root()).contains("Three live face samples captured"))
        click(root(), "Save enrollment")
        waitFor { server.enrollments().size == 1 && texts(root()).any { it.startsWith("Enrollment sent for Bo Chen") } }
        val sent = server.enrollments().single()
        // The test expects DAILY pay with the default Daily worker role, even though "Monthly" is
        // first in the pay list.
        assertEquals(listOf("Bo Chen", ZONE, "DAILY_WORKER", "DAILY"), listOf(sent.name(), sent.zoneId(), sent.role(), sent.payBasis()))
    }

    @Test fun zoneEditorLoadsTheServersPageAndItsBridgeAllowsOnlyEditorCalls() {
        val session = SyncEngine(context).adminSignIn(server.adminCode(store.get("deviceId")))
        val editor = Robolectric.buildActivity(ZoneEditorActivity::class.java, Intent(context, ZoneEditorActivity::class.java).putExtra("session", session)).setup().get()
        val web = editor.window.decorView.let { views(it) }.filterIsInstance<WebView>().single()
        assertEquals(server.url() + "/tablet-zones", shadowOf(web).lastLoadedUrl)
        // Sends a main-frame GET through the editor's WebViewClient, as the WebView would.
        fun get(path: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(server.url() + path)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        assertTrue(get("/tablet-zones").data.readBytes().decodeToString().contains("PresenceZone"))
        // The page cannot fetch the admin API itself; only the bridge may reach it.
        assertEquals(403, get("/api/admin/zone-editor").statusCode)
        val bridge = shadowOf(web).getJavascriptInterface("PresenceZone")
        // Calls the bridge's `request` method by reflection, as the page's script would.
        val request = bridge.javaClass.getMethod("request", String::class.java, String::class.java).apply { isAccessible = true }
        fun call(path: String, body: String) = JSONObject(request.invoke(bridge, path, body) as String)
        val zone = JSONObject().put("name", "Stores").put("latitude", 51.5).put("longitude", -0.12).put("radius", 120).put("kind", "STORES")
        assertTrue(call("/api/admin/zones", zone.toString()).has("id"))
        assertEquals("Stores", server.zones().single().name())
        assertEquals(1, call("/api/admin/zone-editor", "").getJSONArray("zones").length())
        // Unknown paths are refused, and so are allowed paths whose body does not fit them: a body
        // for the zone list, an empty zone, or a zone id in the path.
        for ((path, body) in listOf("/api/device/bootstrap" to "", "/api/admin/zone-editor" to "{}", "/api/admin/zones" to "", "/api/admin/zones/x" to "{}")) {
            assertEquals(path, "Action unavailable", call(path, body).getString("error"))
        }
    }

    @Test fun pinningIsRequestedOnlyWhenReady() {
        // The defaults give READY, and each assertion changes only the fields it names.
        fun state(mode: ScreenPinningPolicy.Mode = ScreenPinningPolicy.Mode.OFF, secure: Boolean = true, pinning: Boolean? = true, exit: Boolean? = true, managed: Boolean? = false) =
            ScreenPinningPolicy.State(mode, secure, pinning, exit, managed).readiness
        assertEquals(ScreenPinningPolicy.Readiness.READY, state())
        // MANAGED wins even when the pinning mode is unknown.
        assertEquals(ScreenPinningPolicy.Readiness.MANAGED, state(ScreenPinningPolicy.Mode.UNKNOWN, managed = true))
        assertEquals(ScreenPinningPolicy.Readiness.UNAVAILABLE, state(managed = null))
        // An active pin reads as PINNED even without a screen lock.
        assertEquals(ScreenPinningPolicy.Readiness.PINNED, state(ScreenPinningPolicy.Mode.PINNED, secure = false))
        assertEquals(ScreenPinningPolicy.Readiness.NEED_SCREEN_LOCK, state(secure = false, pinning = null))
        assertEquals(ScreenPinningPolicy.Readiness.NEED_PINNING, state(pinning = null, exit = false))
        assertEquals(ScreenPinningPolicy.Readiness.NEED_CREDENTIAL_EXIT, state(exit = null))
        var started = 0
        assertFalse(ScreenPinningPolicy.request(ScreenPinningPolicy.State(ScreenPinningPolicy.Mode.OFF, true, true, false, false)) { started++ })
        assertTrue(ScreenPinningPolicy.request(ScreenPinningPolicy.State(ScreenPinningPolicy.Mode.OFF, true, true, true, false)) { started++ })
        // Only the ready state ran the block, so the count is 1.
        assertEquals(1, started)
    }

    @Test fun enrollmentDraftKeepsThreeSpacedSimilarSamples() {
        // A normalized vector with a single 1 at index i, so vectors for different i are unlike
        // each other.
        fun unit(i: Int) = Policy.normalize(FloatArray(128).also { it[i] = 1f })
        val draft = EnrollmentDraft("Bo Chen", ZONE, "North gate", "DAILY_WORKER")
        // Without a pay basis, a daily worker defaults to DAILY.
        assertEquals("DAILY", draft.payBasis)
        // A payload cannot be built before three samples are held.
        assertThrows(IllegalStateException::class.java) { draft.payload("d") }
        val sample = unit(0)
        assertEquals(1, draft.sample(sample, 0.95, 1_000))
        // 849 ms after the first sample is too soon, so the count stays 1; at 850 ms below it
        // rises to 2.
        assertEquals(1, draft.sample(unit(0), 0.9, 1_849))
        // Zeroing the first sample's array after the call does not stop the next similar sample
        // from counting.
        sample[0] = 0f
        assertEquals(2, draft.sample(unit(0), 0.85, 1_850))
        // A sample unlike the first restarts the capture at once.
        assertEquals(1, draft.sample(unit(1), 0.99, 1_900))
        assertEquals(2, draft.sample(unit(1), 0.93, 2_750))
        assertEquals(3, draft.sample(unit(1), 0.97, 3_600))
        // A fourth sample, even one with a low score, leaves the count at 3.
        assertEquals(3, draft.sample(unit(1), 0.5, 4_500))
        val payload = draft.payload("d")
        // The kept scores are 0.99, 0.93 and 0.97; the payload reports 0.93, the lowest of them.
        assertEquals(0.93, payload.getDouble("padScore"), 1e-9)
        // The first template is unit(1), whose entry at index 1 is 1.0.
        assertEquals(1.0, payload.getJSONArray("templates").getJSONArray(0).getDouble(1), 1e-9)
        assertEquals(draft.requestId, payload.getString("requestId"))
    }
}
