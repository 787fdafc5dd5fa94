/*
 * Gathers three face embeddings for one enrollment and builds the save payload. The state methods
 * are synchronized, so capture and saving may run on different threads. requestId stays fixed for
 * the draft's lifetime, so a retried save sends the same id.
 */
package com.talretia.presencepilot

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class EnrollmentDraft(
  val name: String,
  val zoneId: String,
  val zoneName: String,
  val role: String = "MONTHLY_WORKER",
  val payBasis: String = if (role == "DAILY_WORKER") "DAILY" else "MONTHLY",
) {
  val requestId: String = UUID.randomUUID().toString()
  private val samples = mutableListOf<FloatArray>()
  /**
   * Holds the lowest score passed to sample since the last reset, starting at 1.0.
   */
  private var pad = 1.0
  private var last = 0L

  @Synchronized fun reset() {
    samples.clear()
    pad = 1.0
    last = 0L
  }

  @Synchronized fun sample(embedding: FloatArray, score: Double, now: Long): Int {
    // Once three samples are held, all further samples are ignored until reset, even dissimilar
    // ones.
    if (samples.size == 3) return 3
    // A sample too unlike the first one restarts the capture.
    if (samples.isNotEmpty() && Policy.cosine(samples.first(), embedding) < 0.60) reset()
    // Samples less than 850 ms apart are skipped: after one at 1_000, a sample at 1_500 is skipped
    // and one at 1_900 is kept.
    if (last != 0L && now - last < 850) return samples.size
    // The array is copied, so later changes by the caller cannot alter a stored sample.
    samples += embedding.copyOf()
    pad = minOf(pad, score)
    last = now
    return samples.size
  }

  @Synchronized fun payload(deviceId: String): JSONObject {
    check(samples.size == 3) { "Capture three live face samples before saving" }
    return JSONObject()
        .put("requestId", requestId)
        .put("name", name)
        .put("deviceId", deviceId)
        .put("zoneId", zoneId)
        .put("role", role)
        .put("payBasis", payBasis)
        .put("pipeline", Policy.PIPELINE)
        .put("padScore", pad)
        .put("templates", JSONArray(samples.map { JSONArray(it.map(Float::toDouble)) }))
  }
}
