package com.talretia.presencepilot

/** Serializes pairing so a slow request cannot be submitted twice. */
class DeviceRegistration {
  var inProgress = false
    private set

  /** Returns false without replacing anything when pairing is already busy. */
  fun start(
    name: String,
    raw: String,
    alreadyRegistered: Boolean,
    connect: (String, String) -> Unit,
  ): Boolean {
    // The busy check comes before validation, so a repeat tap returns false instead of throwing.
    if (inProgress) return false
    require(!alreadyRegistered) { "This tablet is already connected" }
    val cleanName = name.trim()
    require(cleanName.length in 2..100) { "Enter a tablet name before scanning" }
    SetupCode.parse(raw).requireFor("pairing")
    // This stays true until finished() is called, unless connect throws first.
    inProgress = true
    try {
      connect(cleanName, raw)
    } catch (error: Exception) {
      inProgress = false
      throw error
    }
    return true
  }

  fun finished() {
    inProgress = false
  }
}
