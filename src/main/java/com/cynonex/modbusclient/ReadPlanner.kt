package com.cynonex.modbusclient

import com.cynonex.modbusclient.modbus.ModbusProtocol

/**
 * Cutting a poll into read blocks.
 *
 * The coil and bit-index bit accessors drive exactly one bit,
 * so they request quantity=1, not registerCount.
 */
object ReadPlanner {

    /** A single planned read: one request covering one or more widgets. */
    data class Block(
        val unitId: Int,
        val functionCode: Int,
        val startAddress: Int,
        val quantity: Int,
        val widgets: List<WidgetConfig>
    ) {
        /** Function code 1 (read coils) transports bits. */
        val isCoils: Boolean get() = functionCode == 1
        val isShared: Boolean get() = widgets.size > 1
    }

    // Identity of one exact read: (unitId, fn, start, quantity).
    private data class Spec(
        val unitId: Int,
        val functionCode: Int,
        val startAddress: Int,
        val quantity: Int
    )

    fun plan(
        widgets: List<WidgetConfig>,
        grouped: Boolean,
        maxGap: Int,
        shareIdentical: Boolean = true,
    ): List<Block> {
        val active = widgets.filter { it.enabled && it.readsSlave }
        if (!grouped) {
            if (!shareIdentical) {
                // Strictly one read per widget: no block ever serves more than one.
                return active.map { single(it) }
            }
            // Ungrouped still shares identical (unit, fn, start, qty) reads.
            val order = LinkedHashMap<Spec, MutableList<WidgetConfig>>()
            // LinkedHashMap keeps blocks in the order each spec first appears.
            for (w in active) {
                order.getOrPut(specOf(w)) { mutableListOf() }.add(w)
            }
            return order.map { (spec, members) ->
                Block(spec.unitId, spec.functionCode, spec.startAddress, spec.quantity, members)
            }
        }

        /**
         * Blocks never mix unit ids or function codes, and groups keep the order their first
         * widget appears in.
         */
        val byGroup = active.groupBy { it.unitId to it.effectiveReadFunctionCode }
        val result = mutableListOf<Block>()
        for ((key, list) in byGroup) {
            val (unitId, fn) = key
            result += pack(unitId, fn, list, maxGap)
        }
        return result
    }

    private fun specOf(w: WidgetConfig): Spec =
        Spec(w.unitId, w.effectiveReadFunctionCode, w.registerAddress, spanOf(w))

    private fun single(w: WidgetConfig): Block =
        Block(w.unitId, w.effectiveReadFunctionCode, w.registerAddress, spanOf(w), listOf(w))

    /**
     * Greedy packing over widgets sorted by address. Splits when the gap between
     * consecutive registers is too large, or when the block would exceed the maximum
     * quantity for the function code.
     */
    private fun pack(unitId: Int, fn: Int, group: List<WidgetConfig>, maxGap: Int): List<Block> {
        // Only function code 1 gets the 2000 limit. Every other code is capped at 125 addresses
        // per read.
        val maxQty = if (fn == 1) 2000 else 125
        val sorted = group.sortedBy { it.registerAddress }
        val out = mutableListOf<Block>()

        var cur = mutableListOf<WidgetConfig>()
        var start = 0
        var end = 0

        fun flush() {
            if (cur.isNotEmpty()) {
                // Quantity is the full span, including any gap addresses read but unused.
                out += Block(unitId, fn, start, end - start, cur.toList())
                cur = mutableListOf()
            }
        }

        for (w in sorted) {
            val addr = w.registerAddress
            val wEnd = addr + spanOf(w)
            if (cur.isEmpty()) {
                start = addr; end = wEnd; cur.add(w); continue
            }
            val gap = addr - end
            val newEnd = maxOf(end, wEnd)
            // A negative gap means the widget overlaps the open block, and maxOf keeps a contained
            // widget from shrinking it. For example, with block 0..10, a widget at 5 with span 3
            // gives gap -5 and the end stays 10.
            if (gap <= maxGap && (newEnd - start) <= maxQty) {
                end = newEnd; cur.add(w)
            } else {
                flush()
                start = addr; end = wEnd; cur.add(w)
            }
        }
        // This emits the last open block, which the loop never flushes itself.
        flush()
        return out
    }

    /** Number of addresses a widget actually occupies on the wire. Bit widgets read one. */
    fun spanOf(w: WidgetConfig): Int =
        if (w.dataType.isCoil || w.dataType.needsBitIndex) 1 else w.registerCount

    /**
     * Extract one widget's raw slice from a block it was batched into. Bit widgets collapse
     * to a single value.
     */
    fun sliceFor(block: Block, w: WidgetConfig, values: IntArray): IntArray {
        val off = w.registerAddress - block.startAddress
        // A widget starting before the block, or past a short response, gets an empty slice rather
        // than an exception.
        if (off !in values.indices) return IntArray(0)
        // Multi-register slices are cut short when the response holds fewer values than
        // registerCount.
        return when {
            w.dataType.isCoil -> intArrayOf(values[off])
            w.dataType.needsBitIndex -> intArrayOf(if (ModbusProtocol.bitOf(values[off], w.bitIndex)) 1 else 0)
            else -> values.copyOfRange(off, (off + w.registerCount).coerceAtMost(values.size))
        }
    }
}
