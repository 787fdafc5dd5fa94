/*
 * Runs a camera scan for a setup QR and returns the decoded text as the activity result once it
 * passes checks against what the caller expects. The layout is built in code, camera permission is
 * requested if it is missing, and the camera provider is then fetched asynchronously and bound to
 * a preview plus a frame analyzer. Frames are analyzed on one background thread, and each accepted
 * frame is decoded, parsed and checked against the purpose, url, pin and deviceId extras. The
 * finished flag is shared by the analyzer thread and the UI thread, so one code yields the result
 * and later binds are refused.
 */
package com.talretia.presencepilot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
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
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Scans a setup QR with the camera and returns its text to the caller.
class QrScannerActivity : AppCompatActivity() {
  private lateinit var preview: PreviewView
  private lateinit var hint: TextView
  private lateinit var switchButton: Button
  /**
   * Null until the listener in startCamera runs; bindCamera returns early while it is null.
   */
  private var provider: ProcessCameraProvider? = null
  /**
   * A single thread runs analyzer callbacks one at a time, which is why lastFrame can be a plain
   * field touched only there.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Set from the analyzer thread and read by bindCamera on the main thread; compareAndSet lets
   * only the first accepted code finish the activity.
   */
  private val finished = AtomicBoolean(false)
  private var front = false
  /**
   * elapsedRealtime in milliseconds of the last frame that was decoded; starting at zero means the
   * first frame is always decoded.
   */
  private var lastFrame = 0L

  /**
   * On denial the hint points to Camera settings; if the user allows it there, onResume starts the
   * camera on return.
   */
  private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted) {
      startCamera()
    } else {
      hint.text = "Camera permission is needed to scan. Tap Camera settings, allow Camera, then return."
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // FLAG_SECURE keeps the scanned QR out of screenshots and the recents preview, and
    // keep-screen-on stops dimming while the user aims.
    window.addFlags(
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
        WindowManager.LayoutParams.FLAG_SECURE,
    )
    val ui = PresenceUi(this)
    val root = ui.column().apply { setBackgroundColor(Color.WHITE) }
    // Pads the root by the system bar insets so the header and buttons are not drawn under the
    // status or navigation bars; the insets are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
      val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.setPadding(b.left, b.top, b.right, b.bottom)
      insets
    }
    setContentView(root)
    root.addView(ui.header())
    root.addView(ui.divider())
    val content = ui.column().apply { setPadding(ui.dp(22), ui.dp(16), ui.dp(22), ui.dp(16)) }
    // Zero height with weight 1 makes the content fill the space left under the header and
    // divider.
    root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
    // A missing purpose counts as pairing, and any value other than reconnect or admin gets the
    // setup title.
    val purpose = intent.getStringExtra("purpose") ?: "pairing"
    content.addView(ui.label(when (purpose) {
      "reconnect" -> "Update connection"
      "admin" -> "Scan Admin QR"
      else -> "Scan setup QR"
    }, 28, PresenceUi.ink, true))
    hint = ui.label("Point the camera at the QR on your computer. It will scan automatically.", 15, PresenceUi.muted)
    content.addView(hint)
    preview = PreviewView(this).apply {
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
      scaleType = PreviewView.ScaleType.FIT_CENTER
      background = ui.shape(PresenceUi.ink)
      clipToOutline = true
    }
    // The preview also takes weight 1, so it gets whatever height the labels and buttons leave.
    content.addView(preview, LinearLayout.LayoutParams(-1, 0, 1f).apply {
      topMargin = ui.dp(16); bottomMargin = ui.dp(8)
    })
    switchButton = ui.button("Switch camera", false) {
      front = !front
      bindCamera()
    }
    content.addView(switchButton)
    content.addView(ui.button("Camera settings", false) {
      startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    })
    content.addView(ui.button("Back", false) { finish() })
    // When permission is already granted nothing starts here; onResume, which follows onCreate,
    // starts the camera.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      permission.launch(Manifest.permission.CAMERA)
    }
  }

  override fun onResume() {
    super.onResume()
    if (!::preview.isInitialized) return
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      // The first resume with permission creates the provider; later resumes, such as returning
      // from Camera settings, only rebind it.
      if (provider == null) startCamera() else bindCamera()
    }
  }

  private fun startCamera() {
    val future = ProcessCameraProvider.getInstance(this)
    future.addListener({
      // The provider future can complete after the activity began closing, so nothing is bound
      // then.
      if (isFinishing || isDestroyed) return@addListener
      try {
        val cameraProvider = future.get()
        provider = cameraProvider
        // Uses the back camera when one exists and falls back to the front camera only when it
        // does not.
        front = !cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
        bindCamera()
      } catch (_: Exception) {
        hint.text = "Camera unavailable. Check camera permission or try another tablet."
      }
    }, ContextCompat.getMainExecutor(this))
  }

  private fun bindCamera() {
    val camera = provider ?: return
    if (finished.get() || isFinishing || isDestroyed) return
    try {
      // Clears the previous preview and analyzer so switching cameras or resuming never binds the
      // use cases twice.
      camera.unbindAll()
      // The switch button appears only when both a front and a back camera exist.
      switchButton.visibility =
        if (camera.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) &&
          camera.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
        ) View.VISIBLE else View.GONE
      val surface = Preview.Builder().build().apply { setSurfaceProvider(preview.surfaceProvider) }
      // KEEP_ONLY_LATEST drops frames that arrive while one is being decoded, so the analyzer
      // never works through a queue of stale images.
      val analyzer = ImageAnalysis.Builder()
        .setTargetResolution(Size(1280, 720))
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
      analyzer.setAnalyzer(executor) { image ->
        try {
          val now = SystemClock.elapsedRealtime()
          // Decode at most one frame every 200 ms
          if (!finished.get() && now - lastFrame >= 200L) {
            // Example: after a decode at 1000 ms, a frame at 1150 ms is skipped and one at 1200 ms
            // is decoded.
            lastFrame = now
            val bitmap = image.toBitmap()
            val text = try {
              // One int per pixel, so a 1280x720 frame needs 921600 ints; the bitmap is recycled
              // in finally even when decoding throws.
              val pixels = IntArray(bitmap.width * bitmap.height)
              bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
              QrDecoder.decode(bitmap.width, bitmap.height, pixels)
            } finally { bitmap.recycle() }
            if (text != null) {
              try {
                // An IllegalArgumentException from parsing or requireFor is shown as the hint and
                // scanning goes on with later frames.
                val code = SetupCode.parse(text)
                code.requireFor(
                  intent.getStringExtra("purpose") ?: "pairing",
                  intent.getStringExtra("url").orEmpty(),
                  intent.getStringExtra("pin").orEmpty(),
                  intent.getStringExtra("deviceId").orEmpty(),
                )
                if (finished.compareAndSet(false, true)) {
                  // setResult and finish run on the main thread because this callback runs on the
                  // executor.
                  runOnUiThread {
                    setResult(RESULT_OK, Intent().putExtra("", text))
                    finish()
                  }
                }
              } catch (error: IllegalArgumentException) {
                runOnUiThread { hint.text = error.message }
              }
            }
          }
        } catch (_: Exception) {
          // Any other failure shows a generic hint, and image.close in finally always releases the
          // frame so the analyzer can deliver the next one.
          runOnUiThread { hint.text = "Could not read the camera. Keep the QR fully in view and try again." }
        } finally { image.close() }
      }
      // Binding to this activity's lifecycle makes the camera stop and start with it.
      camera.bindToLifecycle(this, if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA, surface, analyzer)
    } catch (_: Exception) {
      hint.text = "Camera unavailable. Check camera permission and close other camera apps."
    }
  }

  override fun onDestroy() {
    // Unbinds the camera before shutting the executor down; shutdown lets a frame already being
    // analyzed finish.
    provider?.unbindAll()
    executor.shutdown()
    super.onDestroy()
  }
}
