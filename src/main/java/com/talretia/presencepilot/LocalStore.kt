/*
 * Keeps a tablet's attendance data in an SQLCipher-encrypted database: settings plus license and
 * station-lease JSON in a key-value meta table, employee profiles with their current in/out state,
 * signed punch events, and audit entries awaiting upload. Server data enters through
 * applyBootstrap, updateConnection/applyLicense and applyStation. punch then checks the license,
 * approval, worker state, zone and location before writing a signed event and advancing that
 * worker's state in one transaction. Upload code reads batches with pending() and pendingAudit()
 * and reports outcomes back through acknowledge() and acknowledgeAudit(). License and lease time
 * checks combine server time with elapsed realtime captured in the same boot.
 */
package com.talretia.presencepilot

import android.content.Context
import android.provider.Settings
import android.os.SystemClock
import java.time.Instant
import java.util.UUID
import kotlin.math.ceil
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(context: Context) : AutoCloseable {
    private val vault = Vault(context)
    /**
     * Read once at construction, or -1 when the setting is absent. It is stamped into the stored
     * license and lease so a reboot, which resets elapsedRealtime, can be detected later.
     */
    private val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    /**
     * One active employee joined with their state row. Each template is one float vector, and
     * applyBootstrap only admits vectors of 128 values. With the default deadline of
     * Long.MAX_VALUE, departureMessage never reports a missed departure.
     */
    data class Person(
        val id: String,
        val name: String,
        val zoneId: String,
        val templates: List<FloatArray>,
        val state: String,
        val head: String?,
        val lastAt: Long,
        val review: Boolean,
        val departureDeadline: Long = Long.MAX_VALUE
    )

    /**
     * Extends IllegalStateException, so a caller catching that type also catches these "connect or
     * move" conditions from requireStation.
     */
    class StationUnavailable(message: String) : IllegalStateException(message)

    internal val db: SQLiteDatabase

    init {
        // The native SQLCipher library must be loaded before any database call.
        System.loadLibrary("sqlcipher")
        val file = context.getDatabasePath("presence.db")
        file.parentFile?.mkdirs()
        // Opens the file with the vault's password, creating it if absent.
        db = SQLiteDatabase.openOrCreateDatabase(file, vault.databasePassword(), null, null)
        db.execSQL("PRAGMA foreign_keys=ON")
        // Tables are created only if missing, so an existing database keeps its current columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS meta(k TEXT PRIMARY KEY,v TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS employees(id TEXT PRIMARY KEY,profile TEXT NOT NULL,active INTEGER NOT NULL DEFAULT 1)")
        db.execSQL("CREATE TABLE IF NOT EXISTS states(id TEXT PRIMARY KEY,state TEXT NOT NULL,head TEXT,last_at INTEGER NOT NULL DEFAULT 0,review INTEGER NOT NULL DEFAULT 0)")
        // New events start as PENDING, and acknowledge() later moves them to a server disposition.
        db.execSQL("CREATE TABLE IF NOT EXISTS events(id TEXT PRIMARY KEY,employee_id TEXT NOT NULL,payload TEXT NOT NULL,signature TEXT NOT NULL,disposition TEXT NOT NULL DEFAULT 'PENDING',reason TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS audit(id TEXT PRIMARY KEY,payload TEXT NOT NULL,synced INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS inventory_events(id TEXT PRIMARY KEY,payload TEXT NOT NULL,signature TEXT NOT NULL,disposition TEXT NOT NULL DEFAULT 'PENDING',reason TEXT)")
    }

    /**
     * Returns the default when the key has no row, so a missing key and one stored as the default
     * look the same.
     */
    @Synchronized fun get(key: String, default: String = ""): String =
        db.rawQuery("SELECT v FROM meta WHERE k=?", arrayOf(key)).use { c -> if (c.moveToFirst()) c.getString(0) else default }

    /**
     * INSERT OR REPLACE on the primary key k overwrites any earlier value.
     */
    @Synchronized fun set(key: String, value: String) =
        db.execSQL("INSERT OR REPLACE INTO meta VALUES(?,?)", arrayOf(key, value))

    /**
     * license() compares this string with the one stored in the license, so changing the url, pin
     * or deviceId makes the stored license unreadable.
     */
    private fun licenseBinding() = "${get("url")}|${get("pin")}|${get("deviceId")}"

    /**
     * The license is validated before the transaction. The url is written before applyLicense, so
     * the binding is computed with the new url. The url change, license and audit entry commit or
     * roll back together.
     */
    @Synchronized fun updateConnection(url: String, license: JSONObject) {
        LicensePolicy.validate(license)
        db.beginTransaction()
        try {
            val previous = get("url"); set("url", url); applyLicense(license)
            audit("SERVER_CONNECTION_UPDATED", "Verified installation: $previous -> $url")
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized fun applyLicense(value: JSONObject) {
        LicensePolicy.validate(value)
        // The toString/parse round trip copies the license, so the caller's object is not modified
        // by the added fields.
        val stored = JSONObject(value.toString()).put("binding", licenseBinding())
            .put("receivedElapsed", SystemClock.elapsedRealtime()).put("bootCount", bootCount)
        set("productLicense", stored.toString())
    }
    /**
     * Returns null when nothing is stored, the JSON does not parse, or the binding no longer
     * matches.
     */
    @Synchronized fun license(): JSONObject? = get("productLicense").takeIf { it.isNotBlank() }?.let {
        try {
            JSONObject(it).takeIf { license -> license.optString("binding") == licenseBinding() }
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Returns "UNLICENSED" without a usable license, otherwise whatever LicensePolicy.blockReason
     * gives for the computed time.
     */
    @Synchronized fun licenseReason(): String? {
        val current = license() ?: return "UNLICENSED"
        // Same boot: advance the server time by elapsed realtime; otherwise never trust a clock earlier than the server's
        val trusted = if (
            current.optInt("bootCount", -2) == bootCount &&
            SystemClock.elapsedRealtime() >= current.getLong("receivedElapsed")
        ) {
            // Example: serverTime 10:00:00, receivedElapsed 5,000,000 and current elapsed
            // 5,060,000 give a trusted time of 10:01:00.
            Instant.parse(current.getString("serverTime")).toEpochMilli() +
                SystemClock.elapsedRealtime() - current.getLong("receivedElapsed")
        } else maxOf(System.currentTimeMillis(), Instant.parse(current.getString("serverTime")).toEpochMilli())
        val reason = LicensePolicy.blockReason(current, trusted)
        // On first detection, expiry is persisted as valid=false with the reason. getBoolean
        // throws if the stored license has no "valid" field.
        if (reason == "LICENSE_EXPIRED" && current.getBoolean("valid")) {
            set("productLicense", current.put("valid", false).put("reason", reason).toString())
        }
        return reason
    }
    /**
     * Blocks first on any license reason, then on a missing feature when one is requested.
     */
    @Synchronized fun requireLicense(feature: String? = null) {
        licenseReason()?.let { throw LicenseBlockedException(it) }
        if (feature != null && !LicensePolicy.hasFeature(license(), feature))
            throw IllegalStateException("Your license does not include this feature.")
    }

    @Synchronized fun zone(): JSONObject? = get("zone").takeIf { it.isNotBlank() }?.let(::JSONObject)
    /**
     * Parses the stored zone list, defaulting to an empty array when none is stored.
     */
    @Synchronized fun zones(): List<JSONObject> {
        val array = JSONArray(get("zones", "[]"))
        return (0 until array.length()).map(array::getJSONObject)
    }
    /**
     * Missing location fields fall back to an age of Long.MAX_VALUE and mock=true. Only active
     * zones are tested, and singleOrNull yields null when none or several zones match, so
     * overlapping zones give no answer.
     */
    fun physicalZone(location: JSONObject?): JSONObject? {
        location ?: return null
        return zones().filter {
            it.optBoolean("active") && Policy.inZone(
                location.optDouble("latitude"), location.optDouble("longitude"),
                location.optDouble("accuracy"), location.optLong("ageMs", Long.MAX_VALUE),
                location.optBoolean("mock", true), it.getDouble("latitude"),
                it.getDouble("longitude"), it.getDouble("radius")
            )
        }.singleOrNull()
    }
    /**
     * An unknown station zone id returns false rather than "outside".
     */
    fun clearlyOutsideStation(location: JSONObject, stationZoneId: String): Boolean {
        val zone = zones().firstOrNull { it.optString("id") == stationZoneId } ?: return false
        return Policy.clearlyOutsideZone(
            location.optDouble("latitude"), location.optDouble("longitude"),
            location.optDouble("accuracy"), location.optLong("ageMs", Long.MAX_VALUE),
            location.optBoolean("mock", true), zone.getDouble("latitude"),
            zone.getDouble("longitude"), zone.getDouble("radius")
        )
    }
    /**
     * A null lease clears the stored lease but leaves the zone as it was. Otherwise the lease is
     * stamped with the current elapsed time, boot count and server time so leaseCurrent can age
     * it.
     */
    @Synchronized fun applyStation(result: JSONObject) {
        if (result.isNull("lease")) { set("stationLease", ""); return }
        val lease = result.getJSONObject("lease").put("receivedElapsed", SystemClock.elapsedRealtime())
            .put("bootCount", bootCount)
            .put("serverTime", result.getString("serverTime"))
        set("stationLease", lease.toString()); set("zone", result.getJSONObject("zone").toString())
    }
    @Synchronized fun stationLease(): JSONObject? =
        get("stationLease").takeIf { it.isNotBlank() }?.let(::JSONObject)
    /**
     * Server time advanced by the realtime elapsed since the lease arrived.
     */
    private fun stationTime(lease: JSONObject, elapsed: Long): Long =
        Instant.parse(lease.getString("serverTime")).toEpochMilli() + elapsed -
            lease.getLong("receivedElapsed")
    /**
     * Falls back to the device wall clock when no lease is stored.
     */
    fun stationTime(): Long =
        stationLease()?.let { stationTime(it, SystemClock.elapsedRealtime()) } ?: System.currentTimeMillis()
    /**
     * Current only in the same boot, with elapsed time not behind the receipt, and before
     * expiresAt. Example: received at elapsed 1,000,000 with serverTime 08:00, then at elapsed
     * 4,600,000 station time is 09:00, which is current if expiresAt is later.
     */
    private fun leaseCurrent(lease: JSONObject): Boolean {
        val now = SystemClock.elapsedRealtime()
        return bootCount == lease.optInt("bootCount", -2) &&
            now >= lease.getLong("receivedElapsed") &&
            stationTime(lease, now) < Instant.parse(lease.getString("expiresAt")).toEpochMilli()
    }
    /**
     * Null when there is no lease or it is no longer current.
     */
    fun stationAccessZoneId(): String? =
        stationLease()?.takeIf(::leaseCurrent)?.getString("zoneId")
    /**
     * Checks run in order: license, approval, one clear physical zone, a stored lease, a lease for
     * that same zone, then lease freshness. Only the last four throw StationUnavailable. Returns
     * the matched zone JSON.
     */
    fun requireStation(location: JSONObject): JSONObject {
        requireLicense()
        if (get("status") != "APPROVED") throw IllegalStateException("This tablet is not approved")
        val physical = physicalZone(location) ?: throw StationUnavailable(
            "Waiting for a clear location inside one authorized zone"
        )
        val lease = stationLease() ?: throw StationUnavailable(
            "Connect briefly to activate this location"
        )
        if (lease.getString("zoneId") != physical.getString("id")) {
            throw StationUnavailable("Location changed. Connect briefly to switch automatically.")
        }
        if (!leaseCurrent(lease)) {
            throw StationUnavailable("Offline station access expired. Connect to renew it.")
        }
        return physical
    }
    /**
     * Only a worker still IN whose deadline has passed by station time gets the message.
     */
    fun departureMessage(person: Person): String? {
        if (person.state == "IN" && stationTime() > person.departureDeadline) {
            return "Departure not recorded for your previous shift. Ask HR to review before scanning again."
        }
        return null
    }

    /**
     * The inner join drops employees without a state row, and inactive employees are excluded.
     * Each person's zone is resolved for the current station time, and their deadline is derived
     * from last_at.
     */
    @Synchronized fun people(): List<Person> {
        val result = mutableListOf<Person>()
        db.rawQuery("SELECT e.profile,s.state,s.head,s.last_at,s.review FROM employees e JOIN states s ON s.id=e.id WHERE e.active=1", null).use { c ->
            while (c.moveToNext()) {
                val profile = JSONObject(c.getString(0)); val templates = profile.getJSONArray("templates")
                result += Person(profile.getString("id"), profile.getString("name"),
                    DutyPolicy.effectiveZone(profile, stationTime()), (0 until templates.length()).map { i ->
                        val values = templates.getJSONArray(i); FloatArray(values.length()) { j -> values.getDouble(j).toFloat() }
                    }, c.getString(1), if (c.isNull(2)) null else c.getString(2), c.getLong(3), c.getInt(4) == 1,
                    DutyPolicy.departureDeadline(profile, c.getLong(3)))
            }
        }
        return result
    }

    /**
     * Oldest first by rowid, at most 100 per batch. The payload stays the exact stored string so
     * it still matches its signature.
     */
    @Synchronized fun pending(): JSONArray {
        val result = JSONArray()
        db.rawQuery("SELECT payload,signature FROM events WHERE disposition='PENDING' ORDER BY rowid LIMIT 100", null).use { c ->
            while (c.moveToNext()) result.put(JSONObject()
                .put("payload", c.getString(0)).put("signature", c.getString(1)))
        }
        return result
    }
    @Synchronized fun pendingCount(): Int = db.rawQuery("SELECT count(*) FROM events WHERE disposition='PENDING'", null).use { c -> c.moveToFirst(); c.getInt(0) }
    /**
     * Details are cut to 200 characters, and the timestamp comes from the device wall clock.
     */
    @Synchronized fun audit(action: String, detail: String = "") {
        val id = UUID.randomUUID().toString()
        val payload = JSONObject().put("id", id).put("action", action)
            .put("at", Instant.now().toString()).put("detail", detail.take(200))
        db.execSQL("INSERT INTO audit(id,payload) VALUES(?,?)", arrayOf(id, payload.toString()))
    }
    @Synchronized fun pendingAudit(): JSONArray = JSONArray().also { result ->
        db.rawQuery("SELECT payload FROM audit WHERE synced=0 ORDER BY rowid LIMIT 100", null).use { c ->
            while (c.moveToNext()) result.put(JSONObject(c.getString(0)))
        }
    }
    /**
     * Each id is updated separately without a transaction. Unknown ids change nothing.
     */
    @Synchronized fun acknowledgeAudit(ids: JSONArray) {
        repeat(ids.length()) { db.execSQL("UPDATE audit SET synced=1 WHERE id=?", arrayOf(ids.getString(it))) }
    }
    /**
     * Acks with a null id and dispositions outside the three known values are skipped. A missing
     * disposition throws and rolls back the whole batch. REVIEW and REJECTED also flag the event's
     * employee for review.
     */
    @Synchronized fun acknowledge(acks: JSONArray) {
        db.beginTransaction()
        try {
            repeat(acks.length()) { index ->
                val ack = acks.getJSONObject(index)
                if (ack.isNull("id")) return@repeat
                val id = ack.getString("id")
                val disposition = ack.getString("disposition")
                if (disposition in setOf("ACCEPTED", "REVIEW", "REJECTED")) {
                    db.execSQL("UPDATE events SET disposition=?,reason=? WHERE id=?",
                        arrayOf(disposition, ack.optString("reason"), id))
                    if (disposition != "ACCEPTED")
                        db.execSQL("UPDATE states SET review=1 WHERE id=(SELECT employee_id FROM events WHERE id=?)", arrayOf(id))
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * A status other than APPROVED is stored alone and nothing else changes. The pipeline and zone
     * checks throw before the transaction begins.
     */
    @Synchronized fun applyBootstrap(b: JSONObject) {
        val status = b.getString("status")
        if (status != "APPROVED") {
            set("status", status)
            return
        }
        require(b.getString("pipeline") == Policy.PIPELINE) { "Model version does not match server" }
        val zone = b.getJSONObject("zone")
        require(zone.getBoolean("active")) { "Zone is inactive" }
        val employees = b.getJSONArray("employees")
        db.beginTransaction()
        try {
            set("status", status); set("zone", zone.toString()); set("lastSync", Instant.now().toString())
            set("serverTime", b.getString("serverTime"))
            if (b.has("zones")) {
                set("zones", b.getJSONArray("zones").toString())
                set("roaming", b.optBoolean("roaming").toString())
            }
            // Every employee is deactivated, and only those in this bootstrap are reactivated. A
            // failed require rolls everything back, including this step.
            db.execSQL("UPDATE employees SET active=0")
            repeat(employees.length()) { i ->
                val employee = employees.getJSONObject(i)
                require(employee.getString("pipeline") == Policy.PIPELINE)
                val templates = employee.getJSONArray("templates")
                // Each employee needs at least three templates of exactly 128 values.
                require(templates.length() >= 3)
                repeat(templates.length()) { j -> require(templates.getJSONArray(j).length() == 128) }
                val id = employee.getString("id")
                db.execSQL("INSERT OR REPLACE INTO employees VALUES(?,?,1)", arrayOf(id, employee.toString()))
                // Local punches still awaiting upload take precedence over the server's state
                val hasPending = db.rawQuery("SELECT count(*) FROM events WHERE employee_id=? AND disposition='PENDING'", arrayOf(id))
                    .use { c -> c.moveToFirst(); c.getInt(0) > 0 }
                // A null lastOccurredAt is stored as 0.
                val lastAt = if (employee.isNull("lastOccurredAt")) 0L
                    else Instant.parse(employee.getString("lastOccurredAt")).toEpochMilli()
                // Without pending punches, the server's state replaces the local row. With pending
                // punches, only a server review flag is carried over.
                if (!hasPending) db.execSQL("INSERT OR REPLACE INTO states VALUES(?,?,?,?,?)",
                    arrayOf(id, employee.getString("state"), if (employee.isNull("head")) null else employee.getString("head"),
                        lastAt, if (employee.getBoolean("needsReview")) 1 else 0))
                else if (employee.getBoolean("needsReview"))
                    db.execSQL("UPDATE states SET review=1 WHERE id=?", arrayOf(id))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Everything after the approval check runs in one transaction, so any thrown check leaves no
     * event, state change, sequence bump or audit entry. people() can be called here because the
     * lock is reentrant.
     */
    @Synchronized fun punch(
        id: String,
        match: Policy.Candidate,
        pad: Double,
        location: JSONObject
    ): String {
        requireLicense()
        check(get("status") == "APPROVED") { "Tablet is awaiting approval" }
        db.beginTransaction()
        try {
            val person = people().firstOrNull { it.id == id }
                ?: throw IllegalStateException("Worker is not assigned here")
            departureMessage(person)?.let { throw IllegalStateException(it) }
            // The transition rule is checked with the device wall clock, not station time.
            Policy.transitionError(person.state, person.review, person.lastAt, System.currentTimeMillis())
                ?.let { throw IllegalStateException(it) }
            // In roaming mode, the zone comes from the station checks. Otherwise it is the single
            // synced zone.
            val zone = if (get("roaming") == "true") {
                requireStation(location)
            } else zone() ?: throw IllegalStateException("Sync the zone first")
            check(person.zoneId == zone.getString("id")) {
                "Worker and tablet zone assignments differ. Ask Admin to review assignments and sync."
            }
            // The distance is only used for the error message below.
            val distance = Policy.distance(location.getDouble("latitude"), location.getDouble("longitude"),
                zone.getDouble("latitude"), zone.getDouble("longitude"))
            if (!Policy.inZone(location.getDouble("latitude"), location.getDouble("longitude"),
                    location.getDouble("accuracy"), location.getLong("ageMs"), location.getBoolean("mock"),
                    zone.getDouble("latitude"), zone.getDouble("longitude"), zone.getDouble("radius"))
            ) {
                // Example: a distance of 152.6 m prints 153 m, and an accuracy of 12.1 m prints
                // ±13 m.
                throw IllegalStateException(
                    "Face recognized. Outside zone or location uncertain: ${Math.rint(distance).toInt()} m from centre, " +
                        "${zone.getInt("radius")} m radius, GPS accuracy ±${ceil(location.getDouble("accuracy")).toInt()} m."
                )
            }
            val action = Policy.next(person.state)
            val eventId = UUID.randomUUID().toString()
            // Starts from 0, so the first punch is sequence 1. It is saved in the same
            // transaction, so a rollback does not use up a number.
            val sequence = get("sequence", "0").toLong() + 1
            // Roaming punches are timed by station time, others by the wall clock.
            val occurredAt = if (get("roaming") == "true") stationTime() else System.currentTimeMillis()
            val payload = JSONObject()
                .put("id", eventId).put("deviceId", get("deviceId")).put("sequence", sequence)
                .put("employeeId", id).put("zoneId", person.zoneId)
                .put("zoneVersion", zone.getInt("version")).put("pipeline", Policy.PIPELINE)
                .put("priorState", person.state).put("previousEventId", person.head ?: JSONObject.NULL)
                .put("action", action)
                .put("occurredAt", Instant.ofEpochMilli(occurredAt).toString())
                .put("elapsedRealtime", SystemClock.elapsedRealtime()).put("location", location)
                .put("matchScore", match.score).put("matchMargin", match.margin)
                .put("padScore", pad).put("samples", 3).put("mode", "EVALUATION")
            // The id of any stored lease is added, whether or not roaming is on.
            stationLease()?.let { payload.put("stationLeaseId", it.getString("id")) }
            val body = payload.toString()
            // The signed string is the exact text stored and later returned by pending().
            val signature = vault.sign(body)
            db.execSQL("INSERT INTO events(id,employee_id,payload,signature) VALUES(?,?,?,?)", arrayOf(eventId, id, body, signature))
            // The worker's state advances to the new action, and head points at this event so the
            // next punch links to it through previousEventId.
            db.execSQL("UPDATE states SET state=?,head=?,last_at=? WHERE id=?", arrayOf(action, eventId, occurredAt, id))
            set("sequence", sequence.toString())
            audit("LOCAL_PUNCH", eventId)
            db.setTransactionSuccessful()
            return action
        } finally { db.endTransaction() }
    }

    /**
     * The 30 newest events, newest first. A null reason prints as empty.
     */
    @Synchronized fun recent(): List<String> {
        val result = mutableListOf<String>()
        db.rawQuery("SELECT payload,disposition,reason FROM events ORDER BY rowid DESC LIMIT 30", null).use { c ->
            while (c.moveToNext()) {
                val event = JSONObject(c.getString(0))
                result += "${event.getString("occurredAt")} · ${event.getString("action")} · ${c.getString(1)} ${c.getString(2).orEmpty()}"
            }
        }
        return result
    }
    @Synchronized override fun close() { db.close() }

    companion object {
        /**
         * Single instance per process, read without locking and created under the companion's
         * lock.
         */
        @Volatile private var instance: LocalStore? = null

        fun get(context: Context): LocalStore =
            instance ?: synchronized(this) {
                // The instance is checked again under the lock so two threads do not both create
                // it. The application context is used, so the store does not keep a caller's
                // Activity alive.
                instance ?: LocalStore(context.applicationContext).also { instance = it }
            }
    }
}
