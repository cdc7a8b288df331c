package com.cynonex.modbusclient.ui

/** Mints the next id for a new phone-book entry. */
internal class PhoneIdSupplier(private val fragment: DesignerFragment) : () -> String {
    /**
     * Delegates to the view model on every call; nothing is cached here.
     */
    override fun invoke(): String {
        return fragment.viewModel.newPhoneId()
    }
}
