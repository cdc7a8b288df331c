package com.cynonex.modbusclient.ui

/** Looks up what still uses the given phone-book entry. */
private class PhoneInUseLookup(private val fragment: DesignerFragment) : (String) -> MutableList<String?>? {
    /**
     * The result may be null or hold null entries; passed through unchanged.
     */
    override fun invoke(id: String): MutableList<String?>? {
        return fragment.viewModel.phoneInUse(id)
    }
}
