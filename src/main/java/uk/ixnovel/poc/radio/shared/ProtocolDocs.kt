/*
 * Holds a one-line text summary of the socket protocol and its HTTP fallback.
 */
package uk.ixnovel.poc.radio.shared

object ProtocolDocs {
    const val SUMMARY = "WS /ws JSON hello|ptt|presence; HTTP POST /api/ptt fallback"
}
