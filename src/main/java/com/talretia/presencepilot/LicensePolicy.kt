/*
 * Checks the shape of a license response JSON and derives from it whether use is blocked, which
 * features it grants and what to tell the user. validate throws IllegalArgumentException, a
 * JSONException or a DateTimeParseException on the first malformed field. blockReason reads fields
 * with throwing getters, so it relies on an object that passed validate, or on null.
 */
package com.talretia.presencepilot

import java.time.Instant
import org.json.JSONObject

object LicensePolicy {
    const val PLATFORM = "time-and-attendance-platform"
    private val denied = setOf(
        "UNLICENSED",
        "INVALID_LICENSE",
        "NOT_ACTIVATED",
        "LICENSE_EXPIRED",
        "LICENSE_SUSPENDED",
        "LICENSE_REVOKED",
        "PLATFORM_PAUSED",
        "INSTALLATION_LIMIT",
        "LICENSE_INACTIVE",
        "LICENSE_STATE_INVALID"
    )

    fun validate(value: JSONObject) {
        require(value.optString("platform") == PLATFORM) { "License response belongs to another platform" }
        require(value.optString("installationId").matches(Regex("[a-fA-F0-9-]{36}"))) { "Invalid license installation" }
        // The key must be present and hold a real boolean; a string "true" fails here.
        val valid = value.get("valid") is Boolean
        require(valid) { "Incomplete license response" }
        // Both timestamps are parsed only to reject unparseable values; the results are discarded.
        Instant.parse(value.getString("serverTime"))
        require(value.has("expiresAt")) { "Missing license expiration" }
        if (!value.isNull("expiresAt")) Instant.parse(value.getString("expiresAt"))
        // A valid response must carry reason VALID, and an invalid one must carry a code from
        // denied, so any unknown reason is rejected.
        val known = if (value.getBoolean("valid"))
            value.getString("reason") == "VALID"
        else value.getString("reason") in denied
        require(known) { "Unknown license status" }
        if (value.getBoolean("valid")) {
            // Only a valid license needs a fingerprint of exactly 64 lowercase hex characters.
            require(value.optString("fingerprint").matches(Regex("[a-f0-9]{64}"))) { "Missing license identity" }
        }
        val entitlements = value.getJSONArray("entitlements")
        for (i in 0 until entitlements.length()) {
            require(entitlements.get(i) is String) { "Invalid license features" }
        }
    }

    /**
     * Returns null when not blocked. A missing response means UNLICENSED, an invalid one returns
     * its own reason, and a null expiresAt never expires. The check is inclusive: expiresAt at
     * epoch 1000 ms with now 1000 already gives LICENSE_EXPIRED.
     */
    fun blockReason(value: JSONObject?, now: Long): String? {
        if (value == null) return "UNLICENSED"
        if (!value.getBoolean("valid")) return value.getString("reason")
        if (!value.isNull("expiresAt") && now >= Instant.parse(value.getString("expiresAt")).toEpochMilli()) {
            return "LICENSE_EXPIRED"
        }
        return null
    }

    fun hasFeature(value: JSONObject?, feature: String): Boolean {
        // A null response or absent array grants nothing; non-string entries never match.
        val entitlements = value?.optJSONArray("entitlements") ?: return false
        for (i in 0 until entitlements.length()) {
            if (entitlements.optString(i) == feature) return true
        }
        return false
    }

    /**
     * Every code without its own branch, such as LICENSE_REVOKED, gets the generic inactive
     * message.
     */
    fun message(reason: String): String = when (reason) {
        "LICENSE_EXPIRED" -> "Your license has expired. Contact your administrator to renew it."
        "LICENSE_STATE_INVALID" -> "License approval could not be verified. Contact your administrator."
        "UNLICENSED", "NOT_ACTIVATED" -> "Connect to your platform to verify its license. Your administrator may need to activate it."
        else -> "Your license is inactive. Contact your administrator."
    }
}
