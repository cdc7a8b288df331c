package com.cynonex.modbusclient.modbus

/**
 * Modbus TCP/IP protocol logic: building request frames and parsing responses.
 *
 * A Modbus TCP frame is an MBAP header followed by a PDU:
 * ```
 * +------------------+------------------+----------------+---------+----------+
 * | Transaction (2)  | Protocol id (2)  | Length (2)     | Unit(1) | PDU      |
 * +------------------+------------------+----------------+---------+----------+
 * ```
 * Transaction id is chosen by the issuer and echoed by the responder. Protocol id is
 * always zero. Length counts every byte that follows it (unit id plus PDU).
 *
 * A read request PDU is: function code (1), starting address (2), quantity (2). All
 * multi-byte fields are big-endian.
 *
 * A normal response echoes the function code; an exception response sets the high bit
 * (`functionCode or 0x80`) and carries one exception code byte.
 */
object ModbusProtocol {

    const val FC_READ_COILS = 0x01
    const val FC_READ_HOLDING_REGISTERS = 0x03
    const val FC_READ_INPUT_REGISTERS = 0x04
    const val FC_WRITE_SINGLE_COIL = 0x05
    const val FC_WRITE_SINGLE_REGISTER = 0x06
    const val FC_WRITE_MULTIPLE_REGISTERS = 0x10

    const val EXCEPTION_FLAG = 0x80
    const val MBAP_HEADER_LENGTH = 7

    // Spec limits: 125 registers per read, 2000 coils per read, 123 registers per write.
    const val MAX_REGISTER_QUANTITY = 125
    /**
     * 2000 coils pack into 250 bytes, which still fits the one-byte count in a read response.
     */
    const val MAX_COIL_QUANTITY = 2000
    const val MAX_WRITE_QUANTITY = 123

    const val MIN_UNIT_ID = 1
    const val MAX_UNIT_ID = 0xF7
    const val MIN_REGISTER_ADDRESS = 0
    const val MAX_REGISTER_ADDRESS = 0xFFFF

    const val MIN_BIT_INDEX = 0
    /**
     * Bits of a single 16-bit register, counted from the least significant bit.
     */
    const val MAX_BIT_INDEX = 15

    // Values written for a single coil: 0xFF00 switches it on, 0x0000 off.
    const val COIL_ON = 0xFF00
    const val COIL_OFF = 0

    const val PROTOCOL_ID = 0

    /**
     * Raw header fields as read from the wire. length includes the unit id byte.
     */
    data class MbapHeader(
        val transactionId: Int,
        val protocolId: Int,
        val length: Int,
        val unitId: Int,
    ) {
        /** Bytes that still follow the MBAP header on the wire. */
        val remainingBytes: Int get() = length - 1
    }

    /**
     * Builds a read request for holding or input registers. [startAddress] is the 0-based
     * protocol address, so a register conventionally called "40001" is address 0.
     */
    fun buildReadRegistersRequest(
        transactionId: Int,
        unitId: Int,
        functionCode: Int,
        startAddress: Int,
        quantity: Int,
    ): ByteArray {
        require(unitId in MIN_UNIT_ID..MAX_UNIT_ID) { "Unit id out of range: $unitId" }
        require(functionCode == FC_READ_HOLDING_REGISTERS || functionCode == FC_READ_INPUT_REGISTERS) {
            "Unsupported function code: $functionCode"
        }
        require(startAddress in 0..MAX_REGISTER_ADDRESS) { "Register address out of range: $startAddress" }
        require(quantity in 1..MAX_REGISTER_QUANTITY) { "Quantity out of range: $quantity" }
        // The last register must still fit in 16 bits. Start 65530 with quantity 10 would end at
        // 65539, so it is rejected.
        require(startAddress + quantity - 1 <= MAX_REGISTER_ADDRESS) {
            "Register range exceeds address space"
        }

        // The PDU is the function code (1), start address (2) and quantity (2), giving a 12-byte
        // frame.
        val pduLength = 5
        val messageLength = 1 + pduLength // unit id + PDU
        val frame = ByteArray(MBAP_HEADER_LENGTH + pduLength)
        // Only the low 16 bits are sent, so a transaction id of 0x10001 goes out as 1.
        writeUInt16(frame, 0, transactionId and 0xFFFF)
        writeUInt16(frame, 2, PROTOCOL_ID)
        writeUInt16(frame, 4, messageLength)
        frame[6] = unitId.toByte()
        frame[7] = functionCode.toByte()
        writeUInt16(frame, 8, startAddress)
        writeUInt16(frame, 10, quantity)
        return frame
    }

    /** Parses the MBAP header and enforces the fields Modbus TCP requires to be fixed. */
    @Throws(ModbusProtocolException::class)
    fun parseMbapHeader(header: ByteArray): MbapHeader {
        // A short buffer fails with IllegalArgumentException from require, not with
        // ModbusProtocolException. Only bad field values raise the latter.
        require(header.size >= MBAP_HEADER_LENGTH) { "MBAP header too short: ${header.size}" }
        val mbap = MbapHeader(
            transactionId = readUInt16(header, 0),
            protocolId = readUInt16(header, 2),
            length = readUInt16(header, 4),
            unitId = header[6].toInt() and 0xFF,
        )
        if (mbap.protocolId != PROTOCOL_ID) {
            throw ModbusProtocolException("Unexpected protocol id ${mbap.protocolId}, expected $PROTOCOL_ID")
        }
        // Length covers the unit id plus at least the function code byte, so it is at least 2 and
        // remainingBytes is never below 1.
        if (mbap.length < 2) {
            throw ModbusProtocolException("Invalid MBAP length field: ${mbap.length}")
        }
        return mbap
    }

    /**
     * Parses a read-registers response PDU and returns the register values, leaving raw
     * 16-bit integers untouched. Exception responses are surfaced as [ModbusSlaveException].
     */
    @Throws(ModbusProtocolException::class, ModbusSlaveException::class)
    fun parseReadRegistersResponse(
        pdu: ByteArray,
        expectedFunctionCode: Int,
        expectedQuantity: Int,
    ): IntArray {
        if (pdu.isEmpty()) throw ModbusProtocolException("Empty PDU")
        val functionCode = pdu[0].toInt() and 0xFF

        // Infix or binds tighter than ==, so this compares against the exception form of the
        // expected code, e.g. 0x83 for a 0x03 request.
        if (functionCode == expectedFunctionCode or EXCEPTION_FLAG) {
            if (pdu.size < 2) throw ModbusProtocolException("Truncated exception response")
            throw ModbusSlaveException(pdu[1].toInt() and 0xFF)
        }
        // This is reached only for non-exception codes. Any other function code means the reply
        // does not belong to this request.
        if (functionCode != expectedFunctionCode) {
            throw ModbusProtocolException(
                "Function code mismatch: got 0x%02X, expected 0x%02X".format(functionCode, expectedFunctionCode),
            )
        }
        // Without the byte count, neither the length nor the data can be checked.
        if (pdu.size < 2) throw ModbusProtocolException("Truncated response, missing byte count")

        val byteCount = pdu[1].toInt() and 0xFF
        // Two bytes per register. For example, 10 registers must report a byte count of 20.
        val expectedByteCount = expectedQuantity * 2
        if (byteCount != expectedByteCount) {
            throw ModbusProtocolException("Byte count $byteCount does not match $expectedByteCount expected")
        }
        // Only a short PDU is rejected. Bytes beyond 2 + byteCount are ignored.
        if (pdu.size < 2 + byteCount) {
            throw ModbusProtocolException("Truncated response: ${pdu.size - 2} of $byteCount data bytes")
        }

        return IntArray(expectedQuantity) { i -> readUInt16(pdu, 2 + i * 2) }
    }

    /** Builds a read-coils request (function 0x01). */
    fun buildReadCoilsRequest(transactionId: Int, unitId: Int, startAddress: Int, quantity: Int): ByteArray {
        require(unitId in MIN_UNIT_ID..MAX_UNIT_ID) { "Unit id out of range: $unitId" }
        require(startAddress in 0..MAX_REGISTER_ADDRESS) { "Coil address out of range: $startAddress" }
        require(quantity in 1..MAX_COIL_QUANTITY) { "Quantity out of range: $quantity" }

        // Same layout as a register read: unit id plus a 5-byte PDU.
        val messageLength = 1 + 5
        val frame = ByteArray(MBAP_HEADER_LENGTH + 5)
        writeUInt16(frame, 0, transactionId and 0xFFFF)
        writeUInt16(frame, 2, PROTOCOL_ID)
        writeUInt16(frame, 4, messageLength)
        frame[6] = unitId.toByte()
        frame[7] = FC_READ_COILS.toByte()
        writeUInt16(frame, 8, startAddress)
        writeUInt16(frame, 10, quantity)
        return frame
    }

    /** Parses a read-coils response into one boolean per requested coil, low bit first. */
    @Throws(ModbusProtocolException::class, ModbusSlaveException::class)
    fun parseReadCoilsResponse(pdu: ByteArray, expectedQuantity: Int): BooleanArray {
        if (pdu.isEmpty()) throw ModbusProtocolException("Empty PDU")
        val functionCode = pdu[0].toInt() and 0xFF

        if (functionCode == FC_READ_COILS or EXCEPTION_FLAG) {
            if (pdu.size < 2) throw ModbusProtocolException("Truncated exception response")
            throw ModbusSlaveException(pdu[1].toInt() and 0xFF)
        }
        if (functionCode != FC_READ_COILS) {
            throw ModbusProtocolException(
                "Function code mismatch: got 0x%02X, expected 0x01".format(functionCode),
            )
        }
        // Without the byte count, the coil data cannot be located.
        if (pdu.size < 2) throw ModbusProtocolException("Truncated response, missing byte count")

        // One bit per coil, rounded up to whole bytes. For example, 10 coils need (10 + 7) / 8 = 2
        // bytes, and the unused high bits of the last byte are ignored.
        val expectedByteCount = (expectedQuantity + 7) / 8
        val byteCount = pdu[1].toInt() and 0xFF
        if (byteCount != expectedByteCount) {
            throw ModbusProtocolException("Byte count $byteCount does not match $expectedByteCount expected")
        }
        if (pdu.size < 2 + byteCount) {
            throw ModbusProtocolException("Truncated response: ${pdu.size - 2} of $byteCount data bytes")
        }

        return BooleanArray(expectedQuantity) { i ->
            (pdu[2 + i / 8].toInt() and 0xFF shr (i % 8)) and 1 == 1
        }
    }

    /**
     * Builds a write-single-coil request (function 0x05). Per the spec the value is 0xFF00
     * for on and 0x0000 for off; the slave echoes the request once the coil is written.
     */
    fun buildWriteSingleCoilRequest(transactionId: Int, unitId: Int, address: Int, on: Boolean): ByteArray {
        require(unitId in MIN_UNIT_ID..MAX_UNIT_ID) { "Unit id out of range: $unitId" }
        require(address in 0..MAX_REGISTER_ADDRESS) { "Coil address out of range: $address" }

        val messageLength = 1 + 5
        val frame = ByteArray(MBAP_HEADER_LENGTH + 5)
        writeUInt16(frame, 0, transactionId and 0xFFFF)
        writeUInt16(frame, 2, PROTOCOL_ID)
        writeUInt16(frame, 4, messageLength)
        frame[6] = unitId.toByte()
        frame[7] = FC_WRITE_SINGLE_COIL.toByte()
        writeUInt16(frame, 8, address)
        // 0xFF00 goes out as the bytes FF 00, and off goes out as 00 00.
        writeUInt16(frame, 10, if (on) COIL_ON else COIL_OFF)
        return frame
    }

    /** True when bit [index] of [raw] is set. Index 0 is the least significant bit. */
    fun bitOf(raw: Int, index: Int): Boolean {
        require(index in MIN_BIT_INDEX..MAX_BIT_INDEX) { "Bit index out of range: $index" }
        // Parsed as ((raw shr index) and 1) == 1, because the infix calls bind tighter than ==.
        return raw shr index and 1 == 1
    }

    /** [raw] with bit [index] forced to [on]; the rest of the word is left untouched. */
    fun withBit(raw: Int, index: Int, on: Boolean): Int {
        require(index in MIN_BIT_INDEX..MAX_BIT_INDEX) { "Bit index out of range: $index" }
        val mask = 1 shl index
        // The result is masked to 16 bits, so it always stays a valid register value. For example,
        // setting bit 15 of 0x00FF gives 0x80FF.
        return (if (on) raw or mask else raw and mask.inv()) and 0xFFFF
    }

    /**
     * Builds a write-single-register request (function 0x06). The PDU mirrors the request,
     * so a successful response is a byte-for-byte echo of it.
     */
    fun buildWriteSingleRegisterRequest(transactionId: Int, unitId: Int, address: Int, value: Int): ByteArray {
        require(unitId in MIN_UNIT_ID..MAX_UNIT_ID) { "Unit id out of range: $unitId" }
        require(address in 0..MAX_REGISTER_ADDRESS) { "Register address out of range: $address" }
        // Values are raw unsigned words. Signed values have to be converted to 0..0xFFFF by the
        // caller first.
        require(value in 0..0xFFFF) { "Register value out of range: $value" }

        val messageLength = 1 + 5 // unit id + PDU
        val frame = ByteArray(MBAP_HEADER_LENGTH + 5)
        writeUInt16(frame, 0, transactionId and 0xFFFF)
        writeUInt16(frame, 2, PROTOCOL_ID)
        writeUInt16(frame, 4, messageLength)
        frame[6] = unitId.toByte()
        frame[7] = FC_WRITE_SINGLE_REGISTER.toByte()
        writeUInt16(frame, 8, address)
        writeUInt16(frame, 10, value)
        return frame
    }

    /** Builds a write-multiple-registers request (function 0x10) carrying the raw values. */
    fun buildWriteMultipleRegistersRequest(
        transactionId: Int,
        unitId: Int,
        address: Int,
        values: IntArray,
    ): ByteArray {
        require(unitId in MIN_UNIT_ID..MAX_UNIT_ID) { "Unit id out of range: $unitId" }
        require(address in 0..MAX_REGISTER_ADDRESS) { "Register address out of range: $address" }
        require(values.size in 1..MAX_WRITE_QUANTITY) { "Quantity out of range: ${values.size}" }
        // This uses the same end-of-range rule as reads. The last written register must not pass
        // 0xFFFF.
        require(address + values.size - 1 <= MAX_REGISTER_ADDRESS) { "Register range exceeds address space" }
        // Every value is checked before the frame is built, so a bad entry leaves nothing
        // half-written.
        values.forEach { require(it in 0..0xFFFF) { "Register value out of range" } }

        val byteCount = values.size * 2
        // The 6 PDU header bytes are the function code, address (2), quantity (2) and byte count
        // (1). For example, 3 values give byteCount 6, a length field of 13 and a 19-byte frame.
        val messageLength = 1 + 6 + byteCount // unit id + PDU header + register bytes
        val frame = ByteArray(MBAP_HEADER_LENGTH + 6 + byteCount)
        writeUInt16(frame, 0, transactionId and 0xFFFF)
        writeUInt16(frame, 2, PROTOCOL_ID)
        writeUInt16(frame, 4, messageLength)
        frame[6] = unitId.toByte()
        frame[7] = FC_WRITE_MULTIPLE_REGISTERS.toByte()
        writeUInt16(frame, 8, address)
        writeUInt16(frame, 10, values.size)
        // The byte count fits one byte because at most 123 values give 246 bytes.
        frame[12] = byteCount.toByte()
        values.forEachIndexed { i, value -> writeUInt16(frame, 13 + i * 2, value) }
        return frame
    }

    /**
     * Validates a single/multiple write response. Both echo the starting address followed by
     * the register value (single) or the register count (multiple), so [expectedEcho] is the
     * word at PDU offset 3.
     */
    @Throws(ModbusProtocolException::class, ModbusSlaveException::class)
    fun parseWriteResponse(pdu: ByteArray, expectedFunctionCode: Int, expectedAddress: Int, expectedEcho: Int) {
        if (pdu.isEmpty()) throw ModbusProtocolException("Empty PDU")
        val functionCode = pdu[0].toInt() and 0xFF

        if (functionCode == expectedFunctionCode or EXCEPTION_FLAG) {
            if (pdu.size < 2) throw ModbusProtocolException("Truncated exception response")
            throw ModbusSlaveException(pdu[1].toInt() and 0xFF)
        }
        if (functionCode != expectedFunctionCode) {
            throw ModbusProtocolException(
                "Function code mismatch: got 0x%02X, expected 0x%02X".format(functionCode, expectedFunctionCode),
            )
        }
        // A write response needs the function code plus two 16-bit words, which is 5 bytes. Any
        // extra bytes are ignored.
        if (pdu.size < 5) throw ModbusProtocolException("Truncated write response")

        val address = readUInt16(pdu, 1)
        if (address != expectedAddress) {
            throw ModbusProtocolException("Address echo mismatch: got $address, expected $expectedAddress")
        }
        val echo = readUInt16(pdu, 3)
        if (echo != expectedEcho) {
            throw ModbusProtocolException("Write echo mismatch: got $echo, expected $expectedEcho")
        }
    }

    /**
     * Wraps a reply [pdu] in the MBAP header of the request it answers: the server side of
     * [parseMbapHeader], used by the emulated gateway. Length counts the unit id plus the PDU.
     */
    fun buildResponse(transactionId: Int, unitId: Int, pdu: ByteArray): ByteArray {
        val frame = ByteArray(MBAP_HEADER_LENGTH + pdu.size)
        writeUInt16(frame, 0, transactionId and 0xFFFF)
        writeUInt16(frame, 2, PROTOCOL_ID)
        writeUInt16(frame, 4, 1 + pdu.size)
        frame[6] = unitId.toByte()
        pdu.copyInto(frame, MBAP_HEADER_LENGTH)
        return frame
    }

    /** An exception reply PDU: [functionCode] with [EXCEPTION_FLAG] set, then [exceptionCode]. */
    fun buildExceptionPdu(functionCode: Int, exceptionCode: Int): ByteArray =
        byteArrayOf((functionCode or EXCEPTION_FLAG).toByte(), exceptionCode.toByte())

    /**
     * A read-registers reply PDU (0x03 or 0x04): the byte count, then each value big-endian, as
     * [parseReadRegistersResponse] reads it.
     */
    fun buildReadRegistersPdu(functionCode: Int, values: IntArray): ByteArray {
        val pdu = ByteArray(2 + values.size * 2)
        pdu[0] = functionCode.toByte()
        pdu[1] = (values.size * 2).toByte()
        values.forEachIndexed { i, value -> writeUInt16(pdu, 2 + i * 2, value) }
        return pdu
    }

    /** A read-coils reply PDU: the byte count, then the coils packed low bit first. */
    fun buildReadCoilsPdu(coils: BooleanArray): ByteArray {
        val byteCount = (coils.size + 7) / 8
        val pdu = ByteArray(2 + byteCount)
        pdu[0] = FC_READ_COILS.toByte()
        pdu[1] = byteCount.toByte()
        coils.forEachIndexed { i, on ->
            if (on) pdu[2 + i / 8] = (pdu[2 + i / 8].toInt() or (1 shl (i % 8))).toByte()
        }
        return pdu
    }

    /**
     * A write reply PDU (0x05, 0x06, 0x10): the function code, the address and [echo] (the value
     * written, or the register count), as [parseWriteResponse] checks it.
     */
    fun buildWriteEchoPdu(functionCode: Int, address: Int, echo: Int): ByteArray {
        val pdu = ByteArray(5)
        pdu[0] = functionCode.toByte()
        writeUInt16(pdu, 1, address)
        writeUInt16(pdu, 3, echo)
        return pdu
    }

    /** Reinterprets a 16-bit value as signed (two's complement), e.g. -1 for 0xFFFF. */
    fun toInt16(raw: Int): Int = raw.toShort().toInt()

    /**
     * Big-endian read giving 0..65535. The caller must ensure that offset + 1 is within bounds.
     */
    fun readUInt16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    /** Writes [value] big-endian into two bytes at [offset]. */
    fun writeUInt16(bytes: ByteArray, offset: Int, value: Int) {
        // Only the low 16 bits of value are kept. Higher bits are dropped silently.
        bytes[offset] = ((value shr 8) and 0xFF).toByte()
        bytes[offset + 1] = (value and 0xFF).toByte()
    }

    /**
     * Codes not listed here, such as 0x07 or 0x09, fall through to the generic name.
     */
    fun exceptionCodeName(code: Int): String = when (code) {
        0x01 -> "Illegal function"
        0x02 -> "Illegal data address"
        0x03 -> "Illegal data value"
        0x04 -> "Slave device failure"
        0x05 -> "Acknowledge"
        0x06 -> "Slave device busy"
        0x08 -> "Memory parity error"
        0x0A -> "Gateway path unavailable"
        0x0B -> "Gateway target device failed to respond"
        else -> "Unknown exception"
    }
}
