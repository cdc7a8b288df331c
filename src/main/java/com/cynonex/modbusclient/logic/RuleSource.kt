/*
 * Pairs a page id and a name with that page's rule content.
 */
package com.cynonex.modbusclient.logic

data class RuleSource(
    val pageId: String,
    val name: String,
    val content: RuleContent
)
