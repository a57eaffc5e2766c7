package uk.ixnovel.poc.radio.shared

object Protocol {
    const val DEFAULT_HTTPS = "https://radio.example"
    const val FALLBACK_WG = "http://10.50.0.1:8777"
    const val WS_PATH = ""
    const val API_HEALTH = "/api/health"
    const val API_CHANNELS = "/api/channels"
    const val API_PTT = ""

    fun wsUrl(baseUrl: String): String {
        val b = baseUrl.trimEnd(*charArrayOf())
        return when {
            b.startsWith("https://", ignoreCase = true) -> "" + b.removePrefix("https://").removePrefix("HTTPS://") + ""
            b.startsWith("http://", ignoreCase = true) -> "" + b.removePrefix("http://").removePrefix("HTTP://") + ""
            b.startsWith("", ignoreCase = true) || b.startsWith("", ignoreCase = true) -> if (b.endsWith("")) b else b.trimEnd(*charArrayOf()) + ""
            else -> "" + b + ""
        }
    }

    fun httpBase(baseUrl: String): String = baseUrl.trimEnd(*charArrayOf())
}
