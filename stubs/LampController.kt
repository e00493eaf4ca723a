package com.example.letsabt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

/**
 * Stand-in for a device: the lamp controller at the far end of the app's SPP link. It takes the
 * RFCOMM socket that the app connected through (Robolectric's ShadowBluetoothSocket streams),
 * hands on what the app wrote to it and writes to the app what it is given. It makes up no
 * answers of its own.
 */
object LampController {
    internal val sockets = mutableListOf<BluetoothSocket>()
    internal val refused = mutableSetOf<String>()

    private val socket: BluetoothSocket?
        get() = sockets.lastOrNull { it.isConnected }

    /** The next connect to the device at [address] fails, as when it is out of range. */
    fun refuseNextConnect(address: String) {
        refused += address
    }

    /** What the app has written since the last call. */
    fun received(): String {
        val sink = shadowOf(socket ?: return "").outputStreamSink
        return String(ByteArray(sink.available()).also { sink.read(it) })
    }

    fun send(text: String) {
        val feeder = shadowOf(socket ?: error("No connected socket")).inputStreamFeeder
        feeder.write(text.toByteArray())
        feeder.flush()
    }

    /** The lamp controller is switched off, or out of range: its end of the link closes. */
    fun powerOff() {
        shadowOf(socket ?: error("No connected socket")).inputStreamFeeder.close()
    }
}

/**
 * Stand-in for the phone's Bluetooth stack, installed by robolectric.properties: each
 * createRfcommSocketToServiceRecord gives a new socket, as on a phone, where Robolectric's own
 * shadow gives all devices one socket that can't connect again once closed.
 */
@Implements(BluetoothDevice::class)
class PhoneBluetoothDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        if (LampController.refused.remove(device.address)) {
            shadowOf(socket).setConnectException(IOException("No answer from ${device.address}"))
            socket.close()
        }
        LampController.sockets += socket
        return socket
    }
}

/**
 * Stand-in for the phone's RFCOMM socket, installed by robolectric.properties: a read on a link
 * whose far end has closed fails with an IOException, as on a phone, where Robolectric's own
 * shadow returns -1. Each call gives the same stream.
 */
@Implements(BluetoothSocket::class)
class PhoneBluetoothSocket : ShadowBluetoothSocket() {
    private var stream: InputStream? = null

    @Implementation
    override fun getInputStream(): InputStream {
        return stream ?: object : FilterInputStream(super.getInputStream()) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val count = super.read(b, off, len)
                if (count < 0) throw IOException("Link closed, read returned $count")
                return count
            }
        }.also { stream = it }
    }
}
