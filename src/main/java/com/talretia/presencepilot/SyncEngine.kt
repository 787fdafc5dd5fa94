/*
 * Handles all traffic between the tablet and its server, and the stored connection state. Every
 * call goes through request, which builds a client for the server (a certificate-pinned client, or
 * system CA validation for public servers), sends a bearer token and returns the parsed JSON or
 * throws. register, adminSignIn and reconnect check a parsed setup code before saving or changing
 * connection values in LocalStore. run does one sync pass: license check, bootstrap, uploading
 * queued event, inventory and audit batches, then refreshing bootstrap, inventory and the station
 * lease. reconnect and run share the process-wide syncLock, so their passes run one at a time.
 */
package com.talretia.presencepilot

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SyncEngine(private val context: Context) {
    private val store = LocalStore.get(context)

    /**
     * url, pin and token default to the saved connection; callers override them to reach a server
     * not yet saved. A non-null operator token replaces the device token in the header, and a null
     * body sends a GET instead of a JSON POST.
     */
    fun request(
        path: String,
        body: JSONObject? = null,
        operator: String? = null,
        url: String = store.get("url"),
        pin: String = store.get("pin"),
        token: String = store.get("token"),
    ): JSONObject {
        require(url.startsWith("https://")) { "An HTTPS server address is required" }
        require(pin.matches(Regex("[a-fA-F0-9]{64}"))) { "Invalid server certificate fingerprint" }
        // A new client is built for each call, so a changed pin takes effect on the next request.
        val client = clientFor(url, pin)
        val request = Request.Builder()
            .url(url.trimEnd('/') + path)
            .header("Authorization", "Bearer ${operator ?: token}")
            .apply { body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }
            .build()
        client.newCall(request).execute().use { response ->
            val payload = response.body?.string() ?: "{}"
            // An empty or non-JSON body becomes an empty object, so a failure still reaches the
            // status-code message below.
            val json = try { JSONObject(payload) } catch (_: Exception) { JSONObject() }
            if (!response.isSuccessful) {
                // The license block is applied only when the call went to the saved url and pin,
                // so a failing call to another server cannot overwrite the stored license.
                if (response.code == 423 &&
                    json.optString("code") == "LICENSE_BLOCKED" &&
                    url == store.get("url") &&
                    pin == store.get("pin")
                ) {
                    store.applyLicense(json.getJSONObject("license"))
                    throw LicenseBlockedException(store.licenseReason() ?: "LICENSE_INACTIVE")
                }
                // Throws IllegalStateException with the server's "error" text, or a message such
                // as "Server returned 500".
                error(json.optString("error", "Server returned ${response.code}"))
            }
            return json
        }
    }

    fun register(name: String, connection: String) {
        // Registration runs only once; a saved token blocks another pairing.
        if (store.get("token").isNotBlank()) throw IllegalArgumentException("This tablet is already registered")
        val setup = SetupCode.parse(connection)
        setup.requireFor("pairing")
        val url = setup.url
        val pin = setup.pin
        val body = JSONObject()
            .put("name", name)
            .put("code", setup.code)
            .put("publicKey", Vault(context).publicKey())
            .put("metadata", JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("abi", Build.SUPPORTED_ABIS.joinToString())
                .put("app", BuildConfig.VERSION_NAME))
        // An empty token is sent because the tablet has no device token yet, and the address and
        // pin come from the setup code rather than the store.
        val result = request("/api/devices/register", body, url = url, pin = pin, token = "")
        // Connection values are saved only after the server accepts the registration, and the
        // status stays PENDING until a sync pass sees approval.
        store.set("url", url)
        store.set("pin", pin)
        store.set("deviceId", result.getString("id"))
        store.set("token", result.getString("token"))
        store.set("deviceName", name)
        store.set("status", "PENDING")
        store.audit("DEVICE_REGISTERED")
    }

    fun adminSignIn(connection: String): String {
        val setup = SetupCode.parse(connection)
        // The setup code is checked against the saved url, pin and device id before a session is
        // requested.
        setup.requireFor(
            "admin",
            store.get("url"),
            store.get("pin"),
            store.get("deviceId"),
        )
        return request(
            "/api/device/admin-session",
            JSONObject().put("code", setup.code),
        ).getString("token")
    }

    fun reconnect(connection: String): String = synchronized(syncLock) {
        val setup = SetupCode.parse(connection)
        setup.requireFor("reconnect", store.get("url"), store.get("pin"), store.get("deviceId"))
        // For a public address, the connection metadata is fetched and verified before a session
        // is opened there.
        val publicMetadata = if (ServerConnection.isPublic(setup.url)) {
            request("/api/device/connection", url = setup.url).also {
                ServerConnection.verify(it, setup.url, setup.pin, store.get("deviceId"))
            }
        } else null
        // Open an Admin session on the new server before saving the connection.
        val session = request(
            "/api/device/admin-session",
            JSONObject().put("code", setup.code),
            url = setup.url,
        )
        // The finally block always tries to sign out of the session, and sign-out failures are
        // swallowed so that they do not hide an error from bootstrap, license or updateConnection.
        try {
            request("/api/device/bootstrap", url = setup.url)
            // Uses the license from the verified public metadata when present; otherwise the
            // license is fetched from the new server.
            val metadata = publicMetadata?.getJSONObject("license")
                ?: request("/api/device/license", url = setup.url)
            store.updateConnection(setup.url, metadata)
        } finally {
            try {
                request(
                    "/api/device/admin-sign-out",
                    JSONObject().put("session", session.getString("token")),
                    url = setup.url,
                )
            } catch (_: Exception) {}
        }
        // JVM monitors are reentrant, so calling run while holding syncLock does not deadlock.
        run()
    }

    fun run(location: JSONObject? = null): String = synchronized(syncLock) {
        val startedAt = SystemClock.elapsedRealtime()
        // With no token, nothing is sent to the network.
        if (store.get("token").isBlank()) return "Connect this tablet to start"
        // Migration runs first so that the license below is read from the current server.
        migratePublicConnection()
        store.applyLicense(request("/api/device/license"))
        store.requireLicense()
        // The finally block resets this flag on every exit, including the early returns and thrown
        // errors.
        InventoryStore.syncing = true
        try {
        val boot = request("/api/device/bootstrap?roaming=1")
        // An APPROVED bootstrap is not applied here; the second bootstrap after the uploads
        // applies it.
        if (boot.getString("status") != "APPROVED") store.applyBootstrap(boot)
        if (boot.getString("status") == "PENDING") return "Waiting for Admin approval"
        // return@repeat acts as a continue, so at most 10 batches are posted per pass; any further
        // records wait for the next run.
        repeat(10) {
            val pending = store.pending()
            if (pending.length() == 0) return@repeat
            val result = request("/api/device/events", JSONObject().put("events", pending))
            store.acknowledge(result.getJSONArray("acknowledgments"))
        }
        val inventory = InventoryStore(context)
        if (LicensePolicy.hasFeature(store.license(), "inventory")) {
            repeat(10) {
                val pending = inventory.pending()
                if (pending.length() == 0) return@repeat
                val result = request("/api/device/inventory/events", JSONObject().put("events", pending))
                inventory.acknowledge(result.getJSONArray("acknowledgments"))
            }
        }
        // Audit items are sent as a single batch, and only the ids the server returns are
        // acknowledged.
        val audit = store.pendingAudit()
        if (audit.length() > 0) {
            val result = request("/api/device/audit", JSONObject().put("items", audit))
            store.acknowledgeAudit(result.getJSONArray("ids"))
        }
        store.applyBootstrap(request("/api/device/bootstrap?roaming=1"))
        if (store.get("status") == "APPROVED") {
            if (LicensePolicy.hasFeature(store.license(), "inventory")) {
                inventory.apply(request("/api/device/inventory"))
            }
            location?.let {
                // The location is copied so that the caller's object is not changed.
                val current = JSONObject(it.toString())
                // The fix ages by the time this pass has taken: an ageMs of 3000 with 1500 ms
                // elapsed is sent as 4500.
                current.put("ageMs", it.optLong("ageMs") + SystemClock.elapsedRealtime() - startedAt)
                val matchedZone = store.physicalZone(current)?.getString("id")
                val activeZone = store.stationLease()?.getString("zoneId")
                // Change station only when a zone matches or the tablet is clearly outside its current one.
                if (matchedZone != null || activeZone != null && store.clearlyOutsideStation(
                        current,
                        activeZone,
                    )
                ) {
                    // Throws IllegalStateException while any event or inventory record is still
                    // queued, so no record is uploaded under the wrong station.
                    check(store.pendingCount() == 0 && inventory.pendingCount() == 0) {
                        "Upload remaining records before changing location"
                    }
                    // The lease is cleared when the matched zone differs from the active one,
                    // including when nothing matched and the tablet is outside.
                    if (matchedZone != activeZone) store.set("stationLease", "")
                    val station = request("/api/device/station", JSONObject().put("location", current))
                    store.applyStation(station)
                }
            }
        }
        return if (store.get("status") == "APPROVED")
            "Synced · ${store.pendingCount() + inventory.pendingCount()} pending"
        else "Tablet access ${store.get("status").lowercase()}"
        } finally {
            InventoryStore.syncing = false
        }
    }

    /**
     * Moves the saved connection to the public server only when ServerConnection.canMigrate allows
     * it. Attempts are limited to one per 60 seconds, and failures are ignored so that the sync
     * continues on the current connection.
     */
    private fun migratePublicConnection() {
        if (!ServerConnection.canMigrate(
                store.get("url"),
                store.get("pin"),
                PUBLIC_PIN,
            )
        ) return
        val now = SystemClock.elapsedRealtime()
        // Zero means no attempt has been made yet, so the first call is never throttled.
        if (lastMigrationAttempt != 0L && now - lastMigrationAttempt < 60_000) return
        lastMigrationAttempt = now
        try {
            val metadata = request("/api/device/connection", url = ServerConnection.PUBLIC_URL)
            // The metadata is verified against the saved pin and device id before the connection
            // is switched.
            ServerConnection.verify(metadata, ServerConnection.PUBLIC_URL, store.get("pin"), store.get("deviceId"))
            store.updateConnection(ServerConnection.PUBLIC_URL, metadata.getJSONObject("license"))
        } catch (_: Exception) {}
    }

    companion object {
        private const val PUBLIC_URL = "https://api.example"
        private const val PUBLIC_PIN = BuildConfig.MIGRATION_CERT_PIN
        /**
         * Kept in the companion object, so the throttle is shared by every SyncEngine in the
         * process.
         */
        private var lastMigrationAttempt = 0L
        private val syncLock = Any()

        fun clientFor(url: String, pin: String): OkHttpClient {
            // Public addresses get a client that uses standard certificate validation; every other
            // address gets the pinned client.
            if (ServerConnection.isPublic(url)) {
                // System CA validation, no redirects, no pin.
                return OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
            }
            return pinnedClient(pin)
        }

        fun pinnedClient(pin: String): OkHttpClient {
            require(pin.matches(Regex("[a-fA-F0-9]{64}"))) { "Invalid server certificate fingerprint" }
            val trustManager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                    throw CertificateException("Client certificates unsupported")
                }

                override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                    // The first certificate in the chain must be within its validity dates, and
                    // the hash of its encoded bytes must equal the pin, ignoring case.
                    if (chain.isEmpty()) throw CertificateException("Missing certificate")
                    chain[0].checkValidity()
                    val observed = Vault.sha(chain[0].encoded)
                    if (!observed.equals(pin, ignoreCase = true)) {
                        throw CertificateException("Server certificate changed. Ask Admin to verify the connection.")
                    }
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            // Redirects are disabled and the timeouts match the public client.
            return OkHttpClient.Builder()
                .sslSocketFactory(ssl.socketFactory, trustManager)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                .build()
        }
    }
}
