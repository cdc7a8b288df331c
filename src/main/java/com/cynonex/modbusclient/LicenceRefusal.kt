package com.cynonex.modbusclient

/**
 * Why a licence said no.
 *
 * The sentence on each is the one the operator sees.
 */
enum class LicenceRefusal(val sentence: String) {

    WIDGET_CAP("Too many widgets for this licence"),

    RULE_PAGE_CAP("Too many rule pages for this licence"),

    /** A Runtime licence adding to a project it received. */
    RECEIVED_PROJECT("A Runtime licence cannot add to a project it received"),

    /**
     * Export, locking and branding are refused outright below a Full licence rather than capped by
     * a count.
     */
    EXPORT("Exporting a project needs a Full licence"),

    DESIGN_LOCK("Locking a project needs a Full licence"),

    BRANDING("Branding needs a Full licence");
}
