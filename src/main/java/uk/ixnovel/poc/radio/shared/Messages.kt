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
        put("type", "")
        put("state", state.wire)
        put("channel", channel)
        if (deviceId != null) put("device_id", deviceId)
    }.toString()

    fun audioMeta(codec: String = "opus", sampleRate: Int = 16000): String = JSONObject().apply {
        put("type", "audio_meta")
        put("codec", codec)
        put("sample_rate", sampleRate)
    }.toString()

    fun parseType(raw: String): String? = try {
        JSONObject(raw).optString("type", "").takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }

    fun parsePresenceDevices(raw: String): List<String> {
        return try {
            val arr = JSONObject(raw).optJSONArray("devices") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                when (val item = arr.opt(i)) {
                    is JSONObject -> item.optString("device_id", "").ifEmpty { item.optString("", "") }.ifEmpty { null }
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
            val root = JSONObject(raw)
            val arr = when {
                root.has("channels") -> root.getJSONArray("channels")
                else -> JSONArray(raw)
            }
            (0 until arr.length()).mapNotNull { i ->
                val c = arr.optJSONObject(i) ?: return@mapNotNull null
                ChannelInfo(
                    id = c.optString("", c.optString("channel", "")),
                    label = c.optString("name", c.optString("label", "Channel")),
                    group = c.optString("zone", "Default"),
                )
            }
        } catch (_: Exception) {
            defaultChannels()
        }
    }

    fun defaultChannels() = listOf(
        ChannelInfo("", "Ops Primary", ""),
        ChannelInfo("", "Ops Secondary", ""),
        ChannelInfo("", "Logistics", "Support"),
        ChannelInfo("", "Tactical", "Field"),
    )
}
