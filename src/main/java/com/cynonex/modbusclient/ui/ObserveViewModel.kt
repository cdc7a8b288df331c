/*
 * While the view is at least STARTED, one coroutine per view model flow pushes updates into
 * toasts, rendering, canvas selection and the alarm bell.
 */
package com.cynonex.modbusclient.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

/** Subscribes to the view model flows. */
private suspend fun DesignerFragment.observeViewModel() {
    // Collectors are cancelled when the view drops below STARTED and relaunched on restart.
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        launch { viewModel.toast.collect(::runFirstBlock) }
        launch { viewModel.saved.collect(::runSecondBlock) }
        launch { viewModel.currentPageId.collect { render() } }
        launch {
            viewModel.selection.collect {
                binding.canvas.setSelection(it)
                updateToolsButton()
            }
        }
        launch { viewModel.state.collect(::render) }
        // Redraws only when the current page is a rule; a null page skips.
        launch { viewModel.logicLive.collect { if (viewModel.currentPage?.isRule() == true) render() } }
        launch { viewModel.activeAlarms.collect { paintBell(it.size) } }
    }
}
