/*
 * Function value that resets the fragment's connections field to null.
 */
package com.cynonex.modbusclient.ui


class ClearConnections(
    private val fragment: DesignerFragment,
) : Function0<Unit> {
    override fun invoke() {
        fragment.connections = null
    }
}
