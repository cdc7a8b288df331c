package com.cynonex.modbusclient.ui

/**
 * Dismissing without choosing a kind leaves the tag unchanged.
 */
internal class DrawTagAsDismiss : () -> Unit {
    override fun invoke() {
        // Nothing to do on dismiss.
    }
}
