package com.talretia.presencepilot

/**
 * Prevents the processing loop from writing a continuous string of local events while
 * the same person remains in front of the camera. No face may be seen for two full
 * seconds before another event can be recorded for that person.
 */
internal class PresentationGate {
    private var latched = false
    private var absentSince = 0L
    private var recordedPerson: String? = null

    @Synchronized
    fun saved(personId:String? = null){latched=true;absentSince=0L;recordedPerson=personId}

    /**
     * After a save without a person id, everyone is blocked until the latch clears.
     */
    fun allows(personId:String) = synchronized(this){!latched || (recordedPerson!=null && recordedPerson!=personId)}

    /**
     * Returns true only for a face while unlatched; every faceless frame returns false.
     */
    fun observe(hasFace: Boolean, now: Long): Boolean = synchronized(this) {
        if (hasFace) {
            absentSince = 0L
            return !latched
        }
        if (absentSince == 0L) absentSince = now
        // If absence starts at 10_000, the latch clears at the first faceless frame at or after
        // 12_000.
        if (now - absentSince >= 2_000L) latched = false
        false
    }
}
