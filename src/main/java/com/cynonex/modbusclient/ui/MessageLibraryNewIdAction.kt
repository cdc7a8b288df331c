package com.cynonex.modbusclient.ui

/** Generates a fresh message-library entry id for the message library dialog. */
internal class MessageLibraryNewIdAction(private val fragment: DesignerFragment) : () -> String {
    /**
     * Each call asks the ViewModel anew; ids are not cached here.
     */
    override fun invoke(): String = fragment.viewModel.newMessageId()
}
