package com.cynonex.modbusclient.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToastReference(receiver: DesignerFragment) :
    FunctionReferenceImpl(1, receiver, DesignerFragment::class.java, "toast", "toast(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * Passes each string to the captured fragment's toast; arity 1 matches the single String
     * parameter.
     */
    override fun invoke(p0: String) {
        (receiver as DesignerFragment).toast(p0)
    }
}
