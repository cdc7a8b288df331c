@file:JvmName("AppAccessKt")

package com.cynonex.modbusclient

import android.content.Context

/** Widget cap for limited licences. */
const val LICENCE_WIDGET_CAP = 10

/** Rule-page cap for limited licences. */
const val LICENCE_RULE_PAGE_CAP = 1

/** The message shown for this refusal. */
fun LicenceRefusal.text(context: Context): String = context.getString(
    when (this) {
        LicenceRefusal.WIDGET_CAP -> R.string.licence_cap_title
        LicenceRefusal.RULE_PAGE_CAP -> R.string.licence_rule_cap_title
        LicenceRefusal.RECEIVED_PROJECT -> R.string.licence_refusal_received
        LicenceRefusal.EXPORT -> R.string.licence_refusal_export
        LicenceRefusal.DESIGN_LOCK -> R.string.licence_refusal_design_lock
        LicenceRefusal.BRANDING -> R.string.licence_refusal_branding
    },
)

/** Whether this licence may open a layout with [widgetCount] widgets. */
fun Licence.opens(widgetCount: Int): Boolean {
    val project = maxProjectWidgets ?: return true
    return widgetCount <= project
}

fun Licence.mayDesign(widgetCount: Int): Boolean {
    val design = maxDesignWidgets ?: return true
    return widgetCount <= design
}

/** Whether this licence may open a project carrying [rulePageCount] rule pages. */
fun Licence.opensRulePages(rulePageCount: Int): Boolean {
    val project = maxProjectRulePages ?: return true
    return rulePageCount <= project
}

fun Licence.mayDesignRulePages(rulePageCount: Int): Boolean {
    val design = maxDesignRulePages ?: return true
    return rulePageCount <= design
}

/** Why adding [adding] widgets to a project holding [widgetCount] is refused,
 *  or null if it is allowed. */
fun Licence.refusesWidgets(
    received: Boolean, widgetCount: Int, adding: Int,
): LicenceRefusal? = when {
    received && !addsToReceived -> LicenceRefusal.RECEIVED_PROJECT
    !mayDesign(widgetCount + adding) -> LicenceRefusal.WIDGET_CAP
    else -> null
}

/** Checks a prospective rule-page addition against every limit that counts a page. */
fun Licence.refusesRulePage(
    received: Boolean, rulePageCount: Int,
): LicenceRefusal? = when {
    received && !addsToReceived -> LicenceRefusal.RECEIVED_PROJECT
    !mayDesignRulePages(rulePageCount + 1) -> LicenceRefusal.RULE_PAGE_CAP
    else -> null
}

/** The refusal for exporting, or null if this licence exports. */
fun Licence.exportRefusal(): LicenceRefusal? =
    LicenceRefusal.EXPORT.takeIf { !exports }

fun Licence.designLockRefusal(): LicenceRefusal? =
    LicenceRefusal.DESIGN_LOCK.takeIf { !managesDesignLock }

fun Licence.brandingRefusal(): LicenceRefusal? =
    LicenceRefusal.BRANDING.takeIf { !managesBranding }

fun Licence.label(context: Context): String = context.getString(
    when (this) {
        Licence.FREE -> R.string.licence_free
        Licence.RUNTIME -> R.string.licence_runtime
        Licence.FULL -> R.string.licence_full
    },
)
