/*
 * Menu callback that sends show-traffic to the host; a null host ignores it.
 */
package com.cynonex.modbusclient.ui


class MenuShowTrafficAction(
    private val host: DesignerFragment.MainActivityCallbacks?,
) : Function0<Unit> {
    override fun invoke() {
        host?.onShowTraffic()
    }
}
