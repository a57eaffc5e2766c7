/*
 * Tests the app's Bluetooth PTT paths, using Robolectric's shadows to play a bonded adapter named
 * Radio1. Helpers bond the device and build a GATT service of writable characteristics. acceptGatt
 * then makes the app's latest GATT connection succeed and offer that service, while SPP output is
 * read from the shadow RFCOMM socket's sink. Each test opens Settings, picks a profile and the
 * device, and presses PTT. It then checks the bytes or text written, the saved settings, or the
 * error shown. Bond before picking, and call acceptGatt only after the app has opened its GATT
 * connection.
 */
package uk.ixnovel.poc.radio

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.ixnovel.poc.radio.bt.RadioPttController

/** Job 5's radio side and jobs 8 to 12, with Robolectric's Bluetooth shadows as the PTT adapter. */
@RunWith(RobolectricTestRunner::class)
class RadioJobsTest : AppTest() {
    /**
     * The application's Bluetooth adapter. Its shadow holds the set of bonded devices.
     */
    private val adapter = ApplicationProvider.getApplicationContext<Application>()
        .getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The name is set through the shadow, so the device menu shows the address followed by Radio1.
     */
    private val device: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Radio1") }
    /**
     * Service UUID for every service built here. The next value is the characteristic the
     * default-profile tests offer.
     */
    private val ffe0 = "0000ffe0-0000-1000-8000-00805f9b34fb"
    private val ffe1 = "0000ffe1-0000-1000-8000-00805f9b34fb"

    /**
     * Replaces the bonded set with this one device. A test that bonds after launch presses Refresh
     * bonded devices, as refreshListsADeviceBondedSinceStart does.
     */
    private fun bond() = shadowOf(adapter).setBondedDevices(setOf(device))

    /**
     * Each UUID given becomes a write-only characteristic. With no arguments the service has no
     * characteristic at all, which the both-profile test uses to force SPP.
     */
    private fun service(vararg characteristics: String) = BluetoothGattService(UUID.fromString(ffe0), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        characteristics.forEach {
            addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(it), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
    }

    /** The adapter accepts the app's GATT connection and offers the service. */
    private fun acceptGatt(service: BluetoothGattService) = shadowOf(shadowOf(device).bluetoothGatts.last()).apply {
        // Uses the last GATT the device handed out, so this must run after the app connects. The
        // service is added before the connection is reported, so discovery can find it.
        addDiscoverableService(service)
        notifyConnection(device.address)
    }

    private fun openSettings() = compose.click("Settings / BLE / gateway")

    /**
     * Opens the dropdown by its label, then picks the entry with the given text.
     */
    private fun pick(menuText: String, label: String) {
        compose.click(label)
        compose.onNodeWithText(menuText).performClick()
    }

    private fun pickDevice() = pick("${device.address} Radio1", "Bluetooth radio (bonded)")

    private fun sppWritten(length: Int): String {
        // The test relies on this socket's shadow sharing its output sink with the socket the app
        // opened for the same SPP_UUID.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(RadioPttController.SPP_UUID)).outputStreamSink
        // Waits until enough bytes are there, then reads exactly that many. For example, 15 is
        // PTT_ON\n (7) plus PTT_OFF\n (8).
        compose.waitFor { sink.available() >= length }
        return String(sink.readNBytes(length))
    }

    private fun holdAndRelease() {
        compose.pttDown()
        compose.pttUp()
    }

    @Test
    fun pickingADeviceUnderTheBleProfileKeysItOverGatt() {
        prepareApp(stub.url)
        bond()
        launch()
        openSettings()
        pickDevice()
        val gatt = acceptGatt(service(ffe1))
        // The status gives the transport, BLE, followed by the device name.
        compose.waitForText("BLE Radio1")
        assertTrue(activity.radioOk.value)
        assertEquals(device.address, activity.settings.btAddress)
        compose.pttDown()
        // latestWrittenBytes holds only the last characteristic write: 1 after the press and 0
        // after the release.
        assertArrayEquals(byteArrayOf(1), gatt.latestWrittenBytes)
        compose.pttUp()
        assertArrayEquals(byteArrayOf(0), gatt.latestWrittenBytes)
    }

    @Test
    fun sppProfileSendsItsTextCommands() {
        val settings = prepareApp(stub.url)
        bond()
        launch()
        openSettings()
        // Picking a profile copies its fields into settings, as the profileId and sppOn assertion
        // shows.
        pick("Classic SPP Kenwood-K1 PTT box", "Radio profile")
        assertEquals("generic-spp-kenwood-k1" to "PTT_ON\n", settings.profileId to settings.sppOn)
        compose.onNodeWithText("Classic SPP Kenwood-K1 PTT box").assertExists()
        pickDevice()
        // SPP in the status shows this profile uses the classic socket, so no acceptGatt call is
        // needed.
        compose.waitForText("SPP Radio1")
        holdAndRelease()
        // Both commands arrive in order on the one socket.
        assertEquals("PTT_ON\nPTT_OFF\n", sppWritten(15))
    }

    @Test
    fun bothProfileFallsBackToSppWithoutThePttCharacteristic() {
        prepareApp(stub.url)
        bond()
        launch()
        openSettings()
        pick("Baofeng-class BT PTT adapter", "Radio profile")
        pickDevice()
        // The offered service lacks the PTT characteristic, so the app is expected to fall back to
        // SPP.
        acceptGatt(service())
        compose.waitForText("SPP Radio1")
        holdAndRelease()
        // Only the first 7 bytes, PTT_ON\n, are read and checked.
        assertEquals("PTT_ON\n", sppWritten(7))
    }

    @Test
    fun invalidBleUuidIsReported() {
        prepareApp(stub.url)
        bond()
        launch()
        openSettings()
        // The bad service UUID goes in before the device is picked. The error is awaited once the
        // connection is accepted.
        compose.onNodeWithText("BLE service UUID (if TRANS_BLE)").performTextReplacement("not-a-uuid")
        pickDevice()
        acceptGatt(service(ffe1))
        compose.waitForText("Invalid BLE UUID in settings")
    }

    @Test
    fun editedCharacteristicUuidIsSavedAndWritten() {
        val ffe2 = "0000ffe2-0000-1000-8000-00805f9b34fb"
        val settings = prepareApp(stub.url)
        bond()
        launch()
        openSettings()
        // The edit is saved to settings at once, before any device is picked.
        compose.onNodeWithText("BLE characteristic UUID").performTextReplacement(ffe2)
        assertEquals(ffe2, settings.bleCharUuid)
        pickDevice()
        // The service offers only the edited characteristic, so the write of 1 shows the new UUID
        // was used.
        val gatt = acceptGatt(service(ffe2))
        compose.waitForText("BLE Radio1")
        compose.pttDown()
        assertArrayEquals(byteArrayOf(1), gatt.latestWrittenBytes)
    }

    @Test
    fun nonHexPttValueIsReportedAndDoesNotCrashThePress() {
        // hexToBytes throws NumberFormatException for "zz", as SharedRulesTest shows. The press
        // must turn that into a message rather than end the test with an exception.
        prepareApp(stub.url).bleOnHex = "zz"
        bond()
        launch()
        openSettings()
        pickDevice()
        acceptGatt(service(ffe1))
        compose.waitForText("BLE Radio1")
        compose.pttDown()
        compose.waitForText("Invalid BLE PTT value in settings")
    }

    @Test
    fun refreshListsADeviceBondedSinceStart() {
        prepareApp(stub.url)
        launch()
        openSettings()
        // Bonding only after launch checks that Refresh rereads the bonded list instead of keeping
        // the one from start.
        bond()
        compose.click("Refresh bonded devices")
        compose.click("Bluetooth radio (bonded)")
        compose.onNodeWithText("${device.address} Radio1").assertExists()
    }

    @Test
    fun savedDeviceIsConnectedAgainAtStart() {
        // With btAddress saved before launch, the app connects to the device at start, without any
        // picking in Settings.
        prepareApp(stub.url).btAddress = device.address
        launch()
        acceptGatt(service(ffe1))
        compose.waitForText("BLE Radio1")
    }

    @Test
    fun closingWhilePttIsHeldReleasesItFirst() {
        prepareApp(stub.url).btAddress = device.address
        launch()
        val gatt = acceptGatt(service(ffe1))
        val radio = peer()
        compose.pttDown()
        compose.waitFor { radio.got("ptt") { it.getString("state") == "down" } }
        // Closing the scenario tears the activity down. Afterwards a ptt up must reach the peer
        // and a 0 must be the last characteristic write.
        scenario.close()
        compose.waitFor { radio.got("ptt") { it.getString("state") == "up" } }
        assertArrayEquals(byteArrayOf(0), gatt.latestWrittenBytes)
    }
}
