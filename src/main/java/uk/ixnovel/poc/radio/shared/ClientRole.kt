/*
 * Client roles, each paired with the lowercase string used on the wire.
 */
package uk.ixnovel.poc.radio.shared

enum class ClientRole(val wire: String) {
    PHONE("phone"),
    WATCH("watch"),
    LEGACY("legacy"),
    RADIO_GATEWAY("radio-gateway"),
}
