/*
 * The launcher. Until the tablet is paired it asks for a name and the portal's setup QR; after
 * that it is the attendance kiosk: camera frames go through `frame`, which detects, evaluates and
 * identifies the face, then records a punch, enrolls a sample or hands the operator to inventory.
 * Admin signs in with the portal's Admin QR and gets the admin screen. Every screen is rebuilt
 * through `page`; network calls run on the single `io` thread and post back to the UI thread.
 */
package com.talretia.presencepilot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private val ui by lazy { PresenceUi(this) }
    /**
     * Posts to the main looper, so `redraw` and `watch` always run on the UI thread, however they
     * are scheduled.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** Network calls, one at a time. */
    private val io = Executors.newSingleThreadExecutor()
    /** Camera frames, one at a time. */
    private val frames = Executors.newSingleThreadExecutor()
    private val registration = DeviceRegistration()
    /**
     * `frame` consults this gate three times per face: `observe` on each analysed frame, `allows`
     * once a person is matched, and `saved` once a punch or an inventory hand-off has gone
     * through.
     */
    private val gate = PresentationGate()
    /**
     * Fed by every analysed frame; it sets the spacing between analysed frames and tells `watch`
     * when to dim the screen.
     */
    private val idle = IdleAttendancePolicy()
    /**
     * Holds what the feedback area should show and when that next changes; `redraw` only renders
     * it.
     */
    private val feedback = AttendanceFeedback()
    /**
     * ACCURATE mode with all landmarks; `frame` keeps only the widest of the detected faces.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .build(),
    )
    /**
     * The `Lazy` is kept apart from the delegate so `onDestroy` can close the engine only if a
     * frame ever created it.
     */
    private val engineLoader = lazy { FaceEngine(this) }
    private val engine by engineLoader
    /**
     * Set in `onCreate` before any screen is built; `body` and `status` are replaced by every
     * `page` call.
     */
    private lateinit var store: LocalStore
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    /**
     * Kept across screens so `page` can unbind the camera when it leaves a camera screen.
     */
    private var provider: ProcessCameraProvider? = null
    private var preview: PreviewView? = null
    private var feedbackView: LinearLayout? = null
    /**
     * The newest location the listener has seen; `evidence` turns it into the JSON used for zone
     * checks, punches and sync.
     */
    private var fix: Location? = null
    /**
     * Zero means no frame has been analysed yet, so the first frame is never throttled.
     */
    private var lastFrame = 0L
    /**
     * Starts true, so the first `watch` tick that finds the station ready counts as a transition
     * and plays the ready sound.
     */
    private var preparing = true
    private var tabletName = ""
    /** The purpose of the QR being scanned: pairing, admin or reconnect. */
    private var scanning = "pairing"
    /** The admin session token, kept in memory only. */
    private var adminToken: String? = null
    /** Set while enrollment captures samples; `frame` then feeds it instead of punching. */
    @Volatile private var draft: EnrollmentDraft? = null
    /** Set by "Inventory": the next identified face opens inventory instead of punching. */
    @Volatile private var inventoryNext = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(p: Location) {
            // Keeps a fix only if it is newer by the monotonic clock, so an older update that
            // arrives late from another provider cannot replace a fresher one.
            if (fix == null || p.elapsedRealtimeNanos > fix!!.elapsedRealtimeNanos) fix = p
        }
        // Drops the fix when its own provider is switched off, so a position that can no longer
        // refresh stops counting as evidence.
        override fun onProviderDisabled(provider: String) { if (fix?.provider == provider) fix = null }
        @Deprecated("legacy") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
    }

    /**
     * Runs whatever the user granted; `listen` and `startCamera` each check their own permission
     * again and do nothing without it.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        listen()
        startCamera()
    }

    private val scan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val raw = result.data?.getStringExtra("")
        // A cancelled scan or one without text leaves the current screen and `scanning` unchanged.
        if (result.resultCode != RESULT_OK || raw == null) return@registerForActivityResult
        // `scanner` sets `scanning` just before it launches, so this picks the route for that
        // scan; any purpose other than pairing or admin is handled as a reconnect.
        when (scanning) {
            "pairing" -> pair(raw)
            "admin" -> network("Signing in…", { SyncEngine(this).adminSignIn(raw) }) { token -> adminToken = token; admin() }
            else -> network("Updating connection…", { SyncEngine(this).reconnect(raw) }) { admin(it) }
        }
    }

    private val zoneEditor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The editor's result is not read; the screen depends only on whether an admin session is
        // still held.
        if (adminToken != null) admin() else kiosk()
    }

    /** Redraws the feedback area, then again when its display next changes. */
    private val redraw = object : Runnable {
        override fun run() {
            // Cancels any pending post first, so a direct call and a scheduled one never leave two
            // redraw chains running.
            handler.removeCallbacks(this)
            // Off the kiosk there is no feedback area, and returning here also ends the chain.
            val area = feedbackView ?: return
            val now = SystemClock.elapsedRealtime()
            val display = feedback.display(now)
            area.removeAllViews()
            display.receipts.forEach { area.addView(message(it.message, PresenceUi.mint)) }
            display.prompt?.let { area.addView(message(it, Color.WHITE)) }
            // Reschedules for the moment the display changes: with now at 10,000 and nextUpdateAt
            // at 11,500 the next run is in 1,500 ms, and a time already past runs at once.
            display.nextUpdateAt?.let { handler.postDelayed(this, (it - now).coerceAtLeast(0L)) }
        }
    }

    /** Every second on the kiosk: station readiness and the dimmed screen. */
    private val watch = object : Runnable {
        override fun run() {
            // `kiosk` calls this directly each time it is shown; removing the pending post keeps a
            // single one-second loop.
            handler.removeCallbacks(this)
            // Stops the loop once another screen has cleared the feedback area.
            if (feedbackView == null) return
            val now = SystemClock.elapsedRealtime()
            val wasPreparing = preparing
            val access = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val location = evidence()
            val zone = store.zone()
            // Confirmed only when both a location and a station zone exist and `Policy.inZone`
            // accepts position, accuracy, age and mock flag against the zone's centre and radius.
            val confirmed = location != null && zone != null && Policy.inZone(
                location.getDouble("latitude"), location.getDouble("longitude"), location.getDouble("accuracy"),
                location.getLong("ageMs"), location.getBoolean("mock"),
                zone.optDouble("latitude"), zone.optDouble("longitude"), zone.optDouble("radius"),
            )
            // The previous state goes in too, so `Policy` can decide from the transition and not
            // only from this tick.
            preparing = Policy.stationPreparing(access, confirmed, wasPreparing)
            // While preparing, the prompt is set again each second; leaving that state resets the
            // prompt and plays the ready sound once.
            if (preparing) feedback.prompt("Preparing this station", "Waiting for a clear location inside this zone")
            else if (wasPreparing) {
                feedback.resetPrompt()
                // `create` can return null, and then no sound plays; the player releases itself
                // when playback ends.
                MediaPlayer.create(this@MainActivity, R.raw.station_ready)?.apply { setOnCompletionListener { it.release() }; start() }
            }
            // 0.05 dims the window while idle; BRIGHTNESS_OVERRIDE_NONE hands brightness back to
            // the system setting.
            val brightness = if (idle.shouldDim(now)) 0.05f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Assigns the attributes only on a change, because each assignment makes the window
            // apply its layout parameters again.
            if (window.attributes.screenBrightness != brightness) window.attributes = window.attributes.apply { screenBrightness = brightness }
            // Renders each tick, so prompt changes made above show up without waiting for the
            // feedback's own next update.
            redraw.run()
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps screen contents out of screenshots and non-secure displays; the screen
        // stays on for the kiosk.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalStore.get(this)
        if (paired()) {
            // Runs on every launch of a paired tablet; the KEEP policy in `schedule` leaves an
            // already queued sync as it is.
            schedule()
            kiosk()
        } else pairing()
    }

    /**
     * Pairing counts as done once a non-blank token is stored.
     */
    private fun paired() = store.get("token").isNotBlank()

    /** Rebuilds the whole screen: header, then a scrolling body unless the camera fills it. */
    private fun page(role: String = "", actionText: String? = null, scroll: Boolean = true, action: (() -> Unit)? = null) {
        // Clearing these stops `watch` and `redraw` and makes `startCamera` and `bindCamera`
        // return early, until a camera screen sets them again.
        feedbackView = null
        preview = null
        // Unbinding stops preview and analysis, so no frames arrive on screens without a camera.
        provider?.unbindAll()
        val root = ui.column().apply { setBackgroundColor(Color.WHITE) }
        setContentView(root)
        // Pads the root by the system bar insets, so the header and body sit clear of the status
        // and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            insets
        }
        root.addView(ui.header(role, actionText, action))
        root.addView(ui.divider())
        body = ui.column().apply { setPadding(ui.dp(22), ui.dp(12), ui.dp(22), ui.dp(20)) }
        // Height 0 with weight 1 makes the body take all the height left under the header, whether
        // or not it scrolls.
        if (scroll) root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        else root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        // A fresh, unattached label for each screen; each screen adds it where it wants, and text
        // set before that is still shown.
        status = ui.label("", 14, PresenceUi.muted)
    }

    private fun pairing() {
        page()
        body.addView(ui.label("Connect this tablet", 28, PresenceUi.ink, true))
        body.addView(ui.label("Name this tablet, then scan the setup QR from Connect a tablet in the PC portal.", 15, PresenceUi.muted))
        val name = ui.field("Tablet name").also { body.addView(it) }
        body.addView(ui.button("Scan setup QR") {
            // The name is read only when the scan starts, and `pair` uses it once the scan
            // returns.
            tabletName = name.text.toString()
            scanner("pairing")
        })
        body.addView(status)
    }

    private fun pair(raw: String) {
        try {
            // The last argument tells `registration` whether a token is already stored; the
            // callback receives the name and code to register.
            val started = registration.start(tabletName, raw, paired()) { name, code ->
                io.execute {
                    // Registration runs on the io thread; any failure becomes the status message,
                    // with a fallback when the exception has none.
                    val error = try { SyncEngine(this).register(name, code); null } catch (e: Exception) { e.message ?: "Could not connect" }
                    runOnUiThread {
                        // Called on the UI thread after success and failure alike, before the
                        // outcome is shown.
                        registration.finished()
                        if (error != null) status.text = error
                        else { schedule(); kiosk() }
                    }
                }
            }
            // Set only when `start` reports that it began; its exceptions are shown on the status
            // line instead.
            if (started) status.text = "Connecting…"
        } catch (e: Exception) {
            status.text = e.message
        }
    }

    private fun scanner(purpose: String) {
        // Must be set before launching, because the result callback routes by this value.
        scanning = purpose
        scan.launch(Intent(this, QrScannerActivity::class.java).putExtra("purpose", purpose)
            .putExtra("url", store.get("url")).putExtra("pin", store.get("pin")).putExtra("deviceId", store.get("deviceId")))
    }

    /** Runs `work` on the io thread; its result goes to `done`, its error to the status line. */
    private fun <T> network(busy: String, work: () -> T, done: (T) -> Unit) {
        status.text = busy
        io.execute {
            // Only `Exception` is caught; the result or failure is carried back to the UI thread.
            val result = try { Result.success(work()) } catch (e: Exception) { Result.failure(e) }
            runOnUiThread {
                // Skips the callback once the activity is finishing; otherwise the text lands on
                // whichever screen's status label is current.
                if (isFinishing) return@runOnUiThread
                result.onSuccess(done).onFailure { status.text = it.message ?: "Could not connect" }
            }
        }
    }

    /**
     * Passes the current location evidence, which can be null, and shows the summary string that
     * the run returns.
     */
    private fun sync() = network("Synchronizing…", { SyncEngine(this).run(evidence()) }) { status.text = it }

    /** Sync every 15 minutes while the tablet is paired; the status is refreshed when a run ends. */
    private fun schedule() {
        val work = WorkManager.getInstance(this)
        // KEEP leaves an existing "sync" work in place, so calling this again does not restart its
        // 15-minute period.
        work.enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build())
        work.getWorkInfosForUniqueWorkLiveData("sync").observe(this, FunctionObserver { infos ->
            if (feedbackView != null && (infos as List<*>).none { (it as WorkInfo).state == WorkInfo.State.RUNNING }) status.text = syncStatus()
        })
    }

    /**
     * A license reason overrides the usual text; otherwise, with status "ACTIVE" and no sync yet,
     * this reads "Tablet access active · last sync never".
     */
    private fun syncStatus(): String = store.licenseReason()?.let(LicensePolicy::message)
        ?: "Tablet access ${store.get("status").lowercase()} · last sync ${store.get("lastSync", "never")}"

    private fun kiosk() {
        // Any enrollment still capturing stops here, so kiosk frames punch instead of sampling.
        draft = null
        page(actionText = "Admin", scroll = false) { scanner("admin") }
        val zone = store.zone()
        body.addView(ui.label(store.get("deviceName"), 20, PresenceUi.ink, true))
        body.addView(ui.label(zone?.optString("name") ?: "Station location unavailable", 14, PresenceUi.muted))
        // Adds the preview before the feedback area, so the order on screen is name, zone, camera,
        // feedback, status, then buttons.
        camera()
        feedbackView = ui.column().also { body.addView(it) }
        status.text = syncStatus()
        body.addView(status)
        body.addView(LinearLayout(this).apply {
            addView(ui.button("Sync now", false) { sync() }, LinearLayout.LayoutParams(0, -2, 1f))
            // The Inventory button appears only when the station's zone kind is "STORES".
            if (zone?.optString("kind") == "STORES") addView(ui.button("Inventory", false) {
                // Read by `frame` on the frames thread, which clears it when the next face is
                // identified.
                inventoryNext = true
                feedback.prompt("Inventory", "Look at the camera to open inventory")
                redraw.run()
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = ui.dp(10) })
        })
        listen()
        // Asks for both permissions when either is missing; the callback then starts location and
        // the camera.
        if (listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION).any {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }) permissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION))
        // Starts the once-a-second readiness and dimming loop for this kiosk screen.
        watch.run()
    }

    private fun message(m: AttendanceFeedback.Message, fill: Int) = ui.card(fill).apply {
        addView(ui.label(m.title, 22, PresenceUi.ink, true))
        addView(ui.label(m.detail, 15, PresenceUi.muted))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(10) }
    }

    /** The camera preview for the kiosk and for enrollment; frames go to `frame`. */
    private fun camera() {
        preview = PreviewView(this).apply {
            // COMPATIBLE mode renders through a TextureView, so the rounded outline clip set below
            // applies to the preview.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FIT_CENTER
            background = ui.shape(PresenceUi.ink)
            clipToOutline = true
        }
        body.addView(preview, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ui.dp(12) })
        startCamera()
    }

    private fun startCamera() {
        // Without a preview or camera permission there is nothing to bind; the permission callback
        // calls this again after a grant.
        if (preview == null || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // The provider can arrive after the activity has closed, and then nothing is bound.
            if (isFinishing || isDestroyed) return@addListener
            try {
                provider = future.get()
                bindCamera()
            } catch (_: Exception) {
                status.text = "Camera unavailable. Check camera permission or try another tablet."
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCamera() {
        val camera = provider ?: return
        val view = preview ?: return
        try {
            // Clears earlier bindings, so only this preview and analyzer stay bound.
            camera.unbindAll()
            val surface = Preview.Builder().build().apply { setSurfaceProvider(view.surfaceProvider) }
            val analyzer = ImageAnalysis.Builder()
                .setTargetResolution(Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // Analysis runs on the single `frames` thread, so `frame` never runs on the UI thread
            // or alongside itself.
            analyzer.setAnalyzer(frames) { image ->
                try {
                    val rotation = image.imageInfo.rotationDegrees
                    // Rotates each frame upright, so the detector and engine can be given rotation
                    // 0.
                    val bitmap = image.toBitmap().let {
                        if (rotation == 0) it
                        else Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
                    }
                    // The upright bitmap is recycled even when `frame` throws.
                    try { frame(bitmap) } finally { bitmap.recycle() }
                } catch (_: Exception) {
                } finally { image.close() }
            }
            // Uses the front camera where the device has one, otherwise the back camera.
            val front = camera.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            camera.bindToLifecycle(this, if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA, surface, analyzer)
        } catch (_: Exception) {
            status.text = "Camera unavailable. Check camera permission and close other camera apps."
        }
    }

    /**
     * One camera frame, upright. Frames are analysed at the idle policy's interval; a face the
     * presentation gate lets through is evaluated, checked for liveness and identified, then goes
     * to enrollment, to inventory or to a punch. Feedback is changed on the UI thread only.
     */
    fun frame(bitmap: Bitmap) {
        val now = SystemClock.elapsedRealtime()
        // With an interval of 500 ms and the last frame at 10,000, a frame at 10,300 is skipped
        // and one at 10,500 is analysed.
        if (lastFrame != 0L && now - lastFrame < idle.intervalMillis(now)) return
        lastFrame = now
        // Waits on the frames thread for detection; with several faces, the widest box is taken as
        // the person in front.
        val face = Tasks.await(detector.process(InputImage.fromBitmap(bitmap, 0))).maxByOrNull { it.boundingBox.width() }
        // The idle policy sees every analysed frame, with or without a face, before the gate can
        // reject it.
        idle.observe(face != null, now)
        if (!gate.observe(face != null, now) || face == null) return
        ui { feedback.scanning(now) }
        try {
            val result = engine.evaluate(bitmap, face)
            if (result.pad < Policy.PAD_THRESHOLD) {
                notice("Face not confirmed", "Use your own face, in even light, without a photo or screen", now)
                return
            }
            // During enrollment a live sample feeds the draft and never reaches identification or
            // a punch.
            draft?.let { enrolling ->
                val count = enrolling.sample(result.embedding, result.pad, now)
                // Cleared on this thread at three samples, so later frames stop sampling before
                // the review screen is built.
                if (count == 3) draft = null
                runOnUiThread { if (count == 3) review(enrolling) else status.text = "Samples captured: $count of 3" }
                return
            }
            val people = store.people()
            // Matches the embedding against each stored person's templates; a null result means no
            // one was accepted.
            val match = Policy.identify(result.embedding, people.map { it.id to it.templates })
            if (match == null) {
                // The text varies with the zone name and with whether any people are stored at
                // all.
                notice("Not recognized", AttendanceMessages.unrecognizedFace(store.zone()?.optString("name"), people.isNotEmpty()), now)
                return
            }
            if (!gate.allows(match.id)) return
            // The match id came from this same list, so `first` finds the person.
            val person = people.first { it.id == match.id }
            if (inventoryNext) {
                inventoryNext = false
                // Recorded with the gate as if saved, before the inventory screen opens.
                gate.saved(match.id)
                operator(person, match, result.pad)
                return
            }
            // Without location evidence this throws IllegalStateException, caught below as
            // "Waiting for a fresh location" with "Nothing was recorded".
            val action = store.punch(match.id, match, result.pad, evidence() ?: error("Waiting for a fresh location"))
            gate.saved(match.id)
            // "IN" reads as checked in; any other action reads as checked out.
            ui { feedback.confirmed(person.name, if (action == "IN") "Checked in" else "Checked out", now) }
        } catch (e: IllegalArgumentException) {
            notice(e.message ?: "Try again", "Look at the camera", now)
        } catch (e: IllegalStateException) {
            notice(e.message ?: "Try again", "Nothing was recorded", now)
        }
    }

    /**
     * Applies the feedback change and redraws in the same UI-thread task, so the area never shows
     * a stale state.
     */
    private fun ui(change: () -> Unit) = runOnUiThread { change(); redraw.run() }

    /** A notice in the feedback area, or on the status line where the screen has none (enrollment). */
    private fun notice(title: String, detail: String, now: Long) = ui {
        // Enrollment screens have no feedback area, so the title goes to the status line instead.
        if (feedbackView == null) status.text = title else feedback.notice(title, detail, now)
    }

    /** Opens inventory for an identified operator who holds an inventory permission here. */
    private fun operator(person: LocalStore.Person, match: Policy.Candidate, pad: Double) {
        // Called from `frame`, so the permission lookup runs on the frames thread; only starting
        // the activity is posted to the UI thread.
        val zoneId = store.zone()?.optString("id").orEmpty()
        val permission = InventoryStore(this).permission(person.id, zoneId)
        if (permission == null) {
            notice("Inventory is not authorized", "${person.name} has no inventory access at this Store", SystemClock.elapsedRealtime())
            return
        }
        // Hands the inventory screen who was identified, in which zone, under which permission
        // version and when, along with the match and liveness scores.
        val operator = JSONObject().put("id", person.id).put("name", person.name).put("zoneId", zoneId)
            .put("version", permission.getInt("version")).put("identifiedElapsed", SystemClock.elapsedRealtime())
            .put("proof", JSONObject().put("matchScore", match.score).put("matchMargin", match.margin).put("padScore", pad))
        runOnUiThread { startActivity(Intent(this, InventoryActivity::class.java).putExtra("operator", operator.toString())) }
    }

    private fun admin(message: String? = null) {
        // Leaving enrollment for any admin screen stops the draft from taking samples.
        draft = null
        page("Admin", "Close") {
            // Sign-out is sent on the io thread and its failures are ignored; the token is dropped
            // here either way, so the tablet never keeps the session.
            adminToken?.let { token -> io.execute { try { SyncEngine(this).request("/api/device/admin-sign-out", JSONObject().put("session", token)) } catch (_: Exception) {} } }
            adminToken = null
            kiosk()
        }
        body.addView(ui.label("Admin", 28, PresenceUi.ink, true))
        // Shows the result of the action that led here, such as a reconnect or a sent enrollment.
        status.text = message.orEmpty()
        body.addView(status)
        body.addView(ui.tile("Enroll staff", "Add a person with three live face samples", "people") { details() })
        body.addView(ui.tile("Zone map", "Set this station's zone on the map", "pin") {
            // The editor gets the admin session token to act with.
            zoneEditor.launch(Intent(this, ZoneEditorActivity::class.java).putExtra("session", adminToken))
        })
        body.addView(ui.tile("Update connection", "Scan the Connection QR from the PC portal", "sync") { scanner("reconnect") })
        body.addView(ui.tile("Pin this screen", "Keep this tablet on Presence", "lock") { pin() })
        body.addView(ui.tile("Sync now", "Upload records and refresh staff", "sync") { sync() })
        body.addView(ui.tile("Recent events", "The last punches on this tablet", "check") { recent() })
    }

    private fun pin() {
        val state = AndroidScreenPinning.read(this)
        // `request` runs `startLockTask` and returns true only when it started pinning; otherwise
        // the reason is shown.
        if (ScreenPinningPolicy.request(state) { startLockTask() }) return
        // An exhaustive `when`, so a new readiness value does not compile until it has a message.
        status.text = when (state.readiness) {
            ScreenPinningPolicy.Readiness.PINNED -> "This screen is already pinned."
            ScreenPinningPolicy.Readiness.MANAGED -> "This tablet is managed: its device policy keeps it on this app."
            ScreenPinningPolicy.Readiness.UNAVAILABLE -> "Screen pinning cannot be checked on this tablet."
            ScreenPinningPolicy.Readiness.NEED_SCREEN_LOCK -> "Set a screen lock (PIN, pattern or password) in Settings first."
            ScreenPinningPolicy.Readiness.NEED_PINNING -> "Turn on App pinning in Settings, Security, first."
            ScreenPinningPolicy.Readiness.NEED_CREDENTIAL_EXIT -> "In App pinning settings, turn on asking for the PIN before unpinning."
            ScreenPinningPolicy.Readiness.READY -> "Screen pinning is ready."
        }
    }

    private fun recent() {
        // Rebuilds the admin screen first, which also clears any earlier status message, then adds
        // the list below it.
        admin()
        body.addView(ui.label("Recent events", 20, PresenceUi.ink, true))
        store.recent().ifEmpty { listOf("No events on this tablet yet.") }.forEach { body.addView(ui.label(it, 13)) }
    }

    /**
     * Adds the label just before the dropdown; `details` relies on that order to find the pay
     * label at the index before its dropdown.
     */
    private fun spinner(label: String, options: List<String>) = ui.dropdown(options).also { spinner ->
        body.addView(ui.label(label, 14))
        body.addView(spinner, LinearLayout.LayoutParams(-1, ui.dp(50)).apply { bottomMargin = ui.dp(10) })
    }

    /** Enrollment step 1: name, zone, role and pay basis. */
    private fun details() {
        page("Admin", "Cancel") { admin() }
        body.addView(ui.label("Enroll staff", 28, PresenceUi.ink, true))
        body.addView(ui.steps(1))
        val name = ui.field("Full name").also { body.addView(it) }
        // Falls back to the station's own zone when no zone list is stored, and to no zones at all
        // when neither exists.
        val zones = store.zones().ifEmpty { listOfNotNull(store.zone()) }
        val zone = spinner("Zone", zones.map { it.optString("name") })
        // Must stay in the same order as the role labels below, because the chosen position
        // indexes this list.
        val roles = listOf("DAILY_WORKER", "MONTHLY_WORKER", "STAFF")
        val role = spinner("Role", listOf("Daily worker", "Monthly worker", "Staff"))
        val pay = spinner("Pay basis", listOf("Monthly", "Daily"))
        val payLabel = body.getChildAt(body.indexOfChild(pay) - 1)
        // The listener receives the pay dropdown and its label, so a role choice can act on both.
        role.onItemSelectedListener = RoleSpinnerListener(roles, pay, payLabel)
        body.addView(status)
        body.addView(ui.button("Next: face capture") {
            val chosen = zones.getOrNull(zone.selectedItemPosition)
            when {
                name.text.toString().isBlank() -> status.text = "Enter the person's name"
                // With no zones the dropdown is empty, so `getOrNull` gives null and capture
                // cannot start.
                chosen == null -> status.text = "Sync the zone first"
                else -> capture(EnrollmentDraft(name.text.toString().trim(), chosen.getString("id"), chosen.optString("name"),
                    roles[role.selectedItemPosition], if (pay.selectedItemPosition == 1) "DAILY" else "MONTHLY"))
            }
        })
    }

    /** Enrollment step 2: camera frames feed the draft until it holds three samples. */
    private fun capture(enrolling: EnrollmentDraft) {
        page("Admin", "Cancel", scroll = false) { admin() }
        body.addView(ui.label("Enroll ${enrolling.name}", 28, PresenceUi.ink, true))
        body.addView(ui.steps(2))
        body.addView(ui.label("Look straight at the camera. Three live samples are taken automatically.", 15, PresenceUi.muted))
        camera()
        status.text = "Samples captured: 0 of 3"
        body.addView(status)
        // Clears earlier samples, so "Capture again" starts from zero.
        enrolling.reset()
        // Published last, after the screen and reset are done, so the frames thread never samples
        // into a half-reset draft.
        draft = enrolling
    }

    /** Enrollment step 3: review, then send with the admin session. */
    private fun review(enrolling: EnrollmentDraft) {
        // Stops sampling while the review is shown; "Capture again" sets the draft once more.
        draft = null
        page("Admin", "Cancel") { admin() }
        body.addView(ui.label("Review", 28, PresenceUi.ink, true))
        body.addView(ui.steps(3))
        body.addView(ui.card().apply {
            addView(ui.label(enrolling.name, 20, PresenceUi.ink, true))
            addView(ui.label("${enrolling.zoneName} · ${enrolling.role.replace('_', ' ').lowercase()} · ${enrolling.payBasis.lowercase()} pay", 14, PresenceUi.muted))
            addView(ui.label("Three live face samples captured", 14, PresenceUi.teal))
        })
        body.addView(status)
        body.addView(ui.button("Save enrollment") {
            network("Saving…", {
                // Sent with the admin session token and this device's id in the payload.
                SyncEngine(this).request(ENROLLMENT_PATH, enrolling.payload(store.get("deviceId")), adminToken)
            }) { admin("Enrollment sent for ${it.optString("name", enrolling.name)}: ${it.optString("status", "received")}") }
        })
        body.addView(ui.button("Capture again", false) { capture(enrolling) })
    }

    private fun listen() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Uses the same location subscription as the inventory screen, delivering to this
        // activity's listener.
        InventoryActivity.listen(this, listener)
    }

    private fun evidence(): JSONObject? = InventoryActivity.evidence(fix)

    override fun onDestroy() {
        // Drops every pending `redraw` and `watch` post before the activity goes away.
        handler.removeCallbacksAndMessages(null)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
        io.shutdown()
        frames.shutdown()
        detector.close()
        // Closes the face engine only if some frame created it, so shutdown never loads the engine
        // just to close it.
        if (engineLoader.isInitialized()) engine.close()
        super.onDestroy()
    }

    companion object {
        /**
         * Public, so other code can use the same enrollment endpoint.
         */
        const val ENROLLMENT_PATH = "/api/admin/enrollments"
    }
}
