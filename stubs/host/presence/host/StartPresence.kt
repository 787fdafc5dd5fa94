/*
 * The host for a local start: Robolectric stands in for the Android device and runs the app's
 * MainActivity against the in-process stand-in Presence server. It prints each screen's texts and
 * saves screenshots under target/. Not a test: the normal test run leaves it out (README: Start).
 */
package presence.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.talretia.presencepilot.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import presence.standin.PresenceServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h900dp-mdpi")
class StartPresence {
    @Test fun start() = PresenceServer(0).use { server ->
        server.start()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talretia.presencepilot.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity, "pairing")
        views(activity.window.decorView).filterIsInstance<EditText>().first().setText("Front desk")
        views(activity.window.decorView).first { it is TextView && it.text == "Scan setup QR" }.performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        val setup = server.pairingCode()
        println("Scanner opened (${scan.intent.getStringExtra("purpose")}); the portal's setup QR reads: $setup")
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("", setup))
        settle(activity) { "Sync now" in texts(it) }
        show(activity, "kiosk")
    }

    private fun settle(activity: Activity, done: (View) -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(activity.window.decorView)) return
            Thread.sleep(50)
        }
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== $name screen\n" + texts(root).filter { it.isNotBlank() }.joinToString("\n"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }
}
