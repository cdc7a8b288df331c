/*
 * Sends Modbus/TCP requests over one blocking socket and returns decoded replies. Each public read
 * or write takes a new transaction id, has ModbusProtocol build the frame, and calls transact.
 * transact writes the frame, reads frames until one carries that id, and returns the bytes after
 * the header for ModbusProtocol to check. connect must succeed first, or transact throws
 * IOException. The socket and stream fields are mutable state shared by every call, with no
 * synchronisation.
 */
package com.cynonex.modbusclient.modbus

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Blocking Modbus/TCP client (MBAP). One connection to one gateway.
 *
 * Every method is a full request/response round trip. Run it off the main thread.
 */
class ModbusTcpClient(
    private val host: String,
    private val port: Int,
    private val connectTimeoutMs: Int = 3_000,
    private val responseTimeoutMs: Int = 1_000,
    /** Optional hook that sees every frame crossing the wire (bus console). */
    private val frameListener: FrameListener? = null,
) : AutoCloseable {

    /** Hook for the developer/debug console. Called with raw MBAP frames. */
    fun interface FrameListener {
        /**
         * outgoing is true for a request just written and false for a frame read back, where bytes
         * is the header followed by the rest of the frame.
         */
        fun onFrame(outgoing: Boolean, bytes: ByteArray)
    }

    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: OutputStream? = null
    private val transactionCounter = AtomicInteger(0)

    val isConnected: Boolean
        get() = socket?.let { it.isConnected && !it.isClosed } ?: false

    fun connect() {
        // Dropping any earlier socket first lets connect also serve as a reconnect.
        close()
        val s = Socket()
        s.tcpNoDelay = true
        // This bounds every blocking read, and transact turns a timeout while reading a header
        // into ModbusTimeoutException.
        s.soTimeout = responseTimeoutMs
        s.connect(InetSocketAddress(host, port), connectTimeoutMs)
        // The fields are set only after connect returns, so a failed connect leaves them null from
        // the close above.
        socket = s
        input = DataInputStream(s.getInputStream())
        output = s.getOutputStream()
    }

    /** Read registers with [functionCode]. Returns one int per register. */
    fun readRegisters(unitId: Int, functionCode: Int, startAddress: Int,
                      quantity: Int = 1): IntArray {
        val txId = nextTransactionId()
        val request = ModbusProtocol.buildReadRegistersRequest(
            txId, unitId, functionCode, startAddress, quantity)
        val response = transact(request, txId, unitId)
        return ModbusProtocol.parseReadRegistersResponse(response, functionCode, quantity)
    }

    /** Read coils. */
    fun readCoils(unitId: Int, startAddress: Int, quantity: Int = 1): BooleanArray {
        val txId = nextTransactionId()
        val request = ModbusProtocol.buildReadCoilsRequest(txId, unitId, startAddress, quantity)
        val response = transact(request, txId, unitId)
        return ModbusProtocol.parseReadCoilsResponse(response, quantity)
    }

    /** Write one coil (function 5). */
    fun writeSingleCoil(unitId: Int, address: Int, on: Boolean) {
        val txId = nextTransactionId()
        val request = ModbusProtocol.buildWriteSingleCoilRequest(txId, unitId, address, on)
        val response = transact(request, txId, unitId)
        // A write reply echoes the address and value, so the coil is compared as its wire constant
        // rather than as a Boolean.
        ModbusProtocol.parseWriteResponse(
            response, ModbusProtocol.FC_WRITE_SINGLE_COIL, address, if (on) ModbusProtocol.COIL_ON else ModbusProtocol.COIL_OFF)
    }

    /** Write one holding register (function 6). */
    fun writeSingleRegister(unitId: Int, address: Int, value: Int) {
        val txId = nextTransactionId()
        val request = ModbusProtocol.buildWriteSingleRegisterRequest(txId, unitId, address, value)
        val response = transact(request, txId, unitId)
        ModbusProtocol.parseWriteResponse(response, ModbusProtocol.FC_WRITE_SINGLE_REGISTER, address, value)
    }

    /** Write several holding registers (function 16). */
    fun writeMultipleRegisters(unitId: Int, address: Int, values: IntArray) {
        val txId = nextTransactionId()
        val request = ModbusProtocol.buildWriteMultipleRegistersRequest(txId, unitId, address,
                                                                        values)
        val response = transact(request, txId, unitId)
        // For function 16 the echo carries the register count, not the values.
        ModbusProtocol.parseWriteResponse(response, ModbusProtocol.FC_WRITE_MULTIPLE_REGISTERS,
                                          address, values.size)
    }

    /**
     * The id is masked to 16 bits: the counter starts at 0, so the first id is 1, and after 65535
     * the next value is 65536 and 0xFFFF = 0, then 1.
     */
    private fun nextTransactionId(): Int = transactionCounter.incrementAndGet() and 0xFFFF

    private fun transact(request: ByteArray, transactionId: Int, unitId: Int): ByteArray {
        val out = output ?: throw IOException("Not connected")
        val inp = input ?: throw IOException("Not connected")
        out.write(request)
        out.flush()
        frameListener?.onFrame(true, request)

        // Read until we see the matching transaction id, or time out.
        val deadline = System.currentTimeMillis() + responseTimeoutMs
        // The deadline is checked only after a frame with another id, while each single read is
        // bounded separately by soTimeout.
        while (true) {
            // The MBAP header is 7 bytes.
            val header = ByteArray(ModbusProtocol.MBAP_HEADER_LENGTH)
            try {
                inp.readFully(header)
            } catch (e: SocketTimeoutException) {
                throw ModbusTimeoutException("No reply within $responseTimeoutMs ms")
            }
            val mbap = ModbusProtocol.parseMbapHeader(header)
            val pduRest = ByteArray(mbap.remainingBytes)
            // A timeout here is not converted and reaches callers as SocketTimeoutException, and a
            // stream that ends early gives EOFException.
            inp.readFully(pduRest)
            // Frames are reported before the id check, so skipped frames reach the listener too.
            frameListener?.onFrame(false, header + pduRest)

            // A reply for another transaction id: skip it and keep reading.
            if (mbap.transactionId != transactionId) {
                // Mismatched frames, such as a late reply to an earlier request, are read and
                // discarded until the deadline passes.
                if (System.currentTimeMillis() > deadline) {
                    throw ModbusTimeoutException("No response for transaction $transactionId")
                }
                continue
            }
            // A matching id from the wrong unit is an error rather than a frame to skip.
            if (mbap.unitId != unitId) {
                throw ModbusProtocolException(
                    "Unit id mismatch: got ${mbap.unitId}, expected $unitId")
            }
            return pduRest
        }
    }

    override fun close() {
        // Each close is guarded separately, so one failure does not skip the rest. Nulling the
        // fields makes later requests fail with "Not connected", and close can run repeatedly.
        try { input?.close() } catch (_: IOException) {}
        try { output?.close() } catch (_: IOException) {}
        try { socket?.close() } catch (_: IOException) {}
        input = null
        output = null
        socket = null
    }
}
