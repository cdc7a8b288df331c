/*
 * Describes one emulated Modbus variable and derives from its fields the address range it occupies
 * (span and endAddress) and the one-line texts shown for it in a list. The location fields decide
 * the range: coils and bit values take one address, variable-length values take
 * textLengthRegisters, and other types take their type's register count. EmulatorVariableValidator
 * builds instances by copying a base and relies on span, endAddress, ownsWholeRegisters and
 * summary to check a variable's range and find clashes. The companion object holds the limits that
 * validation enforces and a sample starter list.
 */
package com.cynonex.modbusclient

import java.math.BigDecimal

/** One emulated variable: where it lives and how its value behaves. */
data class EmulatorVariable(
    /** Free text shown in the list. */
    val name: String,
    val unitId: Int = DEFAULT_UNIT_ID,
    val dataType: DataType = DataType.INT16,
    val address: Int = 0,
    /** Which bit; only used when the data type needs a bit index. */
    val bitIndex: Int = 0,
    /** Length of a variable-length value, in registers. */
    val textLengthRegisters: Int = 1,
    /** Plain-format text; validation checks that it encodes. */
    val initialValue: String = "0",
    val motion: EmulatorMotion = EmulatorMotion.STATIC,
    /** Range for moving motions; unused for STATIC and TOGGLE. */
    val motionMin: Double = 0.0,
    val motionMax: Double = 100.0,
    val motionPeriodMs: Long = DEFAULT_PERIOD_MS,
) {
    /** Addresses the variable occupies; coils and bit values take exactly one. */
    val span: Int
        get() = when {
            // Coils and bit values come first, so a bit value always spans one address even if its
            // type also has a register count.
            dataType.isCoil || dataType.needsBitIndex -> 1
            // Here the span comes from textLengthRegisters, which the validator accepts only from
            // 1 to 123, so this branch never gives zero or a negative span for validated
            // variables.
            dataType.isVariableLength -> textLengthRegisters
            else -> dataType.registerCount
        }

    /**
     * The validator compares this flag first, so coils are only ever checked for clashes against
     * other coils.
     */
    val isCoil: Boolean get() = dataType.isCoil

    /** True when the variable occupies whole registers on its own. */
    val ownsWholeRegisters: Boolean get() = !dataType.isCoil && !dataType.needsBitIndex

    /**
     * Inclusive last address: address 30 with span 5 gives 34, and a span of 1 gives the start
     * address itself.
     */
    val endAddress: Int get() = address + span - 1

    /** One-line description: location, slave, type and motion. */
    val summary: String
        get() {
            // The validator's clash message keeps only the text before the first " · ", so the
            // location part built first must not contain that separator.
            val builder = StringBuilder()
            // Bit values are not coils, so a bit at register 3, bit 0 reads "Register 3.0".
            builder.append(if (isCoil) "Coil $address" else "Register $address")
            if (dataType.needsBitIndex) builder.append(".$bitIndex")
            // Only added for multi-address values, e.g. "Register 30–34" for a five-register value
            // at 30.
            if (span > 1) builder.append("–$endAddress")
            builder.append(" · slave $unitId · ${dataType.label}")
            // Static variables stop after the data type label and show no motion details.
            if (motion.moves) {
                builder.append(" · ${motion.label.lowercase()}")
                // A toggle has no range, so only its period is shown, e.g. " 1000 ms".
                if (motion == EmulatorMotion.TOGGLE) {
                    builder.append(" $motionPeriodMs ms")
                } else {
                    // Other moving motions show their range, e.g. " -1000…1000" for the sine
                    // sample.
                    builder.append(" ${trim(motionMin)}…${trim(motionMax)}")
                }
            }
            return builder.toString()
        }

    /** The motion's label if the value moves, the starting value if not. */
    val valueSummary: String
        get() = if (motion.moves) motion.label else initialValue

    /**
     * stripTrailingZeros followed by toPlainString drops a useless ".0" without switching to
     * exponent form: 100.0 gives "100", -1000.0 gives "-1000" and 0.5 gives "0.5".
     */
    private fun trim(value: Double): String =
        BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    /**
     * In starterSet, "Setpoint" and "Command" share address 100 without clashing because one is a
     * register value and the other a coil, and overlap never compares a coil with a register.
     */
    companion object {
        // The validator's reject returns an error for any list longer than this.
        const val MAX_PER_GATEWAY = 200
        const val MAX_NAME_LENGTH = 32
        const val DEFAULT_UNIT_ID = 1
        // Both the start address and endAddress must stay at or below this value.
        const val MAX_ADDRESS = 65535

        // Periods apply to moving variables only, and the validator accepts values from
        // MIN_PERIOD_MS to MAX_PERIOD_MS inclusive.
        const val DEFAULT_PERIOD_MS = 4_000L
        const val MIN_PERIOD_MS = 100L
        const val MAX_PERIOD_MS = 600_000L

        /** A sample set of variables covering several data types and motions. */
        fun starterSet(): List<EmulatorVariable> = listOf(
            EmulatorVariable(
                name = "Sine sweep",
                address = 0,
                dataType = DataType.INT16,
                initialValue = "0",
                motion = EmulatorMotion.SINE,
                motionMin = -1000.0,
                motionMax = 1000.0,
                motionPeriodMs = 6_000,
            ),
            EmulatorVariable(
                name = "Counter",
                address = 1,
                dataType = DataType.UINT16,
                initialValue = "0",
                motion = EmulatorMotion.COUNTER,
                motionMin = 0.0,
                motionMax = 9999.0,
                motionPeriodMs = 200,
            ),
            EmulatorVariable(
                name = "All ones",
                address = 2,
                dataType = DataType.UINT16,
                initialValue = "65535",
            ),
            EmulatorVariable(
                name = "Blinking bit",
                address = 3,
                dataType = DataType.BIT_IN_REGISTER,
                bitIndex = 0,
                initialValue = "0",
                motion = EmulatorMotion.TOGGLE,
                motionPeriodMs = 1_000,
            ),
            EmulatorVariable(
                name = "Level",
                address = 4,
                dataType = DataType.UINT16,
                initialValue = "0",
                motion = EmulatorMotion.RAMP,
                motionMin = 0.0,
                motionMax = 100.0,
                motionPeriodMs = 10_000,
            ),
            EmulatorVariable(
                name = "Pressure",
                address = 10,
                dataType = DataType.FLOAT,
                initialValue = "123.456",
            ),
            EmulatorVariable(
                name = "Pressure swapped",
                address = 12,
                dataType = DataType.FLOAT_SWAPPED,
                initialValue = "123.456",
            ),
            EmulatorVariable(
                name = "Total",
                address = 20,
                dataType = DataType.UINT32,
                initialValue = "66051",
            ),
            EmulatorVariable(
                name = "Total swapped",
                address = 22,
                dataType = DataType.INT32_LE,
                initialValue = "66051",
            ),
            EmulatorVariable(
                name = "Gateway name",
                address = 30,
                dataType = DataType.TEXT_ASCII,
                textLengthRegisters = 5,
                initialValue = "Gateway 1",
            ),
            EmulatorVariable(
                name = "Lamp",
                address = 0,
                dataType = DataType.COIL,
                initialValue = "0",
                motion = EmulatorMotion.TOGGLE,
                motionPeriodMs = 1_000,
            ),
            EmulatorVariable(
                name = "Pump running",
                address = 1,
                dataType = DataType.COIL,
                initialValue = "0",
                motion = EmulatorMotion.TOGGLE,
                motionPeriodMs = 3_000,
            ),
            EmulatorVariable(
                name = "Setpoint",
                address = 100,
                dataType = DataType.INT16,
                initialValue = "50",
            ),
            EmulatorVariable(
                name = "Command",
                address = 100,
                dataType = DataType.COIL,
                initialValue = "0",
            ),
        )
    }
}
