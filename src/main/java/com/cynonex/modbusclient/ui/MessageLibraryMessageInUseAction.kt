package com.cynonex.modbusclient.ui

/** Lists where a message-library entry is in use, for the message library dialog. */
internal class MessageLibraryMessageInUseAction(private val fragment: DesignerFragment) : (String) -> List<String> {
    /**
     * Takes the entry id; the ViewModel's list is returned as is.
     */
    override fun invoke(it: String): List<String> = fragment.viewModel.messageInUse(it)
}
