package com.cynonex.modbusclient

import com.cynonex.modbusclient.logic.RuleContent
import com.cynonex.modbusclient.project.Project

/** Applies [transform] to the rule content of the rule page with [pageId];
 *  all other pages stay as they are. */
class MutateRuleTransform(
    private val pageId: String,
    private val transform: (RuleContent) -> RuleContent,
) : (Project) -> Project {
    /**
     * A non-rule page with this pageId is skipped; if nothing matches, every page is kept as it
     * was.
     */
    override fun invoke(project: Project): Project =
        project.copy(pages = project.pages.map { page ->
            if (page.id == pageId && page.isRule) page.copy(rule = transform(page.rule)) else page
        })
}
