package com.cynonex.modbusclient.modbus

import com.cynonex.modbusclient.EMULATOR_UNKNOWN_SLAVE
import com.cynonex.modbusclient.EmulatorBank
import com.cynonex.modbusclient.EmulatorVariable
import com.cynonex.modbusclient.MemoryImage
import com.cynonex.modbusclient.MemoryWrite
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * The emulator on this phone: a Modbus TCP slave on the loopback, at a port the system picks,
 * answering function codes 01, 03, 04, 05, 06 and 16 from an [EmulatorBank]. A unit the bank
 * holds no variable on gets exception 0x0B ([EMULATOR_UNKNOWN_SLAVE]), as a gateway answers for
 * a device behind it that does not respond.
 *
 * The engine reaches it like any other server, through its [host] and the port [start] returns,
 * so every frame shows in the packet log.
 */
class EmulatorGateway {

    /** The bank being served; replaced by [reseed], refilled by [refill]. */
    @Volatile private var bank: EmulatorBank? = null

    /** The listening socket, null until [start] opens one and after [shutdown]. */
    @Volatile private var listening: ServerSocket? = null

    /** The thread accepting connections on [listening]. */
    private var acceptor: Thread? = null

    /** Accepted connections, closed by [shutdown]. */
    private val clients: MutableSet<Socket> = Collections.synchronizedSet(HashSet())

    /** The loopback address the gateway listens on. */
    val host: String
        get() = listening?.inetAddress?.hostAddress ?: "127.0.0.1"

    /** The bank's memory unit, 0 when memory mapping is off or nothing is seeded yet. */
    val memoryUnit: Int
        get() = bank?.memoryUnit ?: 0

    /**
     * Opens the gateway if it is not open yet and returns its port, or 0 when no socket could be
     * opened. Safe to call again: an open gateway keeps its port and its bank; the bank is seeded
     * from [variables] only when there is none.
     */
    @Synchronized
    fun start(variables: List<EmulatorVariable>, memoryUnit: Int): Int {
        if (bank == null) bank = EmulatorBank(variables, memoryUnit = memoryUnit)
        listening?.takeIf { !it.isClosed }?.let { return it.localPort }
        // Bound on a worker thread, since the caller may be the main thread.
        val opened = Ref.ObjectRef<ServerSocket?>()
        thread(name = "emulator-bind") { BindWorker(opened, this)() }.join()
        val socket = opened.element ?: return 0
        listening = socket
        acceptor = thread(isDaemon = true, name = "emulator-accept") { acceptOn(socket) }
        return socket.localPort
    }

    /** Seeds a fresh bank from [variables]: typed values and the motion clock start over. */
    @Synchronized
    fun reseed(variables: List<EmulatorVariable>, memoryUnit: Int) {
        bank = EmulatorBank(variables, memoryUnit = memoryUnit)
    }

    /**
     * Refills the bank from [variables] while running, keeping the memory unit's image. The
     * memory unit itself changes only at the next run; with no bank yet, this seeds one.
     */
    @Synchronized
    fun refill(variables: List<EmulatorVariable>, memoryUnit: Int) {
        val current = bank
        if (current == null) reseed(variables, memoryUnit) else current.refill(variables)
    }

    /** The memory unit's registers and coils, or null before anything is seeded. */
    fun readMemory(): MemoryImage? = bank?.readMemory()

    /** Stores [writes] on the memory unit; nothing happens before anything is seeded. */
    fun writeMemory(writes: List<MemoryWrite>) {
        bank?.writeMemory(writes)
    }

    /** Stops listening and drops every open connection. [start] opens the gateway again. */
    @Synchronized
    fun shutdown() {
        listening?.let { closeQuietly(it) }
        listening = null
        // A socket closed under a blocked accept is released only when that accept returns, so
        // the port is known shut once the accepting thread has ended.
        acceptor?.join()
        acceptor = null
        synchronized(clients) {
            clients.forEach { closeQuietly(it) }
            clients.clear()
        }
    }

    /** A server socket on [address] at a port the system picks, or null when it cannot open. */
    fun openOn(address: InetAddress): ServerSocket? = try {
        ServerSocket(0, BACKLOG, address)
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }

    /** 127.0.0.1, built from its bytes so no name lookup is made. */
    fun ipv4Loopback(): InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

    /**
     * Answers the requests of one connection until the client closes it, sends something that
     * is not Modbus TCP, or the gateway shuts down.
     */
    fun serve(socket: Socket) {
        try {
            socket.tcpNoDelay = true
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            while (true) {
                val header = ByteArray(ModbusProtocol.MBAP_HEADER_LENGTH)
                input.readFully(header)
                val mbap = ModbusProtocol.parseMbapHeader(header)
                val pdu = ByteArray(mbap.remainingBytes)
                input.readFully(pdu)
                output.write(ModbusProtocol.buildResponse(mbap.transactionId, mbap.unitId, answer(mbap.unitId, pdu)))
                output.flush()
            }
        } catch (e: IOException) {
            // The client went away or the gateway shut down: nothing is left to answer.
        } catch (e: ModbusProtocolException) {
            // Not a Modbus TCP frame: the connection is dropped, as a real gateway does.
        } finally {
            clients -= socket
            closeQuietly(socket)
        }
    }

    /** The reply PDU for one request [pdu] addressed to [unitId]. */
    private fun answer(unitId: Int, pdu: ByteArray): ByteArray {
        val functionCode = pdu[0].toInt() and 0xFF
        val store = bank
        if (store == null || !store.knows(unitId)) {
            return ModbusProtocol.buildExceptionPdu(functionCode, EMULATOR_UNKNOWN_SLAVE)
        }
        // Every supported request carries an address and a second word after the function code.
        if (pdu.size < 5) return ModbusProtocol.buildExceptionPdu(functionCode, ILLEGAL_DATA_VALUE)
        val address = ModbusProtocol.readUInt16(pdu, 1)
        val word = ModbusProtocol.readUInt16(pdu, 3)
        return when (functionCode) {
            ModbusProtocol.FC_READ_COILS -> when {
                word !in 1..ModbusProtocol.MAX_COIL_QUANTITY ->
                    ModbusProtocol.buildExceptionPdu(functionCode, ILLEGAL_DATA_VALUE)
                address + word - 1 > ModbusProtocol.MAX_REGISTER_ADDRESS ->
                    ModbusProtocol.buildExceptionPdu(functionCode, ILLEGAL_DATA_ADDRESS)
                else -> ModbusProtocol.buildReadCoilsPdu(store.readCoils(unitId, address, word))
            }
            ModbusProtocol.FC_READ_HOLDING_REGISTERS, ModbusProtocol.FC_READ_INPUT_REGISTERS -> when {
                word !in 1..ModbusProtocol.MAX_REGISTER_QUANTITY ->
                    ModbusProtocol.buildExceptionPdu(functionCode, ILLEGAL_DATA_VALUE)
                address + word - 1 > ModbusProtocol.MAX_REGISTER_ADDRESS ->
                    ModbusProtocol.buildExceptionPdu(functionCode, ILLEGAL_DATA_ADDRESS)
                // Holding and input registers share one plane in the bank.
                else -> ModbusProtocol.buildReadRegistersPdu(functionCode, store.readRegisters(unitId, address, word))
            }
            ModbusProtocol.FC_WRITE_SINGLE_COIL -> {
                if (word != ModbusProtocol.COIL_ON && word != ModbusProtocol.COIL_OFF) {
                    ModbusProtocol.buildExceptionPdu(functionCode, ILLEGAL_DATA_VALUE)
                } else {
                    store.writeCoil(unitId, address, word == ModbusProtocol.COIL_ON)
                    ModbusProtocol.buildWriteEchoPdu(functionCode, address, word)
                }
            }
            ModbusProtocol.FC_WRITE_SINGLE_REGISTER -> {
                store.writeRegisters(unitId, address, intArrayOf(word))
                ModbusProtocol.buildWriteEchoPdu(functionCode, address, word)
            }
            ModbusProtocol.FC_WRITE_MULTIPLE_REGISTERS -> when {
                // Quantity, then a byte count of two per register, then the registers themselves.
                word !in 1..ModbusProtocol.MAX_WRITE_QUANTITY || pdu.size < 6 + word * 2 ||
                    (pdu[5].toInt() and 0xFF) != word * 2 ->
                    ModbusProtocol.buildExceptionPdu(functionCode, ILLEGAL_DATA_VALUE)
                address + word - 1 > ModbusProtocol.MAX_REGISTER_ADDRESS ->
                    ModbusProtocol.buildExceptionPdu(functionCode, ILLEGAL_DATA_ADDRESS)
                else -> {
                    store.writeRegisters(unitId, address, IntArray(word) { ModbusProtocol.readUInt16(pdu, 6 + it * 2) })
                    ModbusProtocol.buildWriteEchoPdu(functionCode, address, word)
                }
            }
            else -> ModbusProtocol.buildExceptionPdu(functionCode, ILLEGAL_FUNCTION)
        }
    }

    /** Serves each accepted connection on its own thread until the socket is closed. */
    private fun acceptOn(server: ServerSocket) {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                return
            }
            clients += socket
            thread(isDaemon = true, name = "emulator-serve") { ServeSocketTask(this, socket)() }
        }
    }

    private fun closeQuietly(closeable: AutoCloseable) {
        try {
            closeable.close()
        } catch (_: Exception) {
            // already closed; nothing to tidy
        }
    }

    private companion object {
        const val BACKLOG = 8
        const val ILLEGAL_FUNCTION = 0x01
        const val ILLEGAL_DATA_ADDRESS = 0x02
        const val ILLEGAL_DATA_VALUE = 0x03
    }
}
