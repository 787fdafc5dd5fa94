/*
 * Decides what the attendance screen shows at a given moment. Callers record events through
 * prompt, scanning, notice and confirmed, then poll display(now). display picks one layer in
 * priority order and returns nextUpdateAt, so the caller knows when to poll again. Receipts stack
 * and each expires on its own, while a notice or the scanning hint hides the plain prompt only
 * until its deadline. All times come from the caller, so every call must use the same clock.
 */
package com.talretia.presencepilot

/** Receipts take precedence over notices, the scanning hint and the current prompt. */
class AttendanceFeedback {
  data class Message(val title: String, val detail: String)
  data class Receipt(val id: Long, val message: Message, val expiresAt: Long)
  data class Display(val receipts: List<Receipt>, val prompt: Message?, val nextUpdateAt: Long?)

  private data class Notice(val key: String, val message: Message, val expiresAt: Long)

  private val receipts = mutableListOf<Receipt>()
  /**
   * This fallback prompt is shown when nothing else is active. Each confirmation resets it to the
   * ready message.
   */
  private var latest = ready()
  private var notice: Notice? = null
  private var scanningUntil = 0L
  private var sequence = 0L

  fun prompt(title: String, detail: String) {
    latest = Message(title, detail)
  }

  fun scanning(now: Long) {
    // Each call restarts a one-second hint window, so scanning(10_000) shows the hint until
    // 11_000.
    scanningUntil = now + 1_000L
  }

  /** While a notice is shown, a repeat with the same key only updates its message. */
  fun notice(
    title: String,
    detail: String,
    now: Long,
    key: String = "$title\n$detail",
  ) {
    // A notice that arrives while any receipt is live is dropped, not queued.
    if (receipts.any { now < it.expiresAt }) return
    val content = Message(title, detail)
    val current = notice
    if (current != null && now < current.expiresAt) {
      // A notice with a different key is ignored while one is live. Repeats with the same key
      // never extend the expiry.
      if (current.key == key) notice = current.copy(message = content)
      return
    }
    notice = Notice(key, content, now + NOTICE_MS)
  }

  fun confirmed(title: String, detail: String, displayedAt: Long) {
    sequence += 1
    receipts +=
      Receipt(sequence, Message(title, detail), displayedAt + CONFIRMATION_MS)
    // Clears any notice and scanning hint, so the ready prompt follows once the receipt expires.
    resetPrompt()
  }

  fun display(now: Long): Display {
    receipts.removeAll { now >= it.expiresAt }
    // The next update is due at the earliest receipt expiry: receipts ending at 7_000 and 9_000
    // give 7_000.
    if (receipts.isNotEmpty()) {
      return Display(
        receipts.toList(),
        null,
        receipts.minOf { it.expiresAt },
      )
    }
    notice?.takeIf { now < it.expiresAt }?.let {
      return Display(emptyList(), it.message, it.expiresAt)
    }
    if (now < scanningUntil) {
      return Display(
        emptyList(),
        Message("Hold still for a moment", "Confirming your face"),
        scanningUntil,
      )
    }
    // The idle prompt has no deadline, so nextUpdateAt is null.
    return Display(emptyList(), latest, null)
  }

  fun resetPrompt() {
    latest = ready()
    notice = null
    scanningUntil = 0L
  }

  fun clear() {
    receipts.clear()
    resetPrompt()
  }

  private fun ready() =
      Message(title = "Look at the camera", detail = "Your next visit is recorded automatically")

  companion object {
    const val NOTICE_MS = 5_000L
    const val CONFIRMATION_MS = 5_000L
  }
}
