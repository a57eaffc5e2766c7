package uk.ixnovel.poc.radio.shared

/** BLE PTT characteristic — user-configurable in Settings after capturing adapter UUIDs. */
data class BleUuids(
    val service: String = "0000ffe0-0000-1000-8000-00805f9b34fb",
    val pttCharacteristic: String = "0000ffe1-0000-1000-8000-00805f9b34fb",
    val pttOnValueHex: String = "01",
    val pttOffValueHex: String = "00",
)
