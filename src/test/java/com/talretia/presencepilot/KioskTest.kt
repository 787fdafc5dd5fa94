/*
 * Drives MainActivity under Robolectric to see what the kiosk shows for a recognized face, an
 * unknown face and a plain frame, and checks the wording of FaceEngine refusals. Each kiosk test
 * seeds staff from one synthetic face frame and builds the activity with location permission and a
 * fresh fix. It then passes frames straight to frame() instead of using the camera. Shown text is
 * read from the view tree as an ordered list, so checks can require one line to follow another.
 */
package com.talretia.presencepilot

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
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

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private lateinit var store: LocalStore
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun paired() {
        store = freshStore()
        store.set("token", "device-token")
        store.set("deviceName", "Gate tablet")
    }

    /** The kiosk with location access and a fresh fix at the station. */
    private fun kiosk(): MainActivity {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Accuracy 5 m and both timestamps set to now, so the fix passes the accuracy and age
        // limits.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Idling the main looper lets the activity take the simulated fix before any frame is fed.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun shown(activity: MainActivity) = texts(activity.window.decorView)

    @Test fun aRecognizedFaceReachesThePunchAndStopsAtTheLicenceWall() {
        val frame = faceFrame()
        seedStaff(store, frame)
        val activity = kiosk()
        activity.frame(frame)
        // zipWithNext requires the licence message to be directly followed by "Nothing was
        // recorded". The empty pending queue shows no punch was stored.
        assertTrue(shown(activity).zipWithNext().contains(LicensePolicy.message("UNLICENSED") to "Nothing was recorded"))
        assertEquals(0, store.pendingCount())
    }

    @Test fun anUnknownFaceIsNotRecognized() {
        seedStaff(store, faceFrame())
        val activity = kiosk()
        // A striped frame still yields a face, but not one that matches the seeded staff.
        activity.frame(faceFrame(striped = true))
        // The list of shown texts is passed as the failure message, so a mismatch prints what the
        // screen held.
        assertTrue(shown(activity).toString(), shown(activity).contains(AttendanceMessages.unrecognizedFace("North gate", true)))
    }

    @Test fun aOneColourFrameFindsNoFace() {
        seedStaff(store, faceFrame())
        val activity = kiosk()
        activity.frame(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })
        // detect finds no face in a plain grey bitmap. So neither the scanning prompt nor any
        // station-location line appears.
        assertTrue(detect(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }).isEmpty())
        assertFalse(shown(activity).contains("Hold still for a moment"))
        assertFalse(shown(activity).any { it.startsWith("Station location") })
    }

    @Test fun faceEngineGatesAreWordedForTheUser() {
        val frame = faceFrame()
        // A real detected face supplies the box and the five landmark positions that the
        // hand-built faces below reuse.
        val face = detect(frame).single()
        val marks = listOf(FaceLandmark.LEFT_EYE, FaceLandmark.RIGHT_EYE, FaceLandmark.NOSE_BASE, FaceLandmark.MOUTH_LEFT, FaceLandmark.MOUTH_RIGHT)
            .map { FaceLandmark(it, face.getLandmark(it)!!.position) }
        FaceEngine(context).use { engine ->
            val live = engine.evaluate(frame, face)
            // A genuine frame reaches the pad threshold, and its embedding has cosine 1 with
            // itself, within 1e-5.
            assertTrue(live.pad >= Policy.PAD_THRESHOLD)
            assertEquals(1.0, Policy.cosine(live.embedding, live.embedding), 1e-5)
            fun refusal(face: Face, bitmap: Bitmap = frame) = assertThrows(RuntimeException::class.java) { engine.evaluate(bitmap, face) }.message
            // A 100 by 200 box is judged too far away.
            assertEquals("Move a little closer", refusal(Face(Rect(200, 200, 300, 400), 0f, 0f, 0f, marks)))
            assertEquals("Look straight at the camera", refusal(Face(face.boundingBox, 0f, 18f, 0f, marks)))
            // With no landmarks, the face is treated as partly hidden.
            assertEquals("Keep your full face visible", refusal(Face(face.boundingBox, 0f, 0f, 0f, emptyList())))
            val dark = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(10, 10, 10)) }
            // A near-black frame fails the lighting check even with a valid face.
            assertEquals("Use even lighting on your face", refusal(face, dark))
            // This short box with only a nose landmark still gets the distance message, so the
            // size check answers before the landmark one.
            assertEquals("Move a little closer", refusal(Face(Rect(0, 0, 300, 109), 0f, 0f, 0f, listOf(FaceLandmark(FaceLandmark.NOSE_BASE, PointF(1f, 1f))))))
        }
    }
}
