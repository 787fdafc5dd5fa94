/*
 * Classifies server addresses as the public server or not, and checks a server's JSON reply
 * against the address, pin and device id this tablet expects before its license is validated.
 */
package com.talretia.presencepilot

import java.net.URI
import org.json.JSONException
import org.json.JSONObject

object ServerConnection {
  const val PUBLIC_URL = "https://presence.example"

  /**
   * Only https to the public host on the default port, with no user info, query or fragment and an
   * empty or root path, counts; unparsable input gives false. Example: ":443/" passes, "/x" fails.
   */
  fun isPublic(url: String): Boolean = try {
    val uri = URI(url)
    uri.scheme == "https" && uri.host == "presence.example" &&
      uri.port in setOf(-1, 443) && uri.userInfo == null && uri.rawQuery == null &&
      uri.rawFragment == null && (uri.path.isNullOrEmpty() || uri.path == "/")
  } catch (_: Exception) {
    false
  }

  /**
   * Needs a non-public address and a release pin of exactly 64 hex characters that equals pin
   * ignoring case.
   */
  fun canMigrate(url: String, pin: String, releasePin: String): Boolean =
    !isPublic(url) && releasePin.matches(Regex("[a-fA-F0-9]{64}")) && pin.equals(releasePin, true)

  @Throws(JSONException::class)
  fun verify(result: JSONObject, url: String, pin: String, deviceId: String) {
    require(result.getString("deviceId") == deviceId &&
      result.getString("pin").equals(pin, true)) { "This address belongs to a different installation or tablet" }
    require(result.getString("url") == url) {
      "The server has not enabled this address yet"
    }
    LicensePolicy.validate(result.getJSONObject("license"))
  }
}
