/*
 * Runs a stock-movement terminal for one identified operator inside a Stores zone. It receives the
 * operator as JSON in the launch intent, keeps the newest device location in `fix`, and rebuilds
 * the whole screen through `page` for each view (home, movement form, transfers, stock, history).
 * A two-second `watch` loop on the main handler checks the licence, session age, idle time, zone
 * and station, and keeps `message` and the save button current; `page` must run before that loop
 * reads `message`. Movements are confirmed in a dialog, saved locally through `InventoryStore`
 * with location evidence, and uploaded by `SyncEngine` on a single background thread guarded by
 * `syncing`.
 */
package com.talretia.presencepilot

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.util.concurrent.Executors

import kotlin.math.min

import org.json.JSONObject

class InventoryActivity : AppCompatActivity() {
    private val ui by lazy { PresenceUi(this) }
    /**
     * Main-thread handler that drives the repeating `watch` check; it is cleared in both onStop
     * and onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so uploads started by `sync` never run at the same time as each other.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var store: LocalStore
    private lateinit var inventory: InventoryStore
    private lateinit var operator: JSONObject
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var message: TextView
    private var saveButton: Button? = null
    /**
     * Newest location seen from any provider, or null; it is read only through `evidence()`, which
     * decides whether it is still usable.
     */
    private var fix: Location? = null
    /**
     * True while an upload is queued or running; it blocks a second `sync` and keeps the save
     * button disabled on each watch tick.
     */
    private var syncing = false
    /**
     * Elapsed-realtime millis of the last finger-down, refreshed in dispatchTouchEvent and
     * compared against the 90-second idle limit in `watch`.
     */
    private var lastTouch = 0L

    private val listener = object : LocationListener {
        override fun onLocationChanged(p: Location) {
            // Keeps only the newest reading by elapsed-realtime nanos, so a stale reading from the
            // slower provider cannot replace a fresher one from the other provider.
            if (fix == null || p.elapsedRealtimeNanos > fix!!.elapsedRealtimeNanos) fix = p
        }
        // Clears the fix only if it came from the provider that was turned off; a fix from the
        // other provider survives.
        override fun onProviderDisabled(provider: String) { if (fix?.provider == provider) fix = null }
        @Deprecated("legacy") override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
    }

    // Every two seconds: re-check the licence, session freshness and that the operator is still in their Stores zone.
    private val watch = object : Runnable {
        override fun run() {
            // Once finishing, the loop stops and is not posted again.
            if (isFinishing) return
            try { store.requireLicense("inventory") } catch (e: Exception) {
                Toast.makeText(this@InventoryActivity, e.message, Toast.LENGTH_LONG).show()
                finish()
                return
            }
            val now = SystemClock.elapsedRealtime()
            // Both limits use elapsed realtime: for example, identified at 100_000 ms and now at
            // 400_001 ms is 300_001 ms, which is over 5 × 60_000, so the session ends even if the
            // operator is still tapping.
            if (now - operator.getLong("identifiedElapsed") > 5 * 60_000L ||
                now - lastTouch > 90_000L
            ) {
                Toast.makeText(this@InventoryActivity, "Inventory session ended. Identify yourself again.", Toast.LENGTH_LONG).show()
                finish()
                return
            }
            val location = evidence()
            val physical = location?.let { store.physicalZone(it) }
            // The zone check runs only when a fresh location exists; a fix that resolves to no
            // zone, a different zone id, or a zone whose kind is not STORES all end the session.
            if (location != null && (physical == null || physical.getString("id") != operator.getString("zoneId") || physical.optString("kind") != "STORES")) {
                Toast.makeText(this@InventoryActivity, "You have left this Stores zone. Return to identify yourself again.", Toast.LENGTH_LONG).show()
                finish()
                return
            }
            try {
                // With no fresh location, `error` throws here, so the catch shows "Waiting for a
                // fresh location" and disables saving instead of closing the screen.
                store.requireStation(location ?: error("Waiting for a fresh location"))
                message.text = "${operator.getString("name")} · ${inventory.pendingCount()} movements waiting to sync"
                saveButton?.isEnabled = !syncing
            } catch (e: Exception) {
                message.text = e.message
                saveButton?.isEnabled = false
            }
            // Reposted only on this path; every branch that calls finish returns first, which ends
            // the loop.
            handler.postDelayed(this, 2_000L)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Keeps the display awake during stock work, and FLAG_SECURE blocks screenshots and
        // display on non-secure screens.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or android.view.WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalStore.get(this)
        inventory = InventoryStore(this)
        try { store.requireLicense("inventory") } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            finish(); return
        }
        // An operator extra that is missing or not valid JSON closes the screen at once; because
        // of this early return, `operator` may never be initialised, which onDestroy checks. After a
        // configuration change the operator comes from the saved state, as the extra is gone.
        operator = try { JSONObject(state?.getString("operator") ?: intent.getStringExtra("operator") ?: error("No operator")) }
        catch (_: Exception) { finish(); return }
        // The operator JSON is not left in the intent once it has been parsed.
        intent.removeExtra("operator")
        lastTouch = SystemClock.elapsedRealtime()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            listen(this, listener)
        }
        home()
        // Posted after home() so that `message` and `body` already exist when the first watch tick
        // writes to them.
        handler.post(watch)
    }

    private fun evidence(): JSONObject? = evidence(fix)

    /**
     * Replaces the entire content view each time, so every screen starts fresh; `body` and
     * `message` are reassigned to the new views that the other methods and `watch` write into.
     */
    private fun page(title: String, back: Boolean = true) {
        // Cleared so that `watch` never enables a button left over from the previous screen; only
        // the movement form sets it again.
        saveButton = null
        root = ui.column().apply { setBackgroundColor(Color.WHITE); isFocusableInTouchMode = true }
        setContentView(root)
        root.requestFocus()
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom); i
        }
        root.addView(ui.header("Inventory", "Switch operator") { finish() })
        root.addView(ui.divider())
        val scrollFrame = FrameLayout(this)
        // Height 0 with weight 1 lets the scroll area fill the space between the header and the
        // bottom button.
        root.addView(scrollFrame, LinearLayout.LayoutParams(-1, 0, 1f))
        val scroll = ScrollView(this)
        // Content width is the smaller of the screen width and 760 dp, centred, so wide tablets do
        // not stretch the form.
        scrollFrame.addView(scroll, FrameLayout.LayoutParams(min(resources.displayMetrics.widthPixels, ui.dp(760)), -1, Gravity.CENTER_HORIZONTAL))
        body = ui.column().apply { setPadding(ui.dp(22), ui.dp(12), ui.dp(22), ui.dp(20)) }
        scroll.addView(body)
        if (back) body.addView(ui.button("Back to inventory", false) { home() })
        body.addView(ui.label(title, 28, PresenceUi.ink, true))
        // Falls back to "Stores" when the operator's zone id is not in the local zone list.
        val zoneName = store.zones().firstOrNull { it.getString("id") == operator.getString("zoneId") }?.optString("name") ?: "Stores"
        body.addView(ui.label(zoneName, 14, PresenceUi.muted))
        message = ui.label("${operator.getString("name")} · Face-identified operator", 13, PresenceUi.muted)
        body.addView(message)
        root.addView(ui.column().apply { setPadding(ui.dp(22), 0, ui.dp(22), ui.dp(10)) }.also {
            it.addView(ui.button("Return to attendance") { finish() })
        })
    }

    private fun home() {
        page("Inventory", back = false)
        body.addView(ui.tile("Receive stock", "Record deliveries and supplies", "check") { movement("RECEIVE") })
        body.addView(ui.tile("Issue stock", "To a worker, department or job site", "people") { movement("ISSUE") })
        body.addView(ui.tile("Return stock", "Record unused items and returned assets", "sync") { movement("RETURN") })
        body.addView(ui.tile("Store transfers", "Dispatch or receive stock between stores", "pin") { transfers() })
        body.addView(ui.tile("Stock & assets", "Available quantities and asset custody", "people") { stock() })
        body.addView(ui.tile("Recent movements", "Saved, synchronized and review records", "sync") { history() })
        // Stock counts are offered only when the operator has a `can_adjust` permission set to
        // true for this zone; a missing permission hides the button.
        val permission = inventory.permission(operator.getString("id"), operator.getString("zoneId"))
        if (permission?.optBoolean("can_adjust") == true)
            body.addView(ui.button("Record a stock count", false) { movement("ADJUST") })
        body.addView(ui.button("Sync now", false) { sync() })
    }

    /**
     * Adds a caption label and then the spinner to `body`, and returns the spinner so the caller
     * can read its selection.
     */
    private fun spinner(label: String, options: List<String>) = ui.dropdown(options).also { spinner ->
        body.addView(ui.label(label, 14))
        body.addView(spinner, LinearLayout.LayoutParams(-1, ui.dp(50)).apply { bottomMargin = ui.dp(10) })
    }

    /**
     * Adds the caption label directly before the field; `movement` depends on this order to find
     * the due-date label.
     */
    private fun field(label: String) = ui.field(label).also { body.addView(ui.label(label, 14)); body.addView(it) }

    private fun movement(action: String, transfer: JSONObject? = null) {
        // Any action not listed here, in practice TRANSFER_IN, gets the title "Receive transfer".
        page(if (action == "RECEIVE") "Receive stock" else if (action == "ISSUE") "Issue stock" else if (action == "RETURN") "Return stock" else if (action == "TRANSFER_OUT") "Dispatch transfer" else if (action == "ADJUST") "Stock count" else "Receive transfer")
        val zoneId = operator.getString("zoneId")
        // Stock counts are limited to consumables, and a transfer receipt is limited to the single
        // item named by the transfer.
        val items = inventory.array("items").filter { it.optBoolean("active") &&
            (action != "ADJUST" || it.getString("kind") == "CONSUMABLE") &&
            (transfer == null || it.getString("id") == transfer.getString("item_id")) }
        // Returns before any save button is created, so `saveButton` stays null and `watch` has
        // nothing to enable.
        if (items.isEmpty()) {
            body.addView(ui.label("No items available. Ask Admin to add items in the web portal, then sync.", 15, PresenceUi.muted))
            return
        }
        val itemSpinner = spinner("Item", items.map { "${it.getString("sku")} · ${it.getString("name")}" })
        val stock = ui.label("", 13, PresenceUi.muted)
        body.addView(stock)
        val quantity = field(if (action == "ADJUST") "Counted quantity" else "Quantity").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // With no transfer the quantity starts at "1"; for a transfer it holds the transfer's
            // quantity and cannot be edited.
            setText(transfer?.optString("quantity") ?: "1")
            isEnabled = transfer == null
        }
        val assetTagLabel = ui.label("Asset tag / serial number", 14)
        body.addView(assetTagLabel)
        val assetTag = ui.field("Asset tag / serial number").also { body.addView(it) }
        transfer?.takeIf { !it.isNull("asset_tag") }?.let { assetTag.setText(it.getString("asset_tag")) }
        assetTag.isEnabled = transfer == null
        val conditionLabel = ui.label("Condition", 14)
        body.addView(conditionLabel)
        val condition = ui.field("Condition, e.g. Good").also { field -> field.setText("Good"); body.addView(field) }
        val source = if (action == "RECEIVE") field("Supplier or source") else null
        val people = store.people()
        val workSites = store.zones()
        // Position 0 is the "No individual worker" placeholder, so the real people start at
        // position 1.
        val workerSpinner = if (action == "ISSUE") spinner("Worker (optional)", listOf("No individual worker") + people.map { it.name }) else null
        val department = if (action == "ISSUE") field("Department (optional)") else null
        val siteSpinner = if (action == "ISSUE") spinner("Job site (optional)", listOf("No job site") + workSites.map { it.getString("name") }) else null
        val due = if (action == "ISSUE") field("Expected return date (YYYY-MM-DD)") else null
        // The caption is the child just before the due field, because `field` adds the label
        // first; it is hidden and shown together with the field.
        val dueLabel = due?.let { body.getChildAt(body.indexOfChild(it) - 1) }
        // Possible destinations are the other Stores zones, never the operator's own zone.
        val destinations = workSites.filter { it.optString("kind") == "STORES" && it.getString("id") != zoneId }
        val destinationSpinner = if (action == "TRANSFER_OUT") spinner("Destination store", destinations.map { it.getString("name") }) else null
        val reference = field(if (action == "ADJUST") "Reason for the stock count" else "Purpose / delivery reference")
        val warning = ui.label("", 14, Color.rgb(170, 60, 40))
        body.addView(warning)
        // Updates the form for the selected item: the balance here, asset fields shown only for
        // non-consumables, and quantity forced to 1 and locked for assets. It runs only from the
        // selection listener.
        fun render() {
            val item = items[itemSpinner.selectedItemPosition]
            val consumable = item.getString("kind") == "CONSUMABLE"
            stock.text = "Available here: ${inventory.balance(zoneId, item.getString("id")).first} ${item.getString("unit")}"
            listOf(assetTagLabel, assetTag, conditionLabel, condition).forEach { it.visibility = if (consumable) View.GONE else View.VISIBLE }
            due?.let { it.visibility = if (consumable) View.GONE else View.VISIBLE; dueLabel?.visibility = it.visibility }
            // Quantity can be edited only for a consumable that is not part of a transfer.
            quantity.isEnabled = consumable && transfer == null; if (!consumable) quantity.setText("1")
        }
        itemSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = render()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Builds the payload and checks it before the confirm dialog; nothing is stored until Save
        // is pressed in the dialog.
        saveButton = ui.button("Review movement") {
            try {
                val item = items[itemSpinner.selectedItemPosition]
                val payload = JSONObject().put("action", action).put("itemId", item.getString("id"))
                    .put("quantity", quantity.text.toString().toDouble()).put("note", reference.text.toString().trim())
                if (item.getString("kind") != "CONSUMABLE") payload.put("assetTag", assetTag.text.toString().trim()).put("condition", condition.text.toString().trim())
                source?.let { payload.put("source", it.text.toString().trim()) }
                if (action == "ISSUE") {
                    val recipient = JSONObject()
                    // The spinner position is shifted past the placeholder: position 3 maps to
                    // people[2]. Position 0 adds no employee.
                    workerSpinner?.selectedItemPosition?.takeIf { it > 0 }?.let { recipient.put("employeeId", people[it - 1].id) }
                    department?.text?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let { recipient.put("department", it) }
                    siteSpinner?.selectedItemPosition?.takeIf { it > 0 }?.let { recipient.put("jobSiteId", workSites[it - 1].getString("id")) }
                    payload.put("recipient", recipient)
                    // Only non-consumables carry a due date; `due` is not null here because it is
                    // always created for ISSUE.
                    if (item.getString("kind") != "CONSUMABLE") payload.put("dueDate", due!!.text.toString().trim())
                }
                if (destinationSpinner != null) {
                    // Checked before indexing, because an empty destination spinner has no valid
                    // selection.
                    if (destinations.isEmpty()) error("Create another Stores location first")
                    payload.put("destinationZoneId", destinations[destinationSpinner.selectedItemPosition].getString("id"))
                }
                transfer?.let { payload.put("transferId", it.getString("id")) }
                // A blank purpose or reference throws IllegalStateException, whose message appears
                // in `warning`.
                check(payload.getString("note").isNotBlank()) { "Enter a purpose or reference" }
                AlertDialog.Builder(this)
                    .setTitle("Confirm ${action.lowercase().replace('_', ' ')}")
                    .setMessage("${item.getString("name")}\n${payload.getDouble("quantity")} ${item.getString("unit")}\nOperator: ${operator.getString("name")}\n${payload.getString("note")}")
                    .setNegativeButton("Back", null)
                    .setPositiveButton("Save") { _, _ ->
                        try {
                            // Location evidence is checked again when Save is pressed, not when
                            // the form was reviewed; if the fix has gone stale, the save fails and
                            // the form stays up with the message.
                            inventory.save(payload, operator, evidence() ?: error("Waiting for a fresh location"))
                            // Runs only after a successful save; it swaps the form for a
                            // confirmation page.
                            page("Movement saved")
                            body.addView(ui.card(PresenceUi.mint).also { card -> card.addView(ui.label("Saved on this tablet", 20, PresenceUi.teal, true)); card.addView(ui.label("${item.getString("name")} · ${payload.getDouble("quantity")} ${item.getString("unit")}", 15)); card.addView(ui.label("Uploads automatically when connected. Admin can review any sync conflicts.", 13, PresenceUi.muted)) })
                            body.addView(ui.button("Back to inventory") { home() })
                            // refresh = false keeps the confirmation page visible instead of
                            // returning to home once the upload ends.
                            sync(refresh = false)
                        } catch (e: Exception) { warning.text = e.message; Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
                    }.show()
            } catch (e: Exception) { warning.text = e.message ?: "Check the movement details" }
        }
        body.addView(saveButton)
    }

    private fun stock() {
        page("Stock & assets"); val zoneId = operator.getString("zoneId")
        inventory.array("items").filter { it.optBoolean("active") }.forEach { item ->
            val amount = inventory.balance(zoneId, item.getString("id")).first
            // optDouble gives NaN when "minimum" is missing, and any comparison with NaN is false,
            // so no low-stock notice appears for that item.
            body.addView(ui.card().also { card -> card.addView(ui.label(item.getString("name"), 18, PresenceUi.ink, true)); card.addView(ui.label("$amount ${item.getString("unit")} available · ${item.getString("sku")}", 14)); if (amount <= item.optDouble("minimum")) card.addView(ui.label("At or below minimum stock", 13, PresenceUi.teal)) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
        }
        // Lists only assets recorded in the operator's zone, with underscores in their state shown
        // as spaces.
        inventory.assets().filter { it.getString("zone_id") == zoneId }.forEach { asset ->
            body.addView(ui.label("${asset.getString("tag")} · ${asset.getString("state").replace('_', ' ')} · ${asset.optString("condition")}", 14))
        }
    }

    private fun transfers() {
        page("Store transfers")
        body.addView(ui.button("Dispatch to another store") { movement("TRANSFER_OUT") })
        // Shows only transfers addressed to this zone; tapping one opens the TRANSFER_IN form
        // filled in from that transfer.
        val incoming = inventory.array("transfers").filter { it.getString("destination_zone") == operator.getString("zoneId") }
        body.addView(ui.label("Incoming transfers", 20, PresenceUi.ink, true))
        if (incoming.isEmpty()) body.addView(ui.label("No incoming transfers. Sync to check for new dispatches.", 14, PresenceUi.muted))
        incoming.forEach { transfer ->
            val item = inventory.array("items").firstOrNull { it.getString("id") == transfer.getString("item_id") }?.optString("name") ?: "Item"
            body.addView(ui.tile(item, "${transfer.optString("quantity")} · Tap to confirm receipt", "sync") { movement("TRANSFER_IN", transfer) })
        }
        body.addView(ui.button("Sync now", false) { sync() })
    }

    private fun history() {
        page("Recent movements")
        // Shows at most the first 50 records for this zone, in the order `history()` returns them;
        // records in REVIEW are shown in amber with their reason.
        inventory.history().filter { it.getString("zoneId") == operator.getString("zoneId") }.take(50).forEach { record ->
            val item = inventory.array("items").firstOrNull { it.getString("id") == record.getString("itemId") }?.optString("name") ?: "Item"
            body.addView(ui.card(if (record.optString("disposition") == "REVIEW") PresenceUi.amber else Color.WHITE).also { card ->
                card.addView(ui.label("${record.getString("action").replace('_', ' ')} · $item", 16, PresenceUi.ink, true))
                card.addView(ui.label("${record.optString("quantity")} · ${record.getString("disposition")}\n${record.getString("occurredAt")}", 13, PresenceUi.muted))
                if (record.optString("disposition") == "REVIEW") card.addView(ui.label("Admin review needed: ${record.optString("reason")}", 13))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(10) })
        }
    }

    private fun sync(refresh: Boolean = true) {
        // A second tap while a sync is running does nothing, until the UI-thread callback clears
        // the flag.
        if (syncing) return
        syncing = true
        message.text = "Synchronizing stock…"
        val started = body
        io.execute {
            // A failed upload turns into a status text that starts with "Saved locally." rather
            // than throwing, so the callback always runs.
            val result = try { SyncEngine(this).run(evidence()) } catch (e: Exception) { "Saved locally. ${e.message}" }
            runOnUiThread {
                // Cleared before the finishing check, so the flag is reset even when the screen is
                // closing.
                syncing = false
                if (isFinishing) return@runOnUiThread
                // Only the screen that started the sync is refreshed, so a form opened meanwhile
                // stays. home() replaces `message`, so the result is written after it; the next
                // watch tick writes over the text again.
                if (refresh && body === started) home()
                message.text = result
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only finger-down counts as activity; moves and lifts do not extend the 90-second idle
        // limit.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            lastTouch = SystemClock.elapsedRealtime()
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onStop() {
        handler.removeCallbacks(watch)
        // Leaving the screen ends the inventory session, except during a configuration change.
        if (!isChangingConfigurations) finish()
        super.onStop()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        if (::operator.isInitialized) out.putString("operator", operator.toString())
    }

    override fun onDestroy() {
        handler.removeCallbacks(watch)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
        // The sign-out is audited only when an operator was parsed and the session is not carried
        // into a recreated screen; an early finish in onCreate skips it.
        if (::operator.isInitialized && !isChangingConfigurations) store.audit("INVENTORY_OPERATOR_SIGNED_OUT", operator.optString("id"))
        // Pending work may still finish; its UI callback checks isFinishing before touching views.
        io.shutdown()
        super.onDestroy()
    }

    companion object {
        /** Asks both providers for updates into the listener, passing each last known fix through it first. */
        fun listen(context: Context, listener: LocationListener) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    // Each provider is tried on its own, so a missing or disabled provider only
                    // skips itself; updates arrive at most once a second, with no minimum
                    // distance.
                    manager.requestLocationUpdates(provider, 1_000, 0f, listener)
                    // The last known location is passed through the listener, so it obeys the
                    // newest-wins rule and still has to pass the age limit in `evidence()`.
                    manager.getLastKnownLocation(provider)?.let { listener.onLocationChanged(it) }
                } catch (_: Exception) {}
            }
        }

        /**
         * Returns location evidence only when the fix is 0–30 s old, reports an accuracy of at most 30
         * m, and is not from a mock provider; otherwise it returns null. For example, a fix 12 s old
         * with 18 m accuracy passes, while one 31 s old or with 35 m accuracy gives null.
         */
        fun evidence(fix: Location?): JSONObject? {
            val p = fix ?: return null
            // The difference in nanos is converted to milliseconds; a fix stamped later than now gives
            // a negative age, which the range check rejects.
            val age = (SystemClock.elapsedRealtimeNanos() - p.elapsedRealtimeNanos) / 1_000_000
            if (age !in 0..30_000 || !p.hasAccuracy() || p.accuracy > 30f || p.isFromMockProvider) return null
            return JSONObject().put("latitude", p.latitude).put("longitude", p.longitude).put("accuracy", p.accuracy.toDouble()).put("ageMs", age).put("mock", p.isFromMockProvider)
        }
    }
}
