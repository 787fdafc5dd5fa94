/*
 * The host for a local start: Robolectric stands in for the Android device and runs the app's
 * MainActivity against the in-process stand-in Presence server. It prints each screen's texts and
 * saves screenshots under target/, using the tests' view helpers (src/test). Not a test: the
 * normal test run leaves it out (README: Start).
 */
package presence.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import com.talretia.presencepilot.MainActivity
import com.talretia.presencepilot.click
import com.talretia.presencepilot.field
import com.talretia.presencepilot.texts
import com.talretia.presencepilot.waitFor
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
        field(activity.window.decorView, "Tablet name").setText("Front desk")
        click(activity.window.decorView, "Scan setup QR")
        val scan = shadowOf(activity).nextStartedActivityForResult
        val setup = server.pairingCode()
        println("Scanner opened (${scan.intent.getStringExtra("purpose")}); the portal's setup QR reads: $setup")
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("", setup))
        waitFor { "Sync now" in texts(activity.window.decorView) }
        show(activity, "kiosk")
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
}
