package com.cynonex.modbusclient.project

/**
 * Pure rules for the page-editor dialog. Exists so the business logic is
 * unit-testable without an Android view: the dialog only collects input and
 * asks here whether it can be saved, which is the same split
 * [NetworkServerValidator] draws.
 */
object PageValidator {

    fun validate(
        page: Page,
        nameRaw: String,
        icon: PageIcon,
        backgroundColor: Int,
        others: List<Page> = emptyList(),
    ): PageValidation {
        // All checks use the trimmed name, so a blank name is rejected and "  Main " saves as
        // "Main".
        val trimmed = nameRaw.trim()
        if (trimmed.isEmpty())
            return PageValidation.Invalid("Page name is required")
        if (trimmed.length > Page.MAX_NAME_LENGTH)
            return PageValidation.Invalid("At most ${Page.MAX_NAME_LENGTH} characters")
        // The page being edited is excluded by id, and names compare ignoring case.
        if (others.any { it.id != page.id && it.name.equals(trimmed, ignoreCase = true) })
            return PageValidation.Invalid("Another page is already called \"$trimmed\"")
        return PageValidation.Valid(
            page.copy(
                name = trimmed,
                icon = icon,
                backgroundColor = backgroundColor,
            )
        )
    }
}
