package com.cynonex.modbusclient

/**
 * What a device may do, from least to most; the order is the one [AppAccess.activate] compares,
 * so a lower code never replaces a higher one.
 *
 * A null cap means the licence sets no limit of that kind.
 */
enum class Licence(
    /** The most widgets a project this licence opens may hold. */
    val maxProjectWidgets: Int?,
    /** The most widgets this licence lets a project grow to while designing. */
    val maxDesignWidgets: Int?,
    /** The most rule pages a project this licence opens may carry. */
    val maxProjectRulePages: Int?,
    /** The most rule pages this licence lets a project grow to while designing. */
    val maxDesignRulePages: Int?,
    /** Whether this licence may add to a project it received from another device. */
    val addsToReceived: Boolean,
    /** Whether this licence may export a project. */
    val exports: Boolean,
    /** Whether this licence may set, manage and remove a design lock. */
    val managesDesignLock: Boolean,
    /** Whether this licence may edit the branding. */
    val managesBranding: Boolean,
    /** Whether runs against a device stop after [AppAccess.TRIAL_MINUTES]. */
    val timeLimited: Boolean,
) {
    /** The trial: small projects, runs against a device limited in time. */
    FREE(
        maxProjectWidgets = LICENCE_WIDGET_CAP,
        maxDesignWidgets = LICENCE_WIDGET_CAP,
        maxProjectRulePages = LICENCE_RULE_PAGE_CAP,
        maxDesignRulePages = LICENCE_RULE_PAGE_CAP,
        addsToReceived = true,
        exports = false,
        managesDesignLock = false,
        managesBranding = false,
        timeLimited = AppAccess.ENFORCE_TRIAL,
    ),

    /** Runs any project without a time limit; designs only within the caps. */
    RUNTIME(
        maxProjectWidgets = null,
        maxDesignWidgets = LICENCE_WIDGET_CAP,
        maxProjectRulePages = null,
        maxDesignRulePages = LICENCE_RULE_PAGE_CAP,
        addsToReceived = false,
        exports = false,
        managesDesignLock = false,
        managesBranding = false,
        timeLimited = false,
    ),

    /** Everything, without limits. */
    FULL(
        maxProjectWidgets = null,
        maxDesignWidgets = null,
        maxProjectRulePages = null,
        maxDesignRulePages = null,
        addsToReceived = true,
        exports = true,
        managesDesignLock = true,
        managesBranding = true,
        timeLimited = false,
    ),
}
