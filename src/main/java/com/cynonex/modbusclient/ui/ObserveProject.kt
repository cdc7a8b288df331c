package com.cynonex.modbusclient.ui

/** Render tied to the project — every change triggers a repaint. */
private suspend fun DesignerFragment.observeProject() {
    // Suspends while collecting, so it needs its own coroutine.
    viewModel.project.collect { render() }
}
