/*
 * Builds the unrecognized-face message: a station sentence, where a null or blank name reads as
 * unavailable, followed by a reason chosen by whether profiles exist.
 */
package com.talretia.presencepilot

object AttendanceMessages {
  fun unrecognizedFace(stationName: String?, hasProfiles: Boolean): String {
    val station = stationName?.trim()?.takeIf { it.isNotEmpty() }
    val location =
        station?.let { "Station location: $it." } ?: "Station location unavailable."
    val reason =
        if (hasProfiles) "Face not recognized. Ask Admin for help."
        else "No staff profiles are synced. Ask Admin to enroll and sync staff."
    return "$location $reason"
  }
}
