/*
 * Menu callback that sends site phone numbers to the host, if there is one.
 */
package com.cynonex.modbusclient.ui


class MenuSitePhoneNumbersAction(
    private val host: DesignerFragment.MainActivityCallbacks?,
) : Function0<Unit> {
    override fun invoke() {
        host?.onSitePhoneNumbers()
    }
}
