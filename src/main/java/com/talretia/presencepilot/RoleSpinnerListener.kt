/*
 * Enables, shows or hides the pay spinner and its label to match the selected role code. roleCodes
 * must line up index by index with the role spinner's items.
 */
package com.talretia.presencepilot

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

class RoleSpinnerListener(
    private val roleCodes: List<String>,
    private val pay: Spinner,
    private val payLabel: View
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        val role = roleCodes[position]
        pay.isEnabled = role !in listOf("DAILY_WORKER", "MONTHLY_WORKER")
        pay.visibility = if (pay.isEnabled) View.VISIBLE else View.GONE
        payLabel.visibility = pay.visibility
        // Worker roles hide pay and pin its selection: position 1 for DAILY_WORKER, 0 for
        // MONTHLY_WORKER.
        if (!pay.isEnabled) pay.setSelection(if (role == "DAILY_WORKER") 1 else 0)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
