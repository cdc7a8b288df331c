/*
 * Menu callback that sends the server-address request to a nullable host.
 */
package com.cynonex.modbusclient.ui


class MenuServerAddressAction(
    private val host: DesignerFragment.MainActivityCallbacks?,
) : Function0<Unit> {
    override fun invoke() {
        host?.onServerAddress()
    }
}
