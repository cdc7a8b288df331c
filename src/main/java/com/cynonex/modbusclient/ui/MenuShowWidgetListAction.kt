/*
 * Menu callback that opens the fragment's widget list.
 */
package com.cynonex.modbusclient.ui


class MenuShowWidgetListAction(
    private val fragment: DesignerFragment,
) : Function0<Unit> {
    override fun invoke() {
        fragment.showWidgetList()
    }
}
