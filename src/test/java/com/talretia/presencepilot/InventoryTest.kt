/*
 * Runs the inventory flow under Robolectric in two parts. The first part has a face-identified
 * operator open InventoryActivity from the kiosk. The second has InventoryStore lay pending
 * movements over server balances and asset states until they are acknowledged. Each test starts
 * from freshStore with a token set. The first test drives MainActivity by a button click and then
 * a camera frame, takes the operator JSON from the started intent and launches InventoryActivity
 * with it. The second inserts rows straight into inventory_events, then checks balance, assets,
 * acknowledge and apply against that table and the store's reconcile flag.
 */
package com.talretia.presencepilot

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InventoryTest {
    private lateinit var store: LocalStore
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * One active operator row for e1 in ZONE at version 4. It is applied only after the first
     * attempt, so the refusal and the later hand-off differ by this row alone.
     */
    private val operators = JSONArray().put(JSONObject().put("employee_id", "e1").put("zone_id", ZONE).put("active", true).put("version", 4))

    @Before fun paired() {
        store = freshStore()
        store.set("token", "device-token")
    }

    /**
     * The first try is refused because no operator rows exist yet. After they are applied, the
     * held face must be released by empty frames before the same face can try again.
     */
    @Test fun anIdentifiedOperatorOpensInventoryWhichStopsAtTheLicenceWall() {
        val frame = faceFrame()
        seedStaff(store, frame, kind = "STORES")
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val kiosk = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A 5 m GPS fix stamped with the current elapsed realtime, so the station check sees a
        // fresh, accurate location.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 5f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        click(kiosk.window.decorView, "Inventory")
        // Inventory is pressed before the face is shown, so the identification is answered with
        // the inventory outcome rather than a punch.
        kiosk.frame(frame)
        assertTrue(texts(kiosk.window.decorView).contains("Inventory is not authorized"))
        InventoryStore(context).apply(JSONObject().put("operators", operators))
        // The same face stays held until the camera has seen no face for two seconds.
        val empty = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // Two empty frames 2.1 s apart give a faceless span of 2.1 s, just over the two seconds.
        // One empty frame would only start the wait.
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
            kiosk.frame(empty)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        click(kiosk.window.decorView, "Inventory")
        kiosk.frame(frame)
        // Drains started intents in order until the InventoryActivity one appears.
        // generateSequence stops at null and first() then throws, failing the test.
        val started = generateSequence { shadowOf(kiosk).nextStartedActivity }.first { it.component?.className == InventoryActivity::class.java.name }
        val operator = JSONObject(started.getStringExtra("operator")!!)
        // The id, zone and version come from the applied operator row. The name comes from the
        // staff seeded from this frame.
        assertEquals(listOf("e1", "Ada Obi", ZONE, 4), listOf(operator.getString("id"), operator.getString("name"), operator.getString("zoneId"), operator.getInt("version")))
        assertTrue(operator.getJSONObject("proof").getDouble("padScore") >= Policy.PAD_THRESHOLD)
        // Handing off to inventory stores no attendance punch.
        assertEquals(0, store.pendingCount())
        // The hand-off itself succeeds, but InventoryActivity finishes at once and shows the
        // unlicensed toast.
        val inventory = Robolectric.buildActivity(InventoryActivity::class.java, started).setup().get()
        assertTrue(inventory.isFinishing)
        assertEquals(LicensePolicy.message("UNLICENSED"), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Inserts one movement row straight into inventory_events, keyed by id. extra is filled in
     * place, so each caller passes a new object.
     */
    private fun movement(id: String, action: String, quantity: Double, item: String = "i1", extra: JSONObject = JSONObject()) {
        val payload = extra.put("id", id).put("action", action).put("quantity", quantity).put("itemId", item).put("zoneId", ZONE)
        store.db.execSQL("INSERT INTO inventory_events(id,payload,signature) VALUES(?,?,?)", arrayOf(id, payload.toString(), "sig"))
    }

    @Test fun pendingMovementsProjectBalancesAndAssetsUntilAcknowledged() {
        val inventory = InventoryStore(context)
        inventory.apply(JSONObject().put("balances", JSONArray().put(JSONObject().put("zone_id", ZONE).put("item_id", "i1").put("quantity", 10).put("version", 3)))
            .put("assets", JSONArray().put(JSONObject().put("tag", "T1").put("item_id", "drill").put("zone_id", ZONE).put("state", "AVAILABLE"))))
        movement("m1", "ISSUE", 3.0)
        movement("m2", "ADJUST", 5.0)
        movement("m3", "RECEIVE", 2.1)
        movement("m4", "RECEIVE", 9.0, item = "i2")
        movement("m5", "ISSUE", 1.0, item = "drill", extra = JSONObject().put("assetTag", "T1").put("recipient", JSONObject().put("department", "Site B")))
        // Trace for i1: the server gives 10, ISSUE 3 leaves 7, ADJUST sets 5, RECEIVE 2.1 makes
        // 7.1, and m4 is for i2, so it is skipped. The 6 equals version 3 plus the three pending
        // i1 rows.
        assertEquals(7.1 to 6, inventory.balance(ZONE, "i1"))
        val drill = inventory.assets().single()
        // m5 carries asset tag T1, so the AVAILABLE drill is shown as ISSUED, with the recipient
        // as holder.
        assertEquals("ISSUED", drill.getString("state"))
        assertEquals("Site B", drill.getJSONObject("holder").getString("department"))
        // An acknowledgement without an id rolls back the whole batch.
        val bad = JSONArray().put(JSONObject().put("id", "m1").put("disposition", "ACCEPTED")).put(JSONObject().put("id", JSONObject.NULL))
        assertThrows(IllegalStateException::class.java) { inventory.acknowledge(bad) }
        // After the throw, all five rows are still pending and the flag is still unset.
        assertEquals(5, inventory.pendingCount())
        assertEquals("false", store.get("inventoryReconcileRequired"))
        inventory.acknowledge(JSONArray().put(JSONObject().put("id", "m1").put("disposition", "ACCEPTED")))
        // With m1 acknowledged, the count falls to 5, but the balance stays 7.1 because the
        // pending ADJUST to 5 still overrides the server's 10.
        assertEquals(7.1 to 5, inventory.balance(ZONE, "i1"))
        assertEquals("true", store.get("inventoryReconcileRequired"))
        // An apply with no sections still clears the reconcile flag.
        inventory.apply(JSONObject())
        assertEquals("false", store.get("inventoryReconcileRequired"))
        // No operators were applied in this test, so e1 has no permission in ZONE.
        assertNull(inventory.permission("e1", ZONE))
    }
}
