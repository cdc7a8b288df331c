package com.cynonex.modbusclient.ui

/** Looks up what still uses the given phone-book entry. */
internal class PhoneInUseLookup(private val fragment: DesignerFragment) : (String) -> List<String> {
    /**
     * The view model's list is passed through unchanged.
     */
    override fun invoke(id: String): List<String> {
        return fragment.viewModel.phoneInUse(id)
    }
}
