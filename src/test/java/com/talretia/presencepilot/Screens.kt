package com.talretia.presencepilot

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every text that a view tree shows, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Clears the process-wide LocalStore, so a test starts from an empty database. */
fun freshStore() {
    LocalStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
