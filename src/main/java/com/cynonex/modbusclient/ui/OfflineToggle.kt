/*
 * Switch callback that copies the offline flag straight into the view model.
 */
package com.cynonex.modbusclient.ui


class OfflineToggle(
    private val fragment: DesignerFragment,
) : Function1<Boolean, Unit> {
    override fun invoke(offline: Boolean) {
        fragment.viewModel.offline = offline
    }
}
