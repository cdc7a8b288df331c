/*
 * Default delete warning giving an empty text for any page.
 */
package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.project.Page

internal object PageCallbacksDeleteWarningDefault : (Page) -> String {
    override fun invoke(it: Page) = ""
}
