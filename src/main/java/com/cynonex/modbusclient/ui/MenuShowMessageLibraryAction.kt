package com.cynonex.modbusclient.ui

import kotlin.jvm.functions.Function0

class MenuShowMessageLibraryAction(
    private val fragment: DesignerFragment,
) : Function0<Unit> {
    override fun invoke() {
        // Fragment-local action, so it needs no activity host.
        fragment.showMessageLibrary()
    }
}
