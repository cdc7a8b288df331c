/*
 * STAND-IN, not part of the app: a small Modbus TCP device for tests and the start command.
 * It plays the field device (a PLC) that the panel polls, on 127.0.0.1 only, and hands the
 * protocol work to the j2mod library (com.ghgande:j2mod, test scope). It serves a few holding
 * registers, input registers, coils and discrete inputs for one unit id and records what was
 * written to it.
 */
package com.cynonex.modbusclient.stubs

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage
import com.ghgande.j2mod.modbus.procimg.SimpleRegister
import com.ghgande.j2mod.modbus.slave.ModbusSlave
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A Modbus TCP device on 127.0.0.1 serving [size] of each table for [unitId].
 * Holding register i starts at [holdingStart] + i, input register i at 1000 + i, coil i is on
 * for even i, discrete input i for odd i. [writes] lists each write as "HR addr=value" or
 * "CO addr=0|1", in order.
 */
class ModbusDevice(
    val unitId: Int = 1,
    private val size: Int = 16,
    private val holdingStart: Int = 100,
    requestedPort: Int = 0,
) : AutoCloseable {

    /** The loopback address the device listens on. */
    val host: String = "127.0.0.1"

    /** The TCP port: the one asked for, or a free one picked when 0. */
    val port: Int = if (requestedPort != 0) requestedPort else ServerSocket(0, 1, InetAddress.getByName(host)).use { it.localPort }

    /** What was written to the device, oldest first. */
    val writes: MutableList<String> = CopyOnWriteArrayList()

    private val image = SimpleProcessImage(unitId)
    private var slave: ModbusSlave? = null

    /** False while the tables are filled, so that only clients' writes are recorded. */
    private var recording = false

    init {
        for (i in 0 until size) {
            image.addRegister(RecordingRegister(i, holdingStart + i))
            image.addInputRegister(SimpleInputRegister(1000 + i))
            image.addDigitalOut(RecordingCoil(i, i % 2 == 0))
            image.addDigitalIn(SimpleDigitalIn(i % 2 == 1))
        }
        recording = true
    }

    /** Holding register [address] as the device holds it now. */
    fun holding(address: Int): Int = image.getRegister(address).toUnsignedShort()

    /** Coil [address] as the device holds it now. */
    fun coil(address: Int): Boolean = image.getDigitalOut(address).isSet

    /** Starts listening; returns this device. */
    fun start(): ModbusDevice {
        val s = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName(host), port, 4, false)
        s.addProcessImage(unitId, image)
        s.open()
        slave = s
        return this
    }

    override fun close() {
        slave?.let { ModbusSlaveFactory.close(it) }
        slave = null
    }

    private inner class RecordingRegister(private val address: Int, value: Int) : SimpleRegister(value) {
        private fun record() {
            if (recording) writes += "HR $address=${toUnsignedShort()}"
        }

        override fun setValue(v: Int) {
            super.setValue(v)
            record()
        }

        override fun setValue(v: Short) {
            super.setValue(v)
            record()
        }

        override fun setValue(bytes: ByteArray) {
            super.setValue(bytes)
            record()
        }
    }

    private inner class RecordingCoil(private val address: Int, on: Boolean) : SimpleDigitalOut(on) {
        override fun set(b: Boolean) {
            super.set(b)
            if (recording) writes += "CO $address=${if (b) 1 else 0}"
        }
    }
}
