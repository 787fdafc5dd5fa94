/*
 * Derives one readiness value from the device's pinning-related state and starts pinning only when
 * that value is READY.
 */
package com.talretia.presencepilot

// Decides whether screen pinning can be requested from the current device state.
object ScreenPinningPolicy {
  enum class Mode { OFF, PINNED, MANAGED, UNKNOWN }

  enum class Readiness {
    READY, PINNED, MANAGED, UNAVAILABLE,
    NEED_SCREEN_LOCK, NEED_PINNING, NEED_CREDENTIAL_EXIT,
  }

  data class State(
    val mode: Mode,
    val deviceSecure: Boolean,
    val pinningEnabled: Boolean?,
    val credentialExit: Boolean?,
    val managedAllowed: Boolean?,
  ) {
    /**
     * Order matters: MANAGED wins even when mode is UNKNOWN, and a null managedAllowed gives
     * UNAVAILABLE. Example: mode OFF, secure device, pinningEnabled null gives NEED_PINNING.
     */
    val readiness: Readiness get() = when {
      mode == Mode.MANAGED || managedAllowed == true -> Readiness.MANAGED
      mode == Mode.UNKNOWN || managedAllowed == null -> Readiness.UNAVAILABLE
      mode == Mode.PINNED -> Readiness.PINNED
      !deviceSecure -> Readiness.NEED_SCREEN_LOCK
      pinningEnabled != true -> Readiness.NEED_PINNING
      credentialExit != true -> Readiness.NEED_CREDENTIAL_EXIT
      else -> Readiness.READY
    }
  }

  /**
   * Returns whether start was invoked; every readiness except READY returns false without calling
   * it.
   */
  fun request(state: State, start: () -> Unit): Boolean {
    if (state.readiness != Readiness.READY) return false
    start()
    return true
  }
}
