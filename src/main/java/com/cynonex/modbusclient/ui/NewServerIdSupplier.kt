package com.cynonex.modbusclient.ui

/** Mints the next id for a new server entry. */
private class NewServerIdSupplier(private val fragment: DesignerFragment) : () -> String? {
    override fun invoke(): String? {
        // May return null, so callers must handle a missing id.
        return fragment.viewModel.newServerId()
    }
}
