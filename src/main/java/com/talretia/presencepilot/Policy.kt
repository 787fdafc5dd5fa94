/*
 * Holds the attendance rules: IN/OUT toggling with a cooldown between punches, face matching of
 * 128-value embeddings against enrolled people, and geofence checks from a location fix.
 * Embeddings should pass through normalize before cosine and identify, because cosine is a plain
 * dot product. Zone checks treat fix accuracy as an error radius and refuse mocked, stale or
 * imprecise fixes.
 */
package com.talretia.presencepilot

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Policy {
    const val PIPELINE = "sface-2021dec-mlkit5-v1"
    const val MATCH_THRESHOLD = 0.50
    const val MATCH_MARGIN = 0.08
    const val PAD_THRESHOLD = 0.80
    const val COOLDOWN_MS = 60_000L
    data class Candidate(val id: String, val score: Double, val margin: Double)

    fun next(state: String): String = when (state) {
        "OUT" -> "IN"; "IN" -> "OUT"; else -> error("Attendance state is unknown")
    }

    fun cooldownSeconds(lastAt: Long, now: Long): Long {
        if (lastAt <= 0L) return 0L
        // Rounds the remaining time up, so a wait never shows as 0 seconds. Example: lastAt 1000,
        // now 1500 leaves 59500 ms, and (59500 + 999) / 1000 gives 60.
        return ((COOLDOWN_MS - (now - lastAt)).coerceAtLeast(0L) + 999L) / 1000L
    }

    /**
     * Returns null when a punch is allowed; otherwise the message names the direction that follows
     * the current state.
     */
    fun transitionError(state: String, needsReview: Boolean, lastAt: Long, now: Long): String? {
        if (state !in setOf("IN", "OUT")) return "Attendance state is unknown. Sync this tablet."
        if (needsReview) return "Attendance needs an Admin review."
        val cooldown = cooldownSeconds(lastAt, now)
        if (cooldown <= 0L) return null
        val action = if (state == "IN") "out" else "in"
        return "Please wait $cooldown ${if (cooldown == 1L) "second" else "seconds"} before checking $action."
    }

    fun normalize(a: FloatArray): FloatArray {
        require(a.size == 128 && a.all(Float::isFinite))
        val length = sqrt(a.sumOf { it.toDouble() * it })
        require(length > 0.001)
        return FloatArray(a.size) { (a[it] / length).toFloat() }
    }

    fun cosine(a: FloatArray, b: FloatArray): Double {
        require(a.size == b.size); var dot = 0.0
        for (i in a.indices) dot += a[i].toDouble() * b[i]
        return dot
    }

    // Scores each person by the average of their two best matching embeddings.
    fun identify(
        face: FloatArray,
        people: List<Pair<String, List<FloatArray>>>
    ): Candidate? {
        val ranked = people.map { (id, embeddings) ->
            val scores = embeddings.map { cosine(face, it) }.sortedDescending()
            // Averages the top two scores, one embedding counts alone, and a person with none
            // scores -1.0 instead of NaN.
            id to scores.take(2).average().takeIf { scores.isNotEmpty() }.let { it ?: -1.0 }
        }.sortedByDescending { it.second }
        val best = ranked.firstOrNull() ?: return null
        // A lone person is compared with -1.0, so any score of at least 0.50 passes the margin.
        // Example: best 0.62 and second 0.57 give margin 0.05, below 0.08, so there is no match.
        val margin = best.second - (ranked.getOrNull(1)?.second ?: -1.0)
        return if (best.second >= MATCH_THRESHOLD && margin >= MATCH_MARGIN)
            Candidate(best.first, best.second, margin) else null
    }

    // Haversine distance in meters.
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val rad = Math.PI / 180
        val a = sin((lat2 - lat1) * rad / 2).pow(2) +
            cos(lat1 * rad) * cos(lat2 * rad) *
            sin((lon2 - lon1) * rad / 2).pow(2)
        // The clamp keeps rounding from passing a slightly negative value to sqrt.
        return r * 2 * atan2(sqrt(a), sqrt((1 - a).coerceAtLeast(0.0)))
    }

    /**
     * Requires the whole accuracy circle inside the radius. Example: 40 m away with 10 m accuracy
     * fits a 50 m radius.
     */
    fun inZone(lat: Double, lon: Double, acc: Double, age: Long, mock: Boolean, centerLat: Double, centerLon: Double, radius: Double) =
        usableFix(lat, lon, acc, age, mock) && radius.isFinite() &&
            distance(lat, lon, centerLat, centerLon) + acc <= radius

    /**
     * Fixes whose circle straddles the edge satisfy neither this check nor inZone.
     */
    fun clearlyOutsideZone(lat: Double, lon: Double, acc: Double, age: Long, mock: Boolean, centerLat: Double, centerLon: Double, radius: Double) =
        usableFix(lat, lon, acc, age, mock) && radius.isFinite() &&
            distance(lat, lon, centerLat, centerLon) - acc > radius

    /**
     * Usable means accuracy from 0 to 30 m, age from 0 to 30 s, valid coordinates and no mock
     * provider.
     */
    private fun usableFix(lat: Double, lon: Double, acc: Double, age: Long, mock: Boolean) =
        lat in -90.0..90.0 && lon in -180.0..180.0 && acc in 0.0..30.0 && age in 0L..30_000L && !mock

    /**
     * Without access the station is always preparing. With access, it stays preparing until
     * location is confirmed, but once it has left that state, losing confirmation does not bring
     * it back.
     */
    fun stationPreparing(hasAccess: Boolean, locationConfirmed: Boolean, wasPreparing: Boolean) =
        !hasAccess || (wasPreparing && !locationConfirmed)
}
