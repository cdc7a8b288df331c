/*
 * Forwards a paste-beside request straight to the fragment.
 */
package com.cynonex.modbusclient.ui

private class PasteBesideAction(private val fragment: DesignerFragment) : () -> Unit {
    override fun invoke() {
        fragment.pasteBeside()
    }
}
