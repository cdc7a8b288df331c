/*
 * Forwards each engine state emitted by a flow to the view model's onReadings handler.
 */
package com.cynonex.modbusclient

import kotlinx.coroutines.flow.FlowCollector

internal class ReadingsCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<EngineState> {
    override suspend fun emit(value: EngineState) = viewModel.onReadings(value)
}
