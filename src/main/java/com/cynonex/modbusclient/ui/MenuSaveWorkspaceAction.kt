/*
 * Menu callback that sends save-workspace to the host; does nothing with no host.
 */
package com.cynonex.modbusclient.ui


class MenuSaveWorkspaceAction(
    private val host: DesignerFragment.MainActivityCallbacks?,
) : Function0<Unit> {
    override fun invoke() {
        host?.onSaveWorkspace()
    }
}
