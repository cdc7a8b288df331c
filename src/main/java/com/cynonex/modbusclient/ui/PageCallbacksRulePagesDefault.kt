/*
 * Default rule-page source that always supplies an empty list.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.Page

internal object PageCallbacksRulePagesDefault : () -> List<Page> {
    override fun invoke() = emptyList<Page>()
}
