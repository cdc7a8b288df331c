/*
 * Removes a page from a project and clears references to it on the pages that remain. Navigation
 * buttons aimed at it get an empty target, and each block on a rule page passes through
 * RuleRefs.withoutPage. Orphaned buttons and removed actions are added to the two counters while
 * the pages are mapped, and the resulting page list is finally passed through
 * Project.normalisedPages.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project
import kotlin.jvm.internal.Ref

/**
 * The counters are only incremented, never reset, so their totals include any values they held
 * before.
 */
internal class DeletePageUpdate(
    private val pageId: String,
    private val orphaned: Ref.IntRef,
    private val actions: Ref.IntRef,
) : (Project) -> Project {
    override fun invoke(current: Project) =
        current.copy(
            pages = current.pages.filterNot { it.id == pageId }.map { page ->
                page.copy(
                    // Navigation buttons aimed at the deleted page lose their target and are counted.
                    widgets = page.widgets.map { widget ->
                        if (widget.kind == WidgetKind.NAV_BUTTON && widget.targetPageId == pageId) {
                            orphaned.element++
                            widget.copy(targetPageId = "")
                        } else {
                            widget
                        }
                    },
                    rule = if (!page.isRule) {
                        page.rule
                    } else {
                        page.rule.copy(
                            blocks = page.rule.blocks.map { block ->
                                val (stripped, removed) = RuleRefs.withoutPage(block, pageId)
                                actions.element += removed
                                stripped
                            },
                        )
                    },
                )
            }.let { Project.normalisedPages(it) },
        )
}
