/*
 * Answers two duty questions from a profile JSON: which zone applies at a given moment, and by
 * when the duty covering a visit ends, grace included. Missing fields or malformed timestamps
 * throw rather than being skipped.
 */
package com.talretia.presencepilot

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

object DutyPolicy {
  fun effectiveZone(p: JSONObject, now: Long): String {
    val assignments = p.optJSONArray("temporaryAssignments") ?: JSONArray()
    for (index in 0 until assignments.length()) {
      val item = assignments.getJSONObject(index)
      // Only reviewed APPROVED or CANCELLED assignments count. A CANCELLED one still applies until
      // its cancelled_at time.
      if (item.optString("status") !in listOf("APPROVED", "CANCELLED") ||
          item.isNull("reviewed_at")) continue
      val approvedAt = Instant.parse(item.getString("reviewed_at")).toEpochMilli()
      if (approvedAt > now) continue
      val starts = Instant.parse(item.getString("starts_at")).toEpochMilli()
      if (starts > now) continue
      val ends = Instant.parse(item.getString("ends_at")).toEpochMilli()
      if (now >= ends) continue
      // The first qualifying assignment in array order wins. If none qualifies, the profile's own
      // zoneId applies.
      if (item.isNull("cancelled_at") ||
          now < Instant.parse(item.getString("cancelled_at")).toEpochMilli()) return item.getString("zone_id")
    }
    return p.getString("zoneId")
  }

  fun departureDeadline(p: JSONObject, last: Long): Long {
    val shifts = p.optJSONArray("shifts") ?: JSONArray()
    var deadline = Long.MAX_VALUE
    for (index in 0 until shifts.length()) {
      val item = shifts.getJSONObject(index)
      val starts = Instant.parse(item.getString("starts_at")).toEpochMilli()
      val ends = Instant.parse(item.getString("ends_at")).toEpochMilli()
      // A shift matches when the last visit falls between 120 minutes before its start and its
      // end. For a 09:00–17:00 shift with 15 grace minutes, a visit at 07:30 gives a deadline of
      // 17:15.
      if (last >= starts - 120 * 60_000L && last < ends) {
        deadline = minOf(deadline, ends + item.getInt("grace_minutes") * 60_000L)
      }
    }
    // Long.MAX_VALUE means no shift matched, so there is no deadline.
    return deadline
  }
}
