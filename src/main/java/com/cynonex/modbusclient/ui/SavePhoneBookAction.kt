package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.PhoneEntry

/** Saves the edited phone book. */
private class SavePhoneBookAction(private val fragment: DesignerFragment) : (MutableList<PhoneEntry>) -> Unit {
    override fun invoke(entries: MutableList<PhoneEntry>) {
        // The save result goes to edited() rather than back to the caller.
        fragment.edited(fragment.viewModel.savePhoneBook(entries))
    }
}
