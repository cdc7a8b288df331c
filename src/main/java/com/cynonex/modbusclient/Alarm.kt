package com.cynonex.modbusclient

/**
 * One persisted alarm definition.
 *
 * It is the WHOLE trip rule in one place. [tagName] + the channel fields are the source of
 * truth for WHAT is watched.
 * [livePageName] is only a DISPLAY breadcrumb — the rule never depends on that page existing.
 */
data class Alarm(
    val id: String,

    val name: String = "",
    val enabled: Boolean = true,

    /** Tag name of the watch point. */
    val tagName: String = "",

    val serverId: String = "",
    val unitId: Int = 1,
    val readFunction: ReadFunction = ReadFunction.HOLDING,
    val registerAddress: Int = 0,
    val dataType: DataType = DataType.INT16,
    val bitIndex: Int = 0,
    val decimals: Int = 0,
    val scaleFactor: Double = 1.0,
    val offset: Double = 0.0,

    // ---- the trip rule ----
    val watch: AlarmWatch = AlarmWatch.VALUE,
    /** Only used when [watch] = COMMS. Seconds with no answer before it trips. */
    val commsGraceSeconds: Int = DEFAULT_COMMS_GRACE_SECONDS,

    /** VALUE: trip when the (scaled) reading is above [highLimit]. */
    val useHigh: Boolean = true,
    val highLimit: Double = 100.0,
    /** VALUE: trip when the (scaled) reading is below [lowLimit]. */
    val useLow: Boolean = false,
    val lowLimit: Double = 0.0,

    /** BIT: trip on which state — true = trips high ("1"), false = trips low ("0"). */
    val bitTrigger: Boolean = true,

    /** Optional custom message. */
    val message: String = "",

    // ---- what happens ----
    val action: WriteAction = WriteAction(),
    /** The notification. */
    val notify: NotifyAction = NotifyAction(),
    val sound: SoundAction = SoundAction(),
    /** SMS on trip. */
    val sms: SmsAction = SmsAction(),

    /** Display only — the Live Data page this alarm came from, for the library to show. */
    val livePageName: String = "",
) {
    val displayName: String get() = name.trim().ifEmpty { "Alarm" }

    val displayTag: String
        get() = tagName.trim().ifEmpty {
            // Coils are addressed in their own coil space.
            if (dataType.isCoil) "coil $registerAddress" else "address $registerAddress"
        }

    /**
     * The grace time is clamped before scaling: 0 s gives 1000 ms, 900 s gives 600000 ms. At most
     * 600 s, the product fits easily in a Long.
     */
    val commsGraceMs: Long get() = commsGraceSeconds.coerceIn(MIN_COMMS_GRACE_SECONDS, MAX_COMMS_GRACE_SECONDS) * 1000L

    /**
     * True when [widget] is the same point as this rule.
     *
     * This is how a Live Data reading and an alarm are matched: we never compare the
     * widget's own id — we compare what the widget *reads* with what the rule *watches*.
     */
    fun watches(widget: WidgetConfig, fallbackServerId: String): Boolean {
        if (!widget.hasAddress) return false
        // No tag name means no tag binding — match nothing rather than everything.
        if (widget.tag.trim().equals(tagName.trim(), ignoreCase = true).not()) return false
        // Two blank tags pass the equality check above, so this line is what makes an untagged
        // rule or widget match nothing.
        if (widget.tag.isBlank()) return false
        // Compared through the read target so that an empty rule serverId falls back exactly as an
        // empty widget serverId does below.
        val read = asReadTarget(fallbackServerId)
        val sid = widget.serverId.ifEmpty { fallbackServerId }
        // The effective function code is compared rather than readFunction, and bitIndex only
        // counts for data types that need one.
        return read.serverId == sid &&
                read.unitId == widget.unitId &&
                read.effectiveReadFunctionCode == widget.effectiveReadFunctionCode &&
                read.registerAddress == widget.registerAddress &&
                read.dataType == widget.dataType &&
                (!dataType.needsBitIndex || read.bitIndex == widget.bitIndex)
    }

    val isBit: Boolean get() = dataType.isBit
    val isComms: Boolean get() = watch.isComms

    /**
     * Does [value] trip this rule?
     *
     * [value] is the scaled reading (0 = off, anything else = on for a bit). It is null when
     * there is no reading — and no reading is never, by itself, a trip.
     */
    fun trips(value: Double?): Boolean {
        // A COMMS rule never trips on a value here; its trip comes from the no-answer grace time.
        if (isComms) return false
        // Infinity would otherwise trip a high limit, so non-finite readings are treated like no
        // reading.
        if (value == null || value.isNaN() || value.isInfinite()) return false
        // Any non-zero reading counts as "1". With bitTrigger = true, both 1.0 and 2.0 trip. With
        // bitTrigger = false, only 0.0 trips.
        return if (isBit) {
            (value != 0.0) == bitTrigger
        } else {
            (useHigh && value > highLimit) || (useLow && value < lowLimit)
        }
    }

    /** A short sentence of what this rule watches. */
    fun conditionSummary(): String = when {
        isComms -> "No answer for $commsGraceSeconds s"
        isBit -> "Bit ${if (bitTrigger) "1" else "0"} at address $registerAddress"
        // Branch order matters: a COMMS or bit rule reports its own condition even when useHigh or
        // useLow is set.
        useHigh && useLow -> "Outside ${InstrumentScale.label(lowLimit)} … ${InstrumentScale.label(highLimit)}"
        useHigh -> "Above ${InstrumentScale.label(highLimit)}"
        useLow -> "Below ${InstrumentScale.label(lowLimit)}"
        else -> "No limit set — never trips"
    }

    /**
     * Read it as a display-only widget. Its id is the read key: `alarm#<alarmId>`.
     */
    fun asReadTarget(fallbackServerId: String): WidgetConfig = WidgetConfig(
        id = readId(id),
        kind = WidgetKind.DISPLAY,
        tag = "⚠ $displayName · $displayTag",
        serverId = this.serverId.ifEmpty { fallbackServerId },
        unitId = unitId,
        readFunction = readFunction,
        registerAddress = registerAddress,
        dataType = dataType,
        bitIndex = bitIndex,
        decimals = decimals,
        scaleFactor = scaleFactor,
        offset = offset,
    )

    companion object {
        const val MAX_NAME_LENGTH = 40
        const val MAX_MESSAGE_LENGTH = 120
        const val DEFAULT_COMMS_GRACE_SECONDS = 5
        const val MIN_COMMS_GRACE_SECONDS = 1
        const val MAX_COMMS_GRACE_SECONDS = 600

        /** The Live Data read id for a rule. */
        fun readId(alarmId: String): String = "alarm#$alarmId"
    }
}
