// Stand-in for the GPS/RTK receiver paired over Bluetooth SPP, a device that can't be had here,
// on Robolectric's Bluetooth shadows. Not part of the app.
package com.example.easy_rtk_connect.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Pairs a device named [name] at [address] (bonded, so step 2 lists it) and answers the app's SPP
 * socket: while the link is open, sends [nmeaLines] one each [periodMillis], round and round, and
 * keeps every byte the app writes (the RTCM). Under Robolectric every RFCOMM socket is one shared
 * socket that stays closed once closed: when the app closes its link, this has Robolectric make a
 * fresh one and feeds that, as a receiver that is still on takes the next connection.
 */
class GpsReceiverStub(
    name: String,
    val address: String,
    private val nmeaLines: List<String>,
    private val periodMillis: Long = 200
) : Closeable {
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
    @Volatile private var socket: BluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
    private var linked = false
    /** How many of the app's links have ended since the start. */
    @Volatile var linksEnded = 0
        private set
    private val received = ByteArrayOutputStream()
    @Volatile private var running = true

    fun pair(context: Context): GpsReceiverStub {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setBondedDevices(setOf(device))
        return this
    }

    fun start(): GpsReceiverStub {
        thread(isDaemon = true, name = "gps-receiver-nmea") {
            var index = 0
            while (running) {
                if (linked && !socket.isConnected) {
                    // The app closed its link: its reads end, and its next socket is a fresh one.
                    shadowOf(socket).inputStreamFeeder.close()
                    ShadowBluetoothDevice.reset()
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    linksEnded++
                }
                linked = socket.isConnected
                if (linked) try {
                    val feeder = shadowOf(socket).inputStreamFeeder
                    feeder.write((nmeaLines[index % nmeaLines.size] + "\r\n").toByteArray(Charsets.US_ASCII))
                    feeder.flush()
                    index++
                } catch (e: IOException) {
                    // The app's reader thread changed; the next write goes on.
                }
                Thread.sleep(periodMillis)
            }
        }
        thread(isDaemon = true, name = "gps-receiver-rtcm") {
            val buffer = ByteArray(1024)
            while (running) {
                // Reads only what is there, so that a fresh socket's bytes are not kept waiting.
                val sink = shadowOf(socket).outputStreamSink
                val read = try { if (sink.available() > 0) sink.read(buffer) else 0 } catch (e: IOException) { 0 }
                if (read > 0) synchronized(received) { received.write(buffer, 0, read) } else Thread.sleep(20)
            }
        }
        return this
    }

    /** Every byte the app wrote to the receiver so far. */
    fun receivedBytes(): ByteArray = synchronized(received) { received.toByteArray() }

    /** Whether the app's SPP link is open. */
    val appConnected: Boolean get() = socket.isConnected

    /** Makes the app's next connect() fail, as a receiver that is off does. */
    fun refuseConnect() {
        shadowOf(socket).setConnectException(IOException("read failed, socket might closed or timeout"))
        socket.close()
    }

    override fun close() {
        running = false
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
