package com.talretia.presencepilot

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Before fun reset() { freshStore() }

    @Test fun scannerOpensAskingForTheSetupQr() {
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        assertTrue(texts(activity.window.decorView).contains("Scan setup QR"))
    }

    @Test fun inventoryClosesAtTheLicenceWall() {
        val intent = Intent(RuntimeEnvironment.getApplication(), InventoryActivity::class.java)
            .putExtra("operator", "{}")
        val activity = Robolectric.buildActivity(InventoryActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(LicensePolicy.message("UNLICENSED"), ShadowToast.getTextOfLatestToast())
    }
}
