/*
 * Hosts the station's zone map editor in a locked-down WebView. The WebView may load only a fixed
 * list of same-origin editor pages and assets, each fetched through the client built from the
 * stored url and pin; anything else gets a 403 response or a fallback notice page. The admin
 * session token arrives as an intent extra, is removed from the intent, and is kept in a volatile
 * field that the bridge checks before syncing or making admin requests. Pages call back through
 * the PresenceZone bridge for station details, sync, allow-listed API calls, last-known location
 * and closing.
 */
package com.talretia.presencepilot

import android.annotation.SuppressLint
import android.app.Activity
import android.location.LocationManager
import android.net.http.SslError
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.ByteArrayInputStream
import java.net.URI

import okhttp3.Request

import org.json.JSONObject

class ZoneEditorActivity : AppCompatActivity() {
    private lateinit var store: LocalStore
    private lateinit var sync: SyncEngine
    private lateinit var web: WebView
    /**
     * Bridge methods read this off the UI thread, so it is volatile. onDestroy sets it to null,
     * after which syncNow and request refuse to run.
     */
    @Volatile private var session: String? = null
    /**
     * Becomes false once the activity stops and is never set back to true, so later bridge calls
     * return error JSON.
     */
    @Volatile private var active = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        store = LocalStore.get(this)
        sync = SyncEngine(this)
        session = intent.getStringExtra("session")
        // A missing or blank token ends the activity before any WebView exists, which is why
        // onDestroy checks web.isInitialized.
        intent.removeExtra("session")
        if (session.isNullOrBlank()) { finish(); return }
        // The origin check compares https, host and port against this URI. A stored url without a
        // port has port -1, so only targets that also omit the port match.
        val origin = URI(store.get("url"))
        val client = SyncEngine.clientFor(store.get("url"), store.get("pin"))
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.domStorageEnabled = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.setSupportMultipleWindows(false)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            addJavascriptInterface(Bridge(), "PresenceZone")
            webViewClient = object : WebViewClient() {
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) { handler.cancel() }
                // Returning true drops every link or script navigation the page starts.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val target = try { URI(request.url.toString()) } catch (_: Exception) { return blocked() }
                    // Cross-origin https subresources are left to the WebView's own loading by
                    // returning null. Cross-origin main-frame loads and any non-https URL are
                    // blocked.
                    if (!sameOrigin(origin, target)) return if (target.scheme != "https" || request.isForMainFrame) blocked() else null
                    // Only the editor page and its own assets are fetched through the station's client
                    val editorPaths = setOf("/tablet-zones","/tablet-zones.js","/zone-map.js","/app.css","/vendor/leaflet.js","/vendor/leaflet.css","/vendor/images/marker-icon.png","/vendor/images/marker-icon-2x.png","/vendor/images/marker-shadow.png")
                    // Only a GET of a listed path with no query is proxied; for example,
                    // /app.css?v=2 has rawQuery v=2 and is blocked.
                    if (target.path !in editorPaths || request.method != "GET" || target.rawQuery != null) return blocked()
                    try {
                        client.newCall(Request.Builder().url(target.toString()).build()).execute().use { response ->
                            val body = response.body?.bytes() ?: ByteArray(0)
                            // Repeated headers are joined with commas because WebResourceResponse
                            // takes a single value per name.
                            val headers = response.headers.toMultimap().mapValues { it.value.joinToString(",") }
                            // Parameters are dropped from the MIME type, so text/css;
                            // charset=utf-8 becomes text/css. A non-2xx status passes through with
                            // the reason Unavailable.
                            return WebResourceResponse(response.header("Content-Type", "text/plain")!!.substringBefore(';'), "UTF-8", response.code, if (response.isSuccessful) "OK" else "Unavailable", headers, ByteArrayInputStream(body))
                        }
                    } catch (_: Exception) {}
                    // Any failure to fetch falls through to this static notice page, which tells
                    // the user to go back to Admin and reopen the map.
                    return WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream("<html><head><meta name='viewport' content='width=device-width, initial-scale=1'><style>body{margin:0;background:white;color:#102b35;font:15px sans-serif}header{padding:20px 22px;border-bottom:1px solid #dae2e8;font-size:21px;font-weight:600}main{padding:22px}h1{font-size:28px}p{line-height:1.5;color:#687787}.notice{padding:16px;border-radius:10px;background:#fff0d3}</style></head><body><header>Presence</header><main><h1>Station setup</h1><div class='notice'>Could not open the zone map</div><p>Check the tablet connection, then use Back to return to Admin and try again.</p></main></body></html>".toByteArray()))
                }
            }
        }
        setContentView(web)
        // Padding by the system bar insets keeps the page out from under the status and navigation
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(web) { view, insets ->
            val safe = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom)
            insets
        }
        // Trailing slashes are trimmed so that a url ending in / still gives a single slash before
        // tablet-zones.
        web.loadUrl(store.get("url").trimEnd('/') + "/tablet-zones")
    }

    private fun sameOrigin(origin: URI, target: URI) = target.scheme == "https" && target.host == origin.host && target.port == origin.port
    private fun blocked() = WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArrayInputStream("Unavailable".toByteArray()))
    @Deprecated("Activity back navigation")
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }
    override fun onStop() {
        active = false
        // Leaving the screen ends the editor as cancelled, unless it is already finishing through
        // back or done, which set RESULT_OK.
        if (!isFinishing) { setResult(Activity.RESULT_CANCELED); finish() }
        super.onStop()
    }
    /**
     * The bridge is removed and loading stopped before destroy. Clearing session makes any bridge
     * call still running fail.
     */
    override fun onDestroy() { active = false; session = null; if (::web.isInitialized) { web.removeJavascriptInterface("PresenceZone"); web.stopLoading(); web.destroy() }; super.onDestroy() }
    private inner class Bridge {
        /**
         * If no zone is stored, the three zone values are null, and JSONObject.put removes a key
         * given null, so those keys are left out.
         */
        @JavascriptInterface fun station() = JSONObject().put("name", store.get("deviceName")).put("zoneId", store.zone()?.optString("id")).put("zoneVersion", store.zone()?.optInt("version")).put("zoneName", store.zone()?.optString("name")).toString()
        @JavascriptInterface fun syncNow(): String = try {
            // Only the session's presence is checked here; the token itself is not passed to
            // sync.run.
            if (!active || session == null) throw IllegalStateException("Admin session ended")
            JSONObject().put("message", sync.run()).put("zoneId", store.zone()?.optString("id")).put("version", store.zone()?.optInt("version")).toString()
        } catch (e: Exception) { JSONObject().put("error", e.message ?: "Could not sync").toString() }
        @JavascriptInterface fun request(path: String, body: String): String = try {
            if (!active) throw IllegalStateException("Return to Admin and open the map again")
            val current = session ?: throw IllegalStateException("Admin session ended")
            // Loads must target one of two read paths with an empty body. Saves go to
            // /api/admin/zones, or to that path plus a 36-character hex-and-dash id such as a
            // UUID, and need a body.
            val loads = path in setOf("/api/maps/config", "/api/admin/zone-editor") && body.isBlank()
            val saves = path in setOf("/api/admin/zones") || Regex("/api/admin/zones/[a-fA-F0-9-]{36}").matches(path)
            if (!loads && !(saves && body.isNotBlank())) throw IllegalArgumentException("Action unavailable")
            // A save body must parse as a JSON object and is stamped with the stored deviceId.
            // Non-JSON input throws and comes back as error JSON.
            val payload = if (saves) JSONObject(body).put("deviceId", store.get("deviceId")) else null
            sync.request(path, payload, current).toString()
        } catch (e: Exception) { JSONObject().put("error", e.message ?: "Could not connect").toString() }
        @SuppressLint("MissingPermission")
        @JavascriptInterface fun location(): String = try {
            if (!active) throw IllegalStateException("Admin session ended")
            val manager = getSystemService(LOCATION_SERVICE) as LocationManager
            // A provider that throws is skipped rather than failing the call; the newest remaining
            // fix wins.
            val fixes = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).mapNotNull { try { manager.getLastKnownLocation(it) } catch (_: Exception) { null } }
            val location = fixes.maxByOrNull { it.elapsedRealtimeNanos } ?: throw IllegalStateException("Waiting for a location")
            // Converts nanoseconds to milliseconds: a fix 45,000,000,000 ns old gives 45000 and
            // passes, while a fix older than 60000 ms or one without accuracy is refused.
            val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
            if (age !in 0L..60_000L || !location.hasAccuracy()) throw IllegalArgumentException("Waiting for a fresh location")
            JSONObject().put("latitude", location.latitude).put("longitude", location.longitude).put("accuracy", location.accuracy).put("ageMs", age).put("mock", location.isFromMockProvider).toString()
        } catch (e: Exception) { JSONObject().put("error", e.message ?: "Location unavailable").toString() }
        /**
         * Bridge calls arrive off the UI thread, so finishing is posted to it.
         */
        @JavascriptInterface fun done() { runOnUiThread { setResult(Activity.RESULT_OK); finish() } }
    }
}
