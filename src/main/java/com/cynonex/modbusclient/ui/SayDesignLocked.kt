/*
 * Shows the design-locked string resource through ManagerSheets, using the one Context for lookup
 * and display.
 */
package com.cynonex.modbusclient.ui

import android.content.Context

import com.cynonex.modbusclient.R

internal class SayDesignLocked(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        ManagerSheets.say(context, context.getString(R.string.design_locked))
    }
}
