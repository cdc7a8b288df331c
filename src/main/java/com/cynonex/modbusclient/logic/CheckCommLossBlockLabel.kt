/*
 * Formats a CheckCommLossLevel as its block's display name, then " on ", then its rule's name.
 */
package com.cynonex.modbusclient.logic

internal object CheckCommLossBlockLabel : (CheckCommLossLevel) -> CharSequence {
    override operator fun invoke(it: CheckCommLossLevel): CharSequence = "${it.block.displayName} on ${it.rule.name}"
}
