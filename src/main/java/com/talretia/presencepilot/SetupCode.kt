/*
 * Decodes and checks the setup QR payload that a tablet scans. parse turns Base64 JSON into a
 * SetupCode, validating every field and lowercasing the pin. requireFor is then called on the
 * result to confirm the code fits the expected purpose and, for admin and reconnect codes, matches
 * the installed pin and device id.
 */
package com.talretia.presencepilot

import java.net.URI
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

data class SetupCode(
    val purpose: String,
    val url: String,
    val pin: String,
    val code: String,
    val deviceId: String?,
) {
    /**
     * Returns normally when the code fits and otherwise throws IllegalArgumentException with a
     * message meant for the user.
     */
    fun requireFor(
        expectedPurpose: String,
        installedUrl: String = "",
        installedPin: String = "",
        installedDeviceId: String = "",
    ) {
        if (purpose != expectedPurpose) {
            throw IllegalArgumentException(
                when (expectedPurpose) {
                    "pairing" -> "Use Connect a tablet in the PC portal to generate the setup QR."
                    "reconnect" -> "Use Connection QR beside this tablet in the PC portal."
                    else -> "Use Admin sign-in QR beside this tablet in the PC portal."
                },
            )
        }

        if (purpose == "admin" &&
            (url != installedUrl || !pin.equals(installedPin, ignoreCase = true) || deviceId != installedDeviceId)
        ) {
            throw IllegalArgumentException(
                "This Admin sign-in QR belongs to a different server or tablet. Select this tablet in the PC portal.",
            )
        }

        // Reconnect codes compare the pin and device id but not the URL, unlike admin codes.
        if (purpose == "reconnect" &&
            (!pin.equals(installedPin, ignoreCase = true) || deviceId != installedDeviceId)
        ) {
            throw IllegalArgumentException(
                "This connection QR belongs to a different installation or tablet. Ask Admin for this tablet's Connection QR.",
            )
        }
    }

    companion object {
        /** Parses a Base64-encoded JSON setup code; any invalid field is reported as a single generic error. */
        fun parse(raw: String): SetupCode {
            return try {
                // The length bound is checked before decoding, so oversized input is rejected
                // cheaply.
                require(raw.length in 1..4096)
                val json = JSONObject(String(Base64.getDecoder().decode(raw.trim()), Charsets.UTF_8))
                val purpose = json.getString("purpose")
                require(purpose in setOf("pairing", "admin", "reconnect"))
                val urlText = json.getString("url")
                val url = URI(urlText)
                require(url.scheme == "https" && !url.host.isNullOrBlank() && url.userInfo == null &&
                    url.rawQuery == null && url.rawFragment == null &&
                    (url.path.isNullOrEmpty() || url.path == "/") &&
                    (url.port == -1 || url.port in 1..65535))
                val pin = json.getString("pin")
                // Accepts 64 hex digits in any case, and the stored pin is lowercased below.
                require(pin.lowercase().matches(Regex("[a-f0-9]{64}")))
                val code = json.getString("code")
                require(code.matches(Regex("[A-Za-z0-9_-]{32}")))
                // Every purpose other than the initial pairing is bound to an existing tablet.
                val deviceId = if (purpose != "pairing") {
                    // The round trip through UUID rejects uppercase or non-canonical ids, because
                    // toString gives the lowercase hyphenated form.
                    json.getString("deviceId").also { require(UUID.fromString(it).toString() == it) }
                } else null
                SetupCode(purpose, url.toString(), pin.lowercase(), code, deviceId)
            } catch (e: Exception) {
                throw IllegalArgumentException("This is not a Presence setup or Admin sign-in QR. Generate one in the PC portal.")
            }
        }
    }
}
