/*
 * Saves the phone book through the view model and hands the result to the fragment's edited.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.PhoneEntry

/** Saves the edited phone book. */
internal class SavePhoneBookAction(private val fragment: DesignerFragment) : (List<PhoneEntry>) -> Unit {
    override fun invoke(entries: List<PhoneEntry>) {
        fragment.edited(fragment.viewModel.savePhoneBook(entries))
    }
}
