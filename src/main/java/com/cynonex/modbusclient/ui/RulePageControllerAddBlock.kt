package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.project.Page

internal class RulePageControllerAddBlock(private val controller: RulePageController, private val page: Page) : (LogicBlock) -> Unit {
    override fun invoke(it: LogicBlock) { controller.edited(controller.viewModel.addBlock(page.id, it)) }
}
