/*
 * Default move handler that ignores the page and the Boolean, always returning null.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.Page

internal object PageCallbacksOnMoveRuleDefault : (Page, Boolean) -> Nothing? {
    override fun invoke(
        page: Page,
        enabled: Boolean,
    ) = null
}
