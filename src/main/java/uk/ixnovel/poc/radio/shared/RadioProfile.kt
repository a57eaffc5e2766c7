/*
 * Settings for one radio profile, including a BleUuids value and newline-terminated text commands
 * that turn push-to-talk on and off.
 */
package uk.ixnovel.poc.radio.shared

data class RadioProfile(
    val id: String,
    val name: String,
    val transport: String,
    val ble: BleUuids = BleUuids(),
    val sppPttOn: String = "PTT_ON\n",
    val sppPttOff: String = "PTT_OFF\n",
    val notes: String = "",
)
