/*
 * Turns the raw text fields of the variable editor into a checked EmulatorVariable, or reports the
 * first failing field with a message. validate checks the fields in a fixed order: name, slave id,
 * address, then the bit or length fields that the base's data type requires, then the overall
 * address range, then motion or starting value, and finally clashes with the other variables. Each
 * accepted field is copied into a working copy of the base, so later checks such as endAddress and
 * overlap see the values already accepted. reject applies the size limit and the same overlap
 * rules to a whole list.
 */
package com.cynonex.modbusclient

import com.cynonex.modbusclient.VariableValidation.Field

/** Checks the variable editor's fields; the first problem found is reported with its field. */
object EmulatorVariableValidator {
    /**
     * [base] supplies what the form does not set, such as the data type.
     */
    fun validate(
        base: EmulatorVariable,
        name: String,
        unitId: String,
        address: String,
        bitIndex: String,
        textLength: String,
        value: String,
        motion: EmulatorMotion,
        motionMin: String,
        motionMax: String,
        period: String,
        others: List<EmulatorVariable> = emptyList(),
    ): VariableValidation {
        // The trimmed name is the one that is checked, compared and stored.
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) return invalid(Field.NAME, "Name is required")
        if (trimmedName.length > EmulatorVariable.MAX_NAME_LENGTH) {
            return invalid(Field.NAME, "At most ${EmulatorVariable.MAX_NAME_LENGTH} characters")
        }
        // The comparison ignores case, so "Pump" and "pump" clash; if others also contains the
        // variable being edited, its own unchanged name is rejected.
        if (others.any { it.name.equals(trimmedName, ignoreCase = true) }) {
            return invalid(Field.NAME, "Another variable is already called \"$trimmedName\"")
        }

        // The range 1 to 247 is the one Modbus allows for individual slave addresses.
        val slave = unitId.trim().toIntOrNull()
            ?: return invalid(Field.UNIT_ID, "Slave id must be a number")
        if (slave !in 1..247) {
            return invalid(Field.UNIT_ID, "Slave id must be between 1 and 247")
        }

        val startAddress = address.trim().toIntOrNull()
            ?: return invalid(Field.ADDRESS, "Address must be a number")
        if (startAddress !in 0..EmulatorVariable.MAX_ADDRESS) {
            return invalid(Field.ADDRESS, "Address must be between 0 and ${EmulatorVariable.MAX_ADDRESS}")
        }

        // Data type, text length and motion settings come from base until the checks below
        // overwrite them.
        var variable = base.copy(name = trimmedName, unitId = slave, address = startAddress, motion = motion)

        // For types without a bit index, the bit field text is ignored and the base's bitIndex is
        // kept.
        if (variable.dataType.needsBitIndex) {
            val bit = bitIndex.trim().toIntOrNull()
                ?: return invalid(Field.BIT_INDEX, "Bit must be a number")
            if (bit !in 0..15) {
                return invalid(Field.BIT_INDEX, "Bit must be between 0 and 15")
            }
            variable = variable.copy(bitIndex = bit)
        }
        if (variable.dataType.isVariableLength) {
            val registers = textLength.trim().toIntOrNull()
                ?: return invalid(Field.TEXT_LENGTH, "Length must be a number")
            // 123 registers is the largest count a single Modbus register read or write can carry.
            if (registers !in 1..123) {
                return invalid(Field.TEXT_LENGTH, "Length must be between 1 and 123 registers")
            }
            variable = variable.copy(textLengthRegisters = registers)
        }
        // The check runs after the length is known: a start of 65534 with a span of 5 ends at
        // 65538 and is rejected here, even though the start address itself was valid.
        if (variable.endAddress > EmulatorVariable.MAX_ADDRESS) {
            return invalid(Field.ADDRESS, "${variable.dataType.label} needs ${variable.span} registers and would run past the end of the address space")
        }

        // A moving variable skips the starting-value check and keeps base's initialValue, and a
        // toggle also keeps base's min and max.
        if (motion.moves) {
            if (motion != EmulatorMotion.TOGGLE) {
                val low = motionMin.trim().toDoubleOrNull()
                    ?: return invalid(Field.MIN, "Minimum must be a number")
                val high = motionMax.trim().toDoubleOrNull()
                    ?: return invalid(Field.MAX, "Maximum must be a number")
                // Equal bounds are rejected as well, so a moving range is never empty.
                if (high <= low) return invalid(Field.MAX, "Maximum must be above the minimum")
                variable = variable.copy(motionMin = low, motionMax = high)
            }
            val periodMs = period.trim().toLongOrNull()
                ?: return invalid(Field.PERIOD, "Period must be a number")
            if (periodMs !in EmulatorVariable.MIN_PERIOD_MS..EmulatorVariable.MAX_PERIOD_MS) {
                return invalid(Field.PERIOD, "Period must be between ${EmulatorVariable.MIN_PERIOD_MS} and ${EmulatorVariable.MAX_PERIOD_MS} ms")
            }
            variable = variable.copy(motionPeriodMs = periodMs)
        } else {
            // The encode call only tests that the value can be encoded, and its result is thrown
            // away; only the trimmed text is stored.
            val plain = value.trim()
            if (plain.isEmpty()) return invalid(Field.VALUE, "A starting value is required")
            // Values the codec cannot encode are rejected with the codec's own message.
            try {
                RegisterCodec.encode(
                    variable.dataType,
                    RegisterCodec.Format.PLAIN,
                    plain,
                    variable.textLengthRegisters,
                )
            } catch (e: RegisterCodec.EncodeException) {
                return invalid(Field.VALUE, e.message.orEmpty())
            }
            variable = variable.copy(initialValue = plain)
        }

        // The clash check runs last so it sees the final address, bit index and length.
        overlap(variable, others)?.let { return invalid(Field.ADDRESS, it) }
        return VariableValidation.Valid(variable)
    }

    /** Checks a whole list for its size and for overlaps; returns the first problem, or null. */
    fun reject(variables: List<EmulatorVariable>): String? {
        if (variables.size > EmulatorVariable.MAX_PER_GATEWAY) {
            return "At most ${EmulatorVariable.MAX_PER_GATEWAY} variables"
        }
        // Each variable is checked against all the others, so a clashing pair is reported under
        // the first of the two in list order.
        variables.forEachIndexed { index, candidate ->
            val others = variables.filterIndexed { position, _ -> position != index }
            overlap(candidate, others)?.let { return "${candidate.name}: $it" }
        }
        return null
    }

    /**
     * Two bit values in register 3 clash only on the same bit, and a bit value never clashes with
     * a whole-register value at the same address because ownsWholeRegisters is false for it;
     * whole-register ranges clash when they share any address, e.g. 10–11 and 11–12.
     */
    private fun overlap(candidate: EmulatorVariable, others: List<EmulatorVariable>): String? =
        others.firstOrNull { other ->
            other.unitId == candidate.unitId &&
                other.isCoil == candidate.isCoil &&
                when {
                    // Coils clash when they share an address.
                    candidate.isCoil -> other.address == candidate.address
                    // Two bit values in the same register are fine while the bits differ.
                    candidate.dataType.needsBitIndex && other.dataType.needsBitIndex ->
                        other.address == candidate.address && other.bitIndex == candidate.bitIndex
                    else ->
                        candidate.ownsWholeRegisters && other.ownsWholeRegisters &&
                            candidate.address <= other.endAddress &&
                            other.address <= candidate.endAddress
                }
        }?.let { "\"${it.name}\" is already at ${it.summary.substringBefore(" · ")}" }

    /**
     * Every failure message returns through here together with the field that caused it.
     */
    private fun invalid(field: Field, message: String) = VariableValidation.Invalid(field, message)
}
