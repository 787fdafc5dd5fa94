package com.talretia.presencepilot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Every text that a view tree shows, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** Clicks the view that shows this text, or the tile that it names. */
fun click(root: View, text: String) {
    val target = views(root).first { it is TextView && it.text.toString() == text || it.contentDescription?.startsWith("$text.") == true }
    generateSequence(target) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
}

fun field(root: View, hint: String) = views(root).filterIsInstance<EditText>().first { it.hint == hint }

/** Runs the main looper until the condition holds, while background threads finish their work. */
fun waitFor(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    error("Timed out")
}

/**
 * Closes and clears the process-wide LocalStore, so a test starts from an empty database, and
 * starts WorkManager through the manifest's startup provider once per sandbox.
 */
fun freshStore(): LocalStore {
    val instance = LocalStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (instance.get(null) as LocalStore?)?.close()
    instance.set(null, null)
    if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talretia.presencepilot.androidx-startup")
    return LocalStore.get(RuntimeEnvironment.getApplication())
}

/** A made camera frame: a face with eyes and mouth on a plain wall, its cheeks striped one way or the other. */
fun faceFrame(striped: Boolean = false, light: Int = 200): Bitmap {
    val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(light, light, light))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.rgb(214, 160, 120); canvas.drawOval(RectF(220f, 120f, 420f, 360f), paint)
    paint.color = Color.rgb(120, 70, 40)
    for (i in 0 until 5) {
        if (striped) canvas.drawRect(250f + i * 32, 150f, 266f + i * 32, 340f, paint)
        else canvas.drawRect(240f, 150f + i * 40, 400f, 170f + i * 40, paint)
    }
    paint.color = Color.rgb(30, 30, 30)
    canvas.drawCircle(288f, 230f, 12f, paint); canvas.drawCircle(352f, 230f, 12f, paint)
    canvas.drawRect(294f, 312f, 346f, 322f, paint)
    return bitmap
}

fun detect(frame: Bitmap) = Tasks.await(FaceDetection.getClient(FaceDetectorOptions.Builder()
    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL).build()).process(InputImage.fromBitmap(frame, 0)))

const val ZONE = "6f1d8a2e-3c4b-4d5e-8f90-a1b2c3d4e5f6"

/** Seeds an approved station zone and one person enrolled from this frame, through the app's own bootstrap. */
fun seedStaff(store: LocalStore, frame: Bitmap, kind: String = "ATTENDANCE") {
    val embedding = FaceEngine(RuntimeEnvironment.getApplication()).use { it.evaluate(frame, detect(frame).single()).embedding }
    val template = JSONArray(embedding.map(Float::toDouble))
    val zone = JSONObject().put("id", ZONE).put("name", "North gate").put("active", true).put("kind", kind)
        .put("latitude", 51.5).put("longitude", -0.12).put("radius", 150).put("version", 2)
    store.applyBootstrap(JSONObject().put("status", "APPROVED").put("pipeline", Policy.PIPELINE)
        .put("serverTime", "2026-12-17T08:00:00Z").put("zone", zone).put("zones", JSONArray().put(zone))
        .put("employees", JSONArray().put(JSONObject().put("id", "e1").put("name", "Ada Obi").put("zoneId", ZONE)
            .put("pipeline", Policy.PIPELINE).put("templates", JSONArray().put(template).put(template).put(template))
            .put("state", "OUT").put("head", JSONObject.NULL).put("lastOccurredAt", JSONObject.NULL).put("needsReview", false))))
}
