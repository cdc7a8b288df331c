package com.cynonex.modbusclient

/** Blocks holding a just-written widget sort first. */
internal class JustWrittenComparator(private val justWritten: Set<String>) : Comparator<ReadPlanner.Block> {
    /**
     * b and a are swapped so true ranks before false. Equal flags compare as zero.
     */
    override fun compare(a: ReadPlanner.Block, b: ReadPlanner.Block): Int =
        compareValues(b.widgets.any { it.id in justWritten }, a.widgets.any { it.id in justWritten })
}
