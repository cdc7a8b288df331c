package com.cynonex.modbusclient.ui

import kotlin.jvm.functions.Function0

class MenuSitePhoneNumbersAction(
    private val host: DesignerFragment.MainActivityCallbacks?,
) : Function0<Unit> {
    override fun invoke() {
        // A null host makes this a silent no-op.
        host?.onSitePhoneNumbers()
    }
}
