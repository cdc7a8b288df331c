package com.cynonex.modbusclient.ui

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.cynonex.modbusclient.EngineState
import com.cynonex.modbusclient.R

/**
 * The state lamp of the control bar's connection button.
 *
 * Shows a steady status colour, or blinks green/red while only some servers
 * are connected or a widget reports a fault. The blink re-posts itself on the
 * button, so removing the pending callback stops it at once.
 */
class ConnectionLamp(private val button: MaterialButton) {

    private var blink: Runnable? = null
    /**
     * Not reset on stop, so a restarted blink continues from the phase that was next.
     */
    private var green = true

    /** Fits [state]: a steady colour, or a green/red blink while mid-reconnect. */
    fun apply(state: EngineState) {
        // Blinks only with at least one connected server; none connected gives a steady colour
        // instead.
        val reconnecting = state.running &&
            state.servers.isNotEmpty() &&
            state.servers.values.any { it.connected } &&
            (!state.allConnected || state.anyWidgetFault)
        if (reconnecting) {
            // An existing blink is kept; starting a second would post two loops and double the
            // rate.
            if (blink == null) start()
        } else {
            // Stopped before tinting so a pending tick cannot overwrite the steady colour.
            stop()
            tint(
                when {
                    !state.running -> R.color.status_idle
                    state.servers.isEmpty() -> R.color.status_idle
                    // An error wins over every other state.
                    state.anyError -> R.color.status_error
                    // A fully connected, fully emulated setup gets its own colour.
                    state.allConnected && state.allEmulated -> R.color.status_emulated
                    state.allConnected -> R.color.status_ok
                    else -> R.color.status_error
                }
            )
        }
    }

    /**
     * Stops any running blink. Safe to call more than once.
     */
    fun release() = stop()

    private fun start() {
        lateinit var runnable: Runnable
        runnable = object : Runnable {
            override fun run() {
                tint(if (green) R.color.status_ok else R.color.status_error)
                green = !green
                // Re-posts this same instance, which stop() removes by identity.
                button.postDelayed(this, BLINK_MS)
            }
        }
        blink = runnable
        // The first tick runs at once rather than after BLINK_MS.
        button.post(runnable)
    }

    private fun stop() {
        blink?.let(button::removeCallbacks)
        blink = null
    }

    private fun tint(colorRes: Int) {
        button.iconTint =
            ColorStateList.valueOf(
                ContextCompat.getColor(button.context, colorRes)
            )
    }

    private companion object {
        const val BLINK_MS = 1000L
    }
}
