package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.logic.LogicBlock
import com.cynonex.modbusclient.logic.LogicCompiler
import com.cynonex.modbusclient.logic.LogicContext
import com.cynonex.modbusclient.logic.LogicIssue
import com.cynonex.modbusclient.logic.LogicTag
import com.cynonex.modbusclient.logic.OtherWrites
import com.cynonex.modbusclient.logic.RuleSource
import com.cynonex.modbusclient.project.Page
import com.cynonex.modbusclient.project.Project

// Compiles all rule pages with the edited block put in place, and returns the issues for that block.
internal class RulePageControllerEnvCompiler(private val page: Page, private val project: Project?, private val tags: Map<String, LogicTag>, private val written: OtherWrites, private val logicContext: LogicContext) : (LogicBlock) -> List<LogicIssue> {
    override fun invoke(edited: LogicBlock): List<LogicIssue> {
        val blocks = page.rule.blocks.toMutableList()
        val i = blocks.indexOfFirst { it.id == edited.id }
        if (i >= 0) blocks[i] = edited else blocks.add(edited)
        val sources = (project?.rulePages ?: emptyList()).map { p ->
            RuleSource(p.id, p.name, if (p.id == page.id) p.rule.copy(blocks = blocks) else p.rule)
        }
        return LogicCompiler(tags, written, context = logicContext).compile(sources).issuesFor(page.id, edited.id)
    }
}
