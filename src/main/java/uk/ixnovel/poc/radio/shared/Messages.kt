/*
 * Builds and parses the JSON text messages exchanged with the radio server. The builders return
 * serialized strings tagged with a "type" field and leave out optional keys whose argument is
 * null. The parsers take raw text and never throw: on unreadable input they return null, an empty
 * list or the fixed default channels.
 */
package uk.ixnovel.poc.radio.shared

import org.json.JSONArray
import org.json.JSONObject

object Messages {
    fun hello(deviceId: String, role: ClientRole, channel: String? = null): String = JSONObject().apply {
        put("type", "hello")
        put("device_id", deviceId)
        put("role", role.wire)
        if (channel != null) put("channel", channel)
    }.toString()

    fun ptt(state: PttState, channel: String, deviceId: String? = null): String = JSONObject().apply {
        put("type", "ptt")
        put("state", state.wire)
        put("channel", channel)
        if (deviceId != null) put("device_id", deviceId)
    }.toString()

    fun audioMeta(codec: String = "opus", sampleRate: Int = 16000): String = JSONObject().apply {
        put("type", "audio_meta")
        put("codec", codec)
        put("sample_rate", sampleRate)
    }.toString()

    /**
     * Returns null both for unparseable text and for a missing or empty "type", so callers can
     * treat either as an unknown message.
     */
    fun parseType(raw: String): String? = try {
        JSONObject(raw).optString("type", "").takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }

    fun parsePresenceDevices(raw: String): List<String> {
        return try {
            // Entries may be bare strings or objects with "device_id", falling back to "id";
            // anything else is dropped, so {"devices":["a",{"id":"b"},7]} gives [a, b].
            val arr = JSONObject(raw).optJSONArray("devices") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                when (val item = arr.opt(i)) {
                    is JSONObject -> item.optString("device_id", "").ifEmpty { item.optString("id", "") }.ifEmpty { null }
                    is String -> item
                    else -> null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun parseChannels(raw: String): List<ChannelInfo> {
        return try {
            // A bare array is no JSONObject, so it reaches the JSONArray branch below.
            val root = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            // An object without a "channels" key makes JSONArray(raw) throw, so the catch returns
            // the default channels, not an empty list.
            val arr = when {
                root.has("channels") -> root.getJSONArray("channels")
                else -> JSONArray(raw)
            }
            (0 until arr.length()).mapNotNull { i ->
                val c = arr.optJSONObject(i) ?: return@mapNotNull null
                // index is the entry's position in the source array, so a skipped non-object entry
                // leaves a gap in the indexes.
                ChannelInfo(
                    id = c.optString("id", c.optString("channel", "")),
                    name = c.optString("name", c.optString("label", "Channel")),
                    zone = c.optString("zone", "Default"),
                    freqMhz = c.optDouble("freq_mhz", 0.0),
                    index = i,
                )
            }
        } catch (_: Exception) {
            defaultChannels()
        }
    }

    fun defaultChannels() = listOf(
        ChannelInfo("ch1", "Ops Primary", "Ops"),
        ChannelInfo("ch2", "Ops Secondary", "Ops"),
        ChannelInfo("ch3", "Logistics", "Support"),
        ChannelInfo("ch4", "Tactical", "Field"),
    ).mapIndexed { i, c -> c.copy(index = i) }
}
