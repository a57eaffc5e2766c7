/*
 * Drives push-to-talk on a paired Bluetooth radio over either BLE GATT or SPP RFCOMM. connect()
 * first tears down any earlier link, then picks the transport from profile.transport. BLE advances
 * through GATT callbacks from connection to service discovery to storing the PTT characteristic.
 * SPP opens its socket on a single-thread executor, and setPtt queues SPP commands on that same
 * executor so writes follow the connect in order. The connected flag, gatt, pttChar and SPP stream
 * are shared by the caller, the GATT callback thread and the executor.
 */
package uk.ixnovel.poc.radio.bt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import uk.ixnovel.poc.radio.shared.RadioProfile

/**
 * Sends PTT to a paired two-way radio via:
 * - BLE GATT write (profile.ble characteristic)
 * - SPP RFCOMM (profile ASCII commands)
 */
class RadioPttController(private val context: Context) {

    /**
     * May be invoked from the caller's thread, the GATT binder thread or the io executor, so UI
     * implementations have to post to the main thread themselves.
     */
    interface Listener {
        fun onRadioState(connected: Boolean, detail: String)
    }

    var listener: Listener? = null

    /**
     * Read at different times: connect uses transport immediately, but onServicesDiscovered and
     * setPtt read UUIDs and values when they run, so a later change affects them.
     */
    @Volatile
    var profile: RadioProfile = RadioProfile("generic-ble-ffe0", "Generic", "both")

    /**
     * Null when the device has no Bluetooth service; the lookup helpers then return empty results.
     */
    private val adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    private var gatt: BluetoothGatt? = null
    private var pttChar: BluetoothGattCharacteristic? = null
    private var sppSocket: BluetoothSocket? = null
    private var sppOut: OutputStream? = null
    /**
     * A single thread serialises blocking SPP connects and writes, keeping them off the caller's
     * thread.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val connected = AtomicBoolean(false)

    fun isConnected(): Boolean = connected.get()

    /**
     * The "disconnected" callback from disconnect() is emitted before the new connecting state.
     * Matching is case-insensitive; any other value, such as "both", tries BLE with SPP fallback.
     */
    fun connect(device: BluetoothDevice) {
        disconnect()
        val tr = profile.transport.lowercase()
        when {
            tr == "spp" -> connectSpp(device)
            tr == "ble" -> connectBle(device)
            else -> connectBle(device, fallbackSpp = true)
        }
    }

    private fun connectBle(device: BluetoothDevice, fallbackSpp: Boolean = false) {
        listener?.onRadioState(false, "BLE connecting ${device.address}")
        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces LE on dual-mode
        // radios.
        gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        connected.set(false)
                        pttChar = null
                        listener?.onRadioState(false, "BLE disconnected")
                        // Fallback happens only when the disconnect carries a non-success status,
                        // i.e. a failed or dropped link.
                        if (fallbackSpp && status != BluetoothGatt.GATT_SUCCESS) connectSpp(device)
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // UUIDs are parsed only at discovery time; bad text stops setup but leaves the
                // GATT link open.
                val svcUuid = uuidOrNull(profile.ble.service)
                val chUuid = uuidOrNull(profile.ble.pttCharacteristic)
                if (svcUuid == null || chUuid == null) {
                    listener?.onRadioState(false, "Invalid BLE UUID in settings")
                    return
                }
                val ch = g.getService(svcUuid)?.getCharacteristic(chUuid)
                if (ch == null) {
                    listener?.onRadioState(false, "PTT characteristic not found")
                    if (fallbackSpp) {
                        // The GATT client is closed before trying SPP so both links are not held
                        // at once.
                        g.close()
                        connectSpp(device)
                    }
                    return
                }
                // pttChar is set before the flag so setPtt never sees connected with a null
                // characteristic.
                pttChar = ch
                connected.set(true)
                listener?.onRadioState(true, "BLE ${device.name ?: device.address}")
            }
        }, BluetoothDevice.TRANSPORT_LE)
    }

    private fun connectSpp(device: BluetoothDevice) {
        listener?.onRadioState(false, "SPP connecting ${device.address}")
        io.execute {
            try {
                val sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // An active device scan slows RFCOMM connects, so it is cancelled before the
                // blocking connect().
                adapter?.cancelDiscovery()
                sock.connect()
                // A connect queued before this one may have stored its socket already; close it.
                try {
                    sppSocket?.close()
                } catch (_: Exception) {
                }
                sppSocket = sock
                sppOut = sock.outputStream
                connected.set(true)
                listener?.onRadioState(true, "SPP ${device.name ?: device.address}")
            } catch (e: Exception) {
                Log.w(TAG, "SPP connect failed", e)
                connected.set(false)
                listener?.onRadioState(false, "SPP failed: ${e.message}")
            }
        }
    }

    /**
     * Does nothing until connected. BLE takes priority and writes synchronously on the caller's
     * thread; for example down=true with "01" writes [0x01].
     */
    fun setPtt(down: Boolean) {
        if (!connected.get()) return
        val ble = pttChar
        val g = gatt
        if (ble != null && g != null) {
            val code = if (down) profile.ble.pttOnValueHex else profile.ble.pttOffValueHex
            ble.value = try {
                hexToBytes(code)
            } catch (_: NumberFormatException) {
                // Reports connected=true because the link itself is still up.
                listener?.onRadioState(true, "Invalid BLE PTT value in settings")
                return
            }
            g.writeCharacteristic(ble)
            return
        }
        // The command is chosen on the caller's thread and written on io, so presses and releases
        // go out in call order.
        val out = sppOut
        if (out != null) {
            val cmd = if (down) profile.sppPttOn else profile.sppPttOff
            io.execute {
                try {
                    out.write(cmd.toByteArray(Charsets.UTF_8))
                    out.flush()
                } catch (e: Exception) {
                    Log.w(TAG, "SPP write failed", e)
                    listener?.onRadioState(false, "SPP write failed")
                }
            }
        }
    }

    /**
     * The flag is cleared first so concurrent setPtt calls stop sending. Both transports are
     * closed regardless of which was used, and close errors are ignored.
     */
    fun disconnect() {
        connected.set(false)
        try {
            gatt?.close()
        } catch (_: Exception) {
        }
        gatt = null
        pttChar = null
        try {
            sppOut?.close()
        } catch (_: Exception) {
        }
        try {
            sppSocket?.close()
        } catch (_: Exception) {
        }
        sppOut = null
        sppSocket = null
        listener?.onRadioState(false, "disconnected")
    }

    /**
     * A SecurityException, such as one raised without the Bluetooth connect permission, yields an
     * empty list.
     */
    fun bondedDevices(): List<BluetoothDevice> {
        val a = adapter ?: return emptyList()
        return try {
            a.bondedDevices?.toList() ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /**
     * getRemoteDevice throws on a malformed address, which maps to null here.
     */
    fun deviceByAddress(address: String): BluetoothDevice? =
        try {
            adapter?.getRemoteDevice(address)
        } catch (_: Exception) {
            null
        }

    companion object {
        private const val TAG = "RadioPtt"
        /**
         * The standard Serial Port Profile UUID.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

        fun uuidOrNull(s: String): UUID? = try {
            UUID.fromString(s.trim())
        } catch (_: Exception) {
            null
        }

        /**
         * Removes spaces and every "0x" anywhere, then parses pairs: "0x01 0x00" becomes "0100"
         * and then [0x01, 0x00]. "123" gives [0x12] because the odd digit is dropped, "1" gives
         * [0x00], and empty input gives [0x01]. "ff" becomes 0xFF. A non-hex pair throws
         * NumberFormatException, which setPtt catches.
         */
        fun hexToBytes(hex: String): ByteArray {
            val clean = hex.replace(" ", "").replace("0x", "", ignoreCase = true)
            if (clean.isEmpty()) return byteArrayOf(0x01)
            val len = clean.length / 2
            val out = ByteArray(len.coerceAtLeast(1))
            for (i in 0 until len) {
                out[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            return out
        }
    }
}
