/*
 * Stores the radio app's configuration in one private SharedPreferences file. Each property reads
 * its own key with a built-in default and writes through apply(), so saves happen in the
 * background. Setters for URLs, UUIDs and BLE hex values trim their input, while the SPP command
 * strings are stored exactly as given. applyProfile spreads a RadioProfile across the individual
 * keys, and activeProfile rebuilds a profile from the stored id with those individually stored
 * values laid over it.
 */
package uk.ixnovel.poc.radio

import android.content.Context
import android.content.SharedPreferences
import uk.ixnovel.poc.radio.shared.BleUuids
import uk.ixnovel.poc.radio.shared.DefaultProfiles
import uk.ixnovel.poc.radio.shared.Protocol
import uk.ixnovel.poc.radio.shared.RadioProfile

class AppSettings(context: Context) {
    /**
     * getSharedPreferences returns the same instance for the same name within a process, so
     * several AppSettings objects see each other's writes.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("shob_radio", Context.MODE_PRIVATE)

    /**
     * The elvis repeats the default only because getString is declared nullable.
     */
    var gatewayUrl: String
        get() = prefs.getString(KEY_GATEWAY, "https://gateway.example") ?: "https://gateway.example"
        set(v) = prefs.edit().putString(KEY_GATEWAY, v.trim()).apply()

    /**
     * The WireGuard fallback gateway, used when the configured one fails its health check.
     */
    var fallbackUrl: String
        get() = prefs.getString(KEY_FALLBACK, Protocol.FALLBACK_WG) ?: Protocol.FALLBACK_WG
        set(v) = prefs.edit().putString(KEY_FALLBACK, v.trim()).apply()

    var channelId: String
        get() = prefs.getString(KEY_CHANNEL, "ch1") ?: "ch1"
        set(v) = prefs.edit().putString(KEY_CHANNEL, v).apply()

    var zoneName: String
        get() = prefs.getString(KEY_ZONE, "Ops") ?: "Ops"
        set(v) = prefs.edit().putString(KEY_ZONE, v).apply()

    var profileId: String
        get() = prefs.getString(KEY_PROFILE, "generic-ble-ffe0") ?: "generic-ble-ffe0"
        set(v) = prefs.edit().putString(KEY_PROFILE, v).apply()

    /**
     * The default comes from a freshly built BleUuids(), so it follows whatever that class
     * declares as its service default.
     */
    var bleServiceUuid: String
        get() = prefs.getString(KEY_BLE_SVC, BleUuids().service) ?: BleUuids().service
        set(v) = prefs.edit().putString(KEY_BLE_SVC, v.trim()).apply()

    var bleCharUuid: String
        get() = prefs.getString(KEY_BLE_CHAR, BleUuids().pttCharacteristic) ?: BleUuids().pttCharacteristic
        set(v) = prefs.edit().putString(KEY_BLE_CHAR, v.trim()).apply()

    /**
     * Stored as free text with no validation here; a malformed value is caught only when
     * RadioPttController parses it in setPtt.
     */
    var bleOnHex: String
        get() = prefs.getString(KEY_BLE_ON, "01") ?: "01"
        set(v) = prefs.edit().putString(KEY_BLE_ON, v.trim()).apply()

    var bleOffHex: String
        get() = prefs.getString(KEY_BLE_OFF, "00") ?: "00"
        set(v) = prefs.edit().putString(KEY_BLE_OFF, v.trim()).apply()

    /**
     * Not trimmed, so the trailing newline in values such as "PTT_ON\n" survives; trimming would
     * strip the line terminator the radio reads.
     */
    var sppOn: String
        get() = prefs.getString(KEY_SPP_ON, "PTT_ON\n") ?: "PTT_ON\n"
        set(v) = prefs.edit().putString(KEY_SPP_ON, v).apply()

    var sppOff: String
        get() = prefs.getString(KEY_SPP_OFF, "PTT_OFF\n") ?: "PTT_OFF\n"
        set(v) = prefs.edit().putString(KEY_SPP_OFF, v).apply()

    /**
     * No default; assigning null makes SharedPreferences remove the key, so the getter returns
     * null again.
     */
    var btAddress: String?
        get() = prefs.getString(KEY_BT_ADDR, null)
        set(v) = prefs.edit().putString(KEY_BT_ADDR, v).apply()

    var btName: String?
        get() = prefs.getString(KEY_BT_NAME, null)
        set(v) = prefs.edit().putString(KEY_BT_NAME, v).apply()

    /**
     * An unknown profileId falls back to the first catalogue entry. Only the BLE and SPP fields
     * are replaced by stored values, so for id "generic-ble-ffe0" the transport and name come from
     * the catalogue while user-edited UUIDs and commands win.
     */
    fun activeProfile(): RadioProfile {
        val base = DefaultProfiles.all.find { it.id == profileId } ?: DefaultProfiles.all.first()
        return base.copy(
            ble = BleUuids(bleServiceUuid, bleCharUuid, bleOnHex, bleOffHex),
            sppPttOn = sppOn,
            sppPttOff = sppOff,
        )
    }

    /**
     * Each assignment is its own edit().apply(), so the seven keys are written one after another
     * rather than in one commit; UUID and hex values pass through the trimming setters.
     */
    fun applyProfile(profile: RadioProfile) {
        profileId = profile.id
        bleServiceUuid = profile.ble.service
        bleCharUuid = profile.ble.pttCharacteristic
        bleOnHex = profile.ble.pttOnValueHex
        bleOffHex = profile.ble.pttOffValueHex
        sppOn = profile.sppPttOn
        sppOff = profile.sppPttOff
    }

    /**
     * Renaming any key leaves previously saved values unread, and the getters fall back to
     * defaults.
     */
    companion object {
        private const val KEY_GATEWAY = "gateway_url"
        private const val KEY_FALLBACK = "fallback_url"
        private const val KEY_CHANNEL = "channel_id"
        private const val KEY_ZONE = "zone_name"
        private const val KEY_PROFILE = "profile_id"
        private const val KEY_BLE_SVC = "ble_svc"
        private const val KEY_BLE_CHAR = "ble_char"
        private const val KEY_BLE_ON = "ble_on"
        private const val KEY_BLE_OFF = "ble_off"
        private const val KEY_SPP_ON = "spp_on"
        private const val KEY_SPP_OFF = "spp_off"
        private const val KEY_BT_ADDR = "bt_addr"
        private const val KEY_BT_NAME = "bt_name"
    }
}
