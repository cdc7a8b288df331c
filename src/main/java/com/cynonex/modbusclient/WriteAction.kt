package com.cynonex.modbusclient

/**
 * Where a widget's write goes, what it sends, and when it is triggered.
 */
data class WriteAction(
    val enabled: Boolean = false,
    val serverId: String = "",
    val unitId: Int = 1,
    val address: Int = 0,
    val dataType: DataType = DataType.INT16,
    val bitIndex: Int = 0,
    val value: String = "1",
    val trigger: ActionTrigger = ActionTrigger.ON_SET
) {
    /**
     * Build a throwaway [WidgetConfig] that targets this action's point, so it
     * can be written like an entry widget.
     *
     * [fallbackServerId] is used when no server is chosen.
     */
    fun asTarget(id: String, tag: String, fallbackServerId: String): WidgetConfig =
        WidgetConfig(
            id = id,
            kind = if (dataType.isBit) WidgetKind.BIT_ENTRY else WidgetKind.ENTRY,
            tag = tag,
            serverId = serverId.ifEmpty { fallbackServerId },
            unitId = unitId,
            registerAddress = address,
            dataType = dataType,
            bitIndex = bitIndex,
            // A value spanning several registers takes a multiple write (FC 16);
            // a coil or one word takes a single one.
            writeFunction = if (dataType.isBit || dataType.registerCount <= 1)
                WriteFunction.SINGLE else WriteFunction.MULTIPLE
        )

    /** One-line description of the action. */
    fun summary(): String = when {
        // A disabled action reads "Off" whatever its target.
        !enabled -> "Off"
        // This is checked before the bit-index case, so a coil type never shows a bit index.
        dataType.isCoil -> "Coil $address ← $value"
        dataType.needsBitIndex -> "Register $address bit $bitIndex ← $value"
        else -> "Register $address ← $value"
    }

    /** [summary] plus the trigger. */
    fun summaryWithTrigger(): String =
        if (!enabled) summary() else "${summary()} · ${trigger.label.lowercase()}"

    companion object {
        /**
         * The id is derived from the owner's id, so "w3" gives "w3!act".
         */
        fun widgetActionId(widgetId: String): String = "$widgetId!act"
        /**
         * This gives, for example, "a1" → "alarm!a1!act".
         */
        fun alarmActionId(alarmId: String): String = "alarm!$alarmId!act"
    }
}
