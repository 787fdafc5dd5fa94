/*
 * Checks that the QR scanner, opened on a fresh store, shows the "Scan setup QR" prompt.
 */
package com.talretia.presencepilot

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test fun scannerOpensAskingForTheSetupQr() {
        freshStore()
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        assertTrue(texts(activity.window.decorView).contains("Scan setup QR"))
    }
}
