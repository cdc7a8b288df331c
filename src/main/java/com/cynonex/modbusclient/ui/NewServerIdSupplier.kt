package com.cynonex.modbusclient.ui

/** Mints the next id for a new server entry. */
internal class NewServerIdSupplier(private val fragment: DesignerFragment) : () -> String {
    override fun invoke(): String {
        return fragment.viewModel.newServerId()
    }
}
