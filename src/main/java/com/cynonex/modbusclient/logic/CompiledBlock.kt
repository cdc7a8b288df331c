package com.cynonex.modbusclient.logic

/**
 * A compiled block, addressed entirely by variable id.
 */
data class CompiledBlock(
    val pageId: String,
    val blockId: String,
    /** The value this block exposes to references. */
    val resultVar: Int,
    /** Ready probe var id. */
    val readyProbe: Int,
    /** Fallback probe var id, or null when there is none. */
    val fallbackProbe: Int?,
    /** Input probe var ids. */
    val inputProbes: List<Int>,
    /** Math blocks: the arithmetic result var. Null otherwise. */
    val valueVar: Int? = null,
    /** Branch-split action targets. */
    val actions: List<CompiledAction> = emptyList(),
    val kind: BlockKind = BlockKind.LOGIC,
    /** Timer slot id, if any. */
    val timerId: Int? = null,
    /** Counter slot id, if any. */
    val counterId: Int? = null,
    /** Var the block's actions store into, if any. */
    val storeVar: Int? = null
) {
    /**
     * Math status depends only on valueVar being set, not on kind. A block of any kind that has a
     * valueVar counts as math.
     */
    val isMath: Boolean get() = valueVar != null
}
