package com.cynonex.modbusclient.logic

/**
 * Why an operator command on a point is refused: the rule block ([pageId], [blockId])
 * holds tag [tagId] ([tagName]) at that point. [internal] tells that the tag is an
 * internal one, held in MANUAL too; [manual] that the block has a manual tag, so the
 * operator can take the point over by switching it to MANUAL.
 */
data class LogicRefusal(
    val pageId: String,
    val blockId: String,
    val tagId: String,
    val tagName: String,
    val internal: Boolean,
    val manual: Boolean,
) {
    /** The sentence shown to the operator, naming the [block] and its [page]. */
    fun message(block: String, page: String): String {
        val holder = "$tagName is written by $block on $page"
        return when {
            internal -> "$holder: it is an internal tag, so commands are refused while the rule runs, in MANUAL too"
            manual -> "$holder: switch that block to MANUAL to command it"
            else -> "$holder: commands are refused while the rule runs"
        }
    }
}
