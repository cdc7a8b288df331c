/*
 * Menu callback that opens the fragment's phone book.
 */
package com.cynonex.modbusclient.ui


class MenuShowPhoneBookAction(
    private val fragment: DesignerFragment,
) : Function0<Unit> {
    override fun invoke() {
        fragment.showPhoneBook()
    }
}
