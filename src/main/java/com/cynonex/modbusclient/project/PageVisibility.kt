package com.cynonex.modbusclient.project

/**
 * The two editor sheets and their gating by the Logic capability.
 *
 * Decides which pages can be opened, where the editor lands, and how pages
 * are split between the Screens sheet and the Rules sheet. All of it is a
 * pure function of plain data.
 */
object PageVisibility {

    /**
     * screens comes from pages alone, so rule pages never reach it even with Logic; keptRulePages
     * is zero whenever Logic is present.
     */
    data class Sheet(
        /** What the Screens sheet shows. Never contains a rule page. */
        val screens: List<Page>,
        /** What the Rules sheet shows. Empty unless Logic is present. */
        val rules: List<Page>,
        /** Rule pages hidden from the Screens sheet while Logic is absent. */
        val keptRulePages: Int,
    )

    /** Whether [page] is reachable at all under this app. */
    fun opens(page: Page, logic: Boolean): Boolean =
        logic || !page.isRule

    /**
     * Where the editor should land. A remembered id may point at a rule page,
     * so it is re-checked rather than trusted; otherwise the first monitoring
     * page, or an empty id when there is none.
     */
    fun landing(project: Project, wantedId: String?, logic: Boolean): String {
        // An id that names no page gives null here and falls through like a missing id.
        val wanted = wantedId?.let(project::page)
        if (wanted != null && opens(wanted, logic)) return wanted.id
        return project.monitoringPages.firstOrNull()?.id ?: ""
    }

    /** Splits [pages] between the two sheets. */
    fun sheet(pages: List<Page>, rulePages: List<Page>, logic: Boolean): Sheet {
        // Rule pages are filtered out before Logic is checked, so the Screens sheet is the same in
        // both branches.
        val screens = pages.filterNot { it.isRule }
        return if (logic) {
            // rulePages is passed through as given; it is not checked against pages.
            Sheet(screens = screens, rules = rulePages, keptRulePages = 0)
        } else {
            // Without Logic there is no Rules sheet; only the number of rule pages is reported.
            Sheet(screens = screens, rules = emptyList(), keptRulePages = pages.count { it.isRule })
        }
    }

    /**
     * The icons the chooser offers. The rule icon is offered only when Logic
     * is present, but the page's current icon is kept regardless, so opening
     * a page never rewrites its icon.
     */
    fun iconChoices(current: PageIcon, logic: Boolean): List<PageIcon> =
        PageIcon.entries.filter { logic || it != PageIcon.RULE || it == current }
}
