/*
 * Chooses the monitoring frame interval and decides when to dim, based on a stream of face-present
 * observations. observe records when the current run of empty frames began and the time of the
 * latest frame. A gap over STALE_AFTER_MS, or a clock that moves backwards, restarts the run.
 * Queries report idle only while the last observation is still fresh, so a stalled camera falls
 * back to ACTIVE_INTERVAL_MS. Every read and write of the two timestamps is synchronized on the
 * instance.
 */
package com.talretia.presencepilot

/** Tracks camera inactivity and decides when monitoring may use reduced-duty cycling. */
class IdleAttendancePolicy {
    private var emptySince: Long? = null
    private var lastObservation: Long? = null

    fun observe(facePresent: Boolean, now: Long) {
        synchronized(this) {
            if (lastObservation?.let { now - it !in 0..STALE_AFTER_MS } != false) {
                // A missing or stale previous observation restarts the empty period.
                emptySince = null
            }
            lastObservation = now
            if (facePresent) {
                emptySince = null
            } else if (emptySince == null) {
                emptySince = now
            }
        }
    }

    fun reset() {
        synchronized(this) {
            emptySince = null
            lastObservation = null
        }
    }

    fun intervalMillis(now: Long, enabled: Boolean = true): Long =
        if (enabled && emptyFor(now, SLOW_AFTER_MS)) IDLE_INTERVAL_MS else ACTIVE_INTERVAL_MS

    /** Dims the already-visible monitoring screen after 30 s with no face. */
    fun shouldDim(now: Long, enabled: Boolean = true): Boolean =
        enabled && emptyFor(now, DIM_AFTER_MS)

    private fun emptyFor(now: Long, duration: Long): Boolean {
        synchronized(this) {
            val started = emptySince ?: return false
            // For example, with empty frames since 10 000 and the last frame at 15 500, a call at
            // 16 000 is fresh and 6 000 ms empty, so the interval slows. A call at 19 000 is
            // stale, so it does not.
            return lastObservation?.let { now - it in 0..STALE_AFTER_MS } == true &&
                now - started >= duration
        }
    }

    companion object {
        const val ACTIVE_INTERVAL_MS = 350L
        const val IDLE_INTERVAL_MS = 1_000L
        const val SLOW_AFTER_MS = 5_000L
        const val DIM_AFTER_MS = 30_000L
        const val STALE_AFTER_MS = 3_000L
    }
}
