/*
 * Blinks the alarm button by flipping a flag stored on the fragment and reposting itself on the
 * button's own view.
 */
package com.cynonex.modbusclient.ui

import android.content.res.ColorStateList

import androidx.core.content.ContextCompat

import com.cynonex.modbusclient.R

// Toggles the alarm button tint and reschedules itself every 600 ms.
class BellBlinkRunnable(
    private val fragment: DesignerFragment,
) : Runnable {
    override fun run() {
        // The tint comes from the flag before it flips: true shows status_error and false shows
        // status_idle, so the colours alternate.
        val on = fragment.bellOn
        fragment.bellOn = !on
        fragment._binding?.buttonAlarms?.setIconTint(
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    fragment.requireContext(),
                    if (on) R.color.status_error else R.color.status_idle
                )
            )
        )
        // When the binding is null, neither the tint nor the repost runs, and the blinking stops.
        fragment._binding?.buttonAlarms?.postDelayed(this, 600)
    }
}
