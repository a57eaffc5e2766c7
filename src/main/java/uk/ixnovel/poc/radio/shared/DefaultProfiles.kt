package uk.ixnovel.poc.radio.shared

/**
 * Built-in adapter profiles, with transport "ble", "spp" or "both". Only the Quansheng entry sets
 * its own ble UUIDs (FFF0/FFF1). The others leave that argument unset, and its note says to
 * override them in Settings.
 */
object DefaultProfiles {
    val all = listOf(
        RadioProfile(
            id = "generic-ble-ffe0",
            name = "Generic BLE UART (FFE0/FFE1)",
            transport = "ble",
            notes = "Common Chinese BT-PTT / HM-10 style adapters",
        ),
        RadioProfile(
            id = "generic-spp-kenwood-k1",
            name = "Classic SPP Kenwood-K1 PTT box",
            transport = "spp",
            notes = "Text commands PTT_ON / PTT_OFF over Bluetooth SPP",
        ),
        RadioProfile(
            id = "quansheng-ble-ptt",
            name = "Quansheng-class BLE PTT",
            transport = "ble",
            ble = BleUuids(
                service = "0000fff0-0000-1000-8000-00805f9b34fb",
                pttCharacteristic = "0000fff1-0000-1000-8000-00805f9b34fb",
                pttOnValueHex = "01",
                pttOffValueHex = "00",
            ),
            notes = "Placeholder UUIDs — override in Settings after sniffing your adapter",
        ),
        RadioProfile(
            id = "baofeng-bt-ptt",
            name = "Baofeng-class BT PTT adapter",
            transport = "both",
            notes = "Tries BLE first, falls back to SPP text commands",
        ),
    )
}
