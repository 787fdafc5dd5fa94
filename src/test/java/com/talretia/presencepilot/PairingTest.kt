/*
 * Runs pairing and setup-code checks against a local PresenceServer that is started and closed
 * around every test, each on a fresh store. The MainActivity tests type a tablet name, tap Scan
 * setup QR, return the server's pairing code as the scanner result, and then poll the screen. The
 * other tests call SyncEngine.register, SetupCode, DeviceRegistration and SyncWorker directly.
 * They check what is stored afterwards or which exception is thrown.
 */
package com.talretia.presencepilot

import android.app.Activity
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.Base64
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
class PairingTest {
    /**
     * Port 0 asks the system for any free port.
     */
    private val server = PresenceServer(0)
    private lateinit var store: LocalStore

    @Before fun start() { store = freshStore(); server.start() }
    @After fun stop() = server.close()

    @Test fun pairsWithTheSetupQrThenSyncStopsAtTheLicenceWall() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        field(root, "Tablet name").setText("Front desk")
        click(root, "Scan setup QR")
        // The scan request must be tagged with purpose pairing. The code is returned under an
        // empty extra key.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("pairing", scan.intent.getStringExtra("purpose"))
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("", server.pairingCode()))
        // Once Sync now is shown, the store holds the server's device id and a non-blank token.
        waitFor { texts(activity.window.decorView).contains("Sync now") }
        assertEquals(server.devices().single().id, store.get("deviceId"))
        assertTrue(store.get("token").isNotBlank())
        click(activity.window.decorView, "Sync now")
        // A sync against a server without an activated licence records NOT_ACTIVATED and shows its
        // message.
        waitFor { store.licenseReason() == "NOT_ACTIVATED" && texts(activity.window.decorView).contains(LicensePolicy.message("NOT_ACTIVATED")) }
    }

    @Test fun pairingErrorsShowOnTheScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity.window.decorView, "Scan setup QR")
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("", server.pairingCode()))
        // Without a tablet name, the scanned code is refused on screen and no token is stored.
        assertTrue(texts(activity.window.decorView).contains("Enter a tablet name before scanning"))
        assertEquals("", store.get("token"))
    }

    @Test fun setupCodesAreCheckedForPurposeTabletAndForm() {
        SyncEngine(RuntimeEnvironment.getApplication()).register("Front desk", server.pairingCode())
        val deviceId = store.get("deviceId")
        val admin = SetupCode.parse(server.adminCode(deviceId))
        assertEquals(deviceId, admin.deviceId)
        // The uppercased pin is still accepted, so the pin comparison ignores case.
        admin.requireFor("admin", server.url(), server.pin().uppercase(), deviceId)
        // An admin code used for pairing is refused with wording that points to Connect a tablet.
        val wrongPurpose = assertThrows(IllegalArgumentException::class.java) { admin.requireFor("pairing") }
        assertTrue(wrongPurpose.message!!.startsWith("Use Connect a tablet"))
        val otherTablet = assertThrows(IllegalArgumentException::class.java) {
            admin.requireFor("admin", server.url(), server.pin(), "0b5c1f9e-7a43-4d2b-9c6e-2f8a1d3e4b5c")
        }
        assertTrue(otherTablet.message!!.startsWith("This Admin sign-in QR belongs to a different"))
        val reconnect = SetupCode.parse(server.connectionCode(deviceId))
        // A reconnect code checked against a different 64-character pin is refused.
        assertThrows(IllegalArgumentException::class.java) { reconnect.requireFor("reconnect", server.url(), "ab".repeat(32), deviceId) }
        val good = JSONObject(String(Base64.getDecoder().decode(server.pairingCode())))
        // Each key in turn is changed in a fresh copy of a valid decoded code and re-encoded, so
        // every case breaks exactly one field. The key is the failure message.
        for ((key, value) in listOf("code" to "short", "pin" to "xyz", "url" to "http://localhost", "purpose" to "other")) {
            val raw = Base64.getEncoder().encodeToString(JSONObject(good.toString()).put(key, value).toString().toByteArray())
            assertThrows(key, IllegalArgumentException::class.java) { SetupCode.parse(raw) }
        }
        assertThrows(IllegalArgumentException::class.java) { SetupCode.parse("not base64 json") }
    }

    @Test fun registrationRefusesRepeatsAndBadInput() {
        val registration = DeviceRegistration()
        val code = server.pairingCode()
        // Start refuses when the third argument is true.
        assertThrows(IllegalArgumentException::class.java) { registration.start("Front desk", code, true) { _, _ -> } }
        // A name that trims to a single character is refused.
        assertThrows(IllegalArgumentException::class.java) { registration.start(" x ", code, false) { _, _ -> } }
        // The callback's error comes back as IllegalStateException and leaves inProgress false, so
        // a later start can run.
        assertThrows(IllegalStateException::class.java) { registration.start("Front desk", code, false) { _, _ -> error("offline") } }
        assertFalse(registration.inProgress)
        var calls = 0
        // The name is trimmed before it reaches the callback, and start returns true.
        assertTrue(registration.start(" Front desk ", code, false) { name, _ -> assertEquals("Front desk", name); calls++ })
        // While the first registration is in progress, a second start returns false without
        // calling the callback, so calls stays 1.
        assertFalse(registration.start("Front desk", code, false) { _, _ -> calls++ })
        assertEquals(1, calls)
        registration.finished()
        assertFalse(registration.inProgress)
    }

    /**
     * The worker ends SUCCEEDED even though sync stops at NOT_ACTIVATED, so WorkManager records a
     * blocked licence as a finished run rather than a failure.
     */
    @Test fun syncWorkerSucceedsOnABlockedLicence() {
        val context = RuntimeEnvironment.getApplication()
        SyncEngine(context).register("Front desk", server.pairingCode())
        val work = OneTimeWorkRequest.from(SyncWorker::class.java)
        WorkManager.getInstance(context).enqueue(work)
        waitFor { WorkManager.getInstance(context).getWorkInfoById(work.id).get().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work.id).get().state)
        assertEquals("NOT_ACTIVATED", store.licenseReason())
    }
}
