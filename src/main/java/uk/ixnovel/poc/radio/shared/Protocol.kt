/*
 * Holds the server paths and base addresses, and turns a configured base URL into its WebSocket or
 * HTTP form.
 */
package uk.ixnovel.poc.radio.shared

object Protocol {
    const val DEFAULT_HTTPS = "https://radio.example"
    const val FALLBACK_WG = "http://10.50.0.1:8777"
    const val WS_PATH = "/ws"
    const val API_HEALTH = "/api/health"
    const val API_CHANNELS = "/api/channels"
    const val API_PTT = "/api/ptt"

    fun wsUrl(baseUrl: String): String {
        val b = baseUrl.trimEnd('/')
        return when {
            b.startsWith("https://", ignoreCase = true) -> "wss://" + b.removePrefix("https://").removePrefix("HTTPS://") + WS_PATH
            b.startsWith("http://", ignoreCase = true) -> "ws://" + b.removePrefix("http://").removePrefix("HTTP://") + WS_PATH
            b.startsWith("ws://", ignoreCase = true) || b.startsWith("wss://", ignoreCase = true) -> if (b.endsWith(WS_PATH)) b else b.trimEnd('/') + WS_PATH
            else -> "ws://" + b + WS_PATH
        }
    }

    fun httpBase(baseUrl: String): String = baseUrl.trimEnd('/')
}
