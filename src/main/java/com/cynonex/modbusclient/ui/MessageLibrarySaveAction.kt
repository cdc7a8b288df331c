package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.MessageEntry

/** Saves the edited message library through the ViewModel and reports the edit. */
internal class MessageLibrarySaveAction(private val fragment: DesignerFragment) : (List<MessageEntry>) -> Unit {
    override fun invoke(it: List<MessageEntry>) {
        // edited() receives the save result, so the fragment decides what to report.
        fragment.edited(fragment.viewModel.saveMessages(it))
    }
}
