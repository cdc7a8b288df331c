package com.cynonex.modbusclient.ui

/**
 * Whenever the session lock state changes, forget the lock notice and
 * render again from scratch.
 */
internal suspend fun DesignerFragment.observeSessionUnlocked() {
    viewModel.sessionUnlocked.collect {
        lockNotice.reset()
        // Cleared so the next render is not skipped as unchanged.
        renderedSignature = null
        render()
    }
}
