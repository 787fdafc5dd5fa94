/*
 * Unit checks of policy objects with no Android runtime. They cover face matching, attendance
 * transitions, the geofence fit, the presentation gate, idle dimming, feedback order, duty zones
 * and departure deadlines, licence answers, and server migration. Each test feeds hand-built
 * vectors, millisecond times or JSON and compares exact results, so the numbers here fix the
 * thresholds and boundary cases.
 */
package com.talretia.presencepilot

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the kiosk rests on. */
class RulesTest {
    /**
     * Builds a 128-long vector from index and value pairs and normalizes it. For example, unit(0
     * to 1f, 1 to 0.5f) has cosine 1/sqrt(1.25), about 0.894, with unit(0 to 1f).
     */
    private fun unit(vararg at: Pair<Int, Float>) = Policy.normalize(FloatArray(128).also { v -> at.forEach { v[it.first] = it.second } })

    @Test fun identifyNeedsThresholdAndMargin() {
        val face = unit(0 to 1f)
        val lone = Policy.identify(face, listOf("a" to listOf(unit(0 to 1f, 1 to 0.5f))))!!
        assertEquals("a", lone.id)
        // With one candidate, the margin is the score plus 1, as if the runner-up scored -1.
        assertEquals(lone.score + 1.0, lone.margin, 1e-9)
        // Two close people leave too small a margin; a weak best score is no match either.
        assertNull(Policy.identify(face, listOf("a" to listOf(unit(0 to 1f)), "b" to listOf(unit(0 to 1f, 1 to 0.3f)))))
        // This lone template scores about 0.447.
        assertNull(Policy.identify(face, listOf("a" to listOf(unit(0 to 1f, 1 to 2f)))))
        // A person scores by the average of their two best templates.
        val best = Policy.identify(face, listOf("a" to listOf(unit(1 to 1f), unit(0 to 1f), unit(0 to 1f)), "b" to listOf(unit(0 to 1f, 1 to 1f))))!!
        assertEquals("a", best.id)
        // a's templates score 0, 1 and 1, so its two best average 1.0 and the orthogonal one is
        // ignored. b scores about 0.707.
        assertEquals(1.0, best.score, 1e-6)
    }

    @Test fun transitionsAreCheckedInOrderWithCooldownWording() {
        val now = 1_000_000L
        assertEquals("Attendance state is unknown. Sync this tablet.", Policy.transitionError("LOST", true, now, now))
        // A true second argument gives the review message before any cooldown is checked.
        assertEquals("Attendance needs an Admin review.", Policy.transitionError("IN", true, now, now))
        // The cooldown is 60 s and rounds up. With 1 ms left, the message says 1 second, and it
        // names the next action, checking out after IN.
        assertEquals("Please wait 1 second before checking out.", Policy.transitionError("IN", false, now - 59_999, now))
        assertEquals("Please wait 59 seconds before checking in.", Policy.transitionError("OUT", false, now - 1_000, now))
        // Exactly 60 000 ms since the last punch is enough, and a last time of 0 counts as no
        // earlier punch.
        assertNull(Policy.transitionError("OUT", false, now - 60_000, now))
        assertNull(Policy.transitionError("OUT", false, 0L, now))
        assertEquals("OUT", Policy.next("IN"))
    }

    @Test fun theWholeAccuracyCircleMustFitTheZone() {
        // 80 m east, expressed in degrees of longitude at latitude 51.5.
        val east80 = 80 / (111_320 * Math.cos(Math.toRadians(51.5)))
        // 80 m off-centre plus 15 m accuracy needs 95 m. A 96 m radius holds the whole circle and
        // 94 m does not.
        assertTrue(Policy.inZone(51.5, -0.12 + east80, 15.0, 1_000, false, 51.5, -0.12, 96.0))
        assertFalse(Policy.inZone(51.5, -0.12 + east80, 15.0, 1_000, false, 51.5, -0.12, 94.0))
        // It is refused when the fifth argument is true, when the fix is 30 001 ms old, or when
        // accuracy is 31 m, even at the centre.
        assertFalse(Policy.inZone(51.5, -0.12, 15.0, 1_000, true, 51.5, -0.12, 500.0))
        assertFalse(Policy.inZone(51.5, -0.12, 15.0, 30_001, false, 51.5, -0.12, 500.0))
        assertFalse(Policy.inZone(51.5, -0.12, 31.0, 1_000, false, 51.5, -0.12, 500.0))
        // Straddling the edge is neither inside nor clearly outside.
        assertFalse(Policy.clearlyOutsideZone(51.5, -0.12 + east80, 15.0, 1_000, false, 51.5, -0.12, 70.0))
        assertTrue(Policy.clearlyOutsideZone(51.5, -0.12 + east80, 15.0, 1_000, false, 51.5, -0.12, 60.0))
        assertTrue(Policy.stationPreparing(false, true, false))
        assertTrue(Policy.stationPreparing(true, false, true))
        assertFalse(Policy.stationPreparing(true, false, false))
        assertFalse(Policy.stationPreparing(true, true, true))
    }

    @Test fun presentationGateHoldsUntilTwoSecondsWithoutAFace() {
        val gate = PresentationGate()
        // The first face is allowed. Once saved("a") is called, further faces are held.
        assertTrue(gate.observe(true, 10_000))
        gate.saved("a")
        assertFalse(gate.observe(true, 10_100))
        // While held, only the saved id is refused.
        assertFalse(gate.allows("a"))
        assertTrue(gate.allows("b"))
        // 1999 ms without a face is not enough, and a face restarts the wait.
        gate.observe(false, 10_200)
        gate.observe(false, 12_199)
        assertFalse(gate.observe(true, 12_199))
        gate.observe(false, 13_000)
        gate.observe(false, 15_000)
        assertTrue(gate.observe(true, 15_100))
        // saved() with no id blocks b as well.
        gate.saved()
        assertFalse(gate.allows("b"))
    }

    @Test fun idlePolicySlowsAndDimsOnlyAfterUnbrokenEmptyTime() {
        val idle = IdleAttendancePolicy()
        // An empty observation every second from 0 to 30 s, with no gap longer than 3 s.
        for (t in 0L..30_000L step 1_000L) idle.observe(false, t)
        assertEquals(IdleAttendancePolicy.IDLE_INTERVAL_MS, idle.intervalMillis(30_000))
        assertTrue(idle.shouldDim(30_000))
        assertFalse(idle.shouldDim(30_000, enabled = false))
        // 3 001 ms after the last observation, dimming stops.
        assertFalse(idle.shouldDim(33_001))
        // A face switches back to the active interval at once.
        idle.observe(true, 31_000)
        assertEquals(IdleAttendancePolicy.ACTIVE_INTERVAL_MS, idle.intervalMillis(31_000))
        // A gap of more than 3 s restarts the empty period.
        idle.observe(false, 32_000)
        idle.observe(false, 40_000)
        assertEquals(IdleAttendancePolicy.ACTIVE_INTERVAL_MS, idle.intervalMillis(40_000))
    }

    @Test fun feedbackShowsReceiptsBeforeNoticesAndPrompts() {
        val feedback = AttendanceFeedback()
        feedback.notice("Not recognized", "first", 0, key = "k")
        // A notice with the same key replaces the shown one, while a different notice that arrives
        // now is dropped.
        feedback.notice("Not recognized", "again", 4_000, key = "k")
        feedback.notice("Other", "dropped", 4_000)
        assertEquals(AttendanceFeedback.Message("Not recognized", "again"), feedback.display(4_500).prompt)
        // The notice shown at 4 000 is due to change at 5 000.
        assertEquals(5_000L, feedback.display(4_500).nextUpdateAt)
        feedback.scanning(5_000)
        assertEquals("Hold still for a moment", feedback.display(5_500).prompt!!.title)
        feedback.confirmed("Ada Obi", "Checked in", 6_000)
        // While a receipt shows, new notices are dropped and no prompt is given.
        feedback.notice("Late notice", "dropped while a receipt shows", 6_500)
        val shown = feedback.display(6_500)
        assertEquals(listOf("Ada Obi"), shown.receipts.map { it.message.title })
        assertNull(shown.prompt)
        // By 11 000 the receipt has gone, and the idle prompt has no scheduled update.
        assertEquals("Look at the camera", feedback.display(11_000).prompt!!.title)
        assertNull(feedback.display(11_000).nextUpdateAt)
    }

    @Test fun dutyPolicyFindsTheZoneAndDepartureDeadline() {
        fun at(time: String) = java.time.Instant.parse(time).toEpochMilli()
        // A cancelled but reviewed assignment applies until its cancellation time.
        val assignment = JSONObject().put("status", "CANCELLED").put("reviewed_at", "2026-12-01T08:00:00Z")
            .put("starts_at", "2026-12-02T00:00:00Z").put("ends_at", "2026-12-10T00:00:00Z")
            .put("cancelled_at", "2026-12-05T00:00:00Z").put("zone_id", "temp")
        val person = JSONObject().put("zoneId", "base").put("temporaryAssignments", JSONArray().put(assignment))
            .put("shifts", JSONArray()
                .put(JSONObject().put("starts_at", "2026-12-17T09:00:00Z").put("ends_at", "2026-12-17T17:00:00Z").put("grace_minutes", 15))
                .put(JSONObject().put("starts_at", "2026-12-17T08:00:00Z").put("ends_at", "2026-12-17T20:00:00Z").put("grace_minutes", 0)))
        assertEquals("temp", DutyPolicy.effectiveZone(person, at("2026-12-04T00:00:00Z")))
        assertEquals("base", DutyPolicy.effectiveZone(person, at("2026-12-06T00:00:00Z")))
        // With reviewed_at null, the same assignment is ignored and the base zone applies.
        assertEquals("base", DutyPolicy.effectiveZone(JSONObject(person.toString()).also {
            it.getJSONArray("temporaryAssignments").getJSONObject(0).put("reviewed_at", JSONObject.NULL)
        }, at("2026-12-04T00:00:00Z")))
        // At 07:30 the deadline is the 09:00 shift's end plus 15 minutes of grace.
        assertEquals(at("2026-12-17T17:15:00Z"), DutyPolicy.departureDeadline(person, at("2026-12-17T07:30:00Z")))
        // At 06:30 the deadline is the 08:00 shift's end with no grace.
        assertEquals(at("2026-12-17T20:00:00Z"), DutyPolicy.departureDeadline(person, at("2026-12-17T06:30:00Z")))
        // At 2 h 1 min before the earliest start, no shift applies.
        assertEquals(Long.MAX_VALUE, DutyPolicy.departureDeadline(person, at("2026-12-17T05:59:00Z")))
    }

    /**
     * A well-formed refusal. The licence test breaks one field of it at a time.
     */
    private fun refused(reason: String = "LICENSE_SUSPENDED") = JSONObject().put("platform", LicensePolicy.PLATFORM)
        .put("installationId", "6f1d8a2e-3c4b-4d5e-8f90-a1b2c3d4e5f6").put("valid", false).put("reason", reason)
        .put("serverTime", "2026-12-17T08:00:00Z").put("expiresAt", JSONObject.NULL).put("entitlements", JSONArray().put("inventory"))

    @Test fun licenceAnswersAreCheckedAndRefusalsBlock() {
        LicensePolicy.validate(refused())
        // Each must fail: a wrong platform, reason VALID on an invalid answer, a missing expiresAt
        // even though null is accepted, an unparseable serverTime, and a non-string entitlement.
        for (broken in listOf(refused().put("platform", "other"), refused("VALID"), refused().apply { remove("expiresAt") },
                refused().put("serverTime", "yesterday"), refused().put("entitlements", JSONArray().put(1)))) {
            assertThrows(Exception::class.java) { LicensePolicy.validate(broken) }
        }
        // With no answer the reason is UNLICENSED. Otherwise it is the answer's own reason.
        assertEquals("UNLICENSED", LicensePolicy.blockReason(null, 0))
        assertEquals("LICENSE_SUSPENDED", LicensePolicy.blockReason(refused(), 0))
        // Entitlements are read even from a refused answer.
        assertTrue(LicensePolicy.hasFeature(refused(), "inventory"))
        assertFalse(LicensePolicy.hasFeature(null, "inventory"))
        assertEquals("Your license is inactive. Contact your administrator.", LicenseBlockedException("PLATFORM_PAUSED").message)
    }

    @Test fun migrationNeedsTheReleasePinAndTheSameInstallation() {
        val pin = BuildConfig.MIGRATION_CERT_PIN
        val device = "0b5c1f9e-7a43-4d2b-9c6e-2f8a1d3e4b5c"
        // The pin matches regardless of case. The public URL with a trailing slash and a different
        // pin are both refused.
        assertTrue(ServerConnection.canMigrate("https://tablets.example.org", pin.uppercase(), pin))
        assertFalse(ServerConnection.canMigrate(ServerConnection.PUBLIC_URL + "/", pin, pin))
        assertFalse(ServerConnection.canMigrate("https://tablets.example.org", "ab".repeat(32), pin))
        assertFalse(ServerConnection.isPublic("https://presence.example:8443"))
        val answer = JSONObject().put("deviceId", device).put("pin", pin.uppercase()).put("url", ServerConnection.PUBLIC_URL).put("license", refused())
        // The answer must match the device id, the URL and the pin, and it must carry a valid
        // licence refusal.
        ServerConnection.verify(answer, ServerConnection.PUBLIC_URL, pin, device)
        assertThrows(IllegalArgumentException::class.java) { ServerConnection.verify(answer, ServerConnection.PUBLIC_URL, pin, "other") }
        assertThrows(IllegalArgumentException::class.java) { ServerConnection.verify(JSONObject(answer.toString()).put("url", "https://tablets.example.org"), ServerConnection.PUBLIC_URL, pin, device) }
        // This put changes answer itself, which is harmless because it is the last use.
        assertThrows(IllegalArgumentException::class.java) { ServerConnection.verify(answer.put("license", refused("VALID")), ServerConnection.PUBLIC_URL, pin, device) }
    }
}
