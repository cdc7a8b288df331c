package com.cynonex.modbusclient.ui

/** Render tied to the project — every change triggers a repaint. */
internal suspend fun DesignerFragment.observeProject() {
    // Suspends while collecting, so it needs its own coroutine.
    viewModel.project.collect { render() }
}
