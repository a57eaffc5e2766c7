/*
 * Push-to-talk states, each carrying the lowercase string sent in messages.
 */
package uk.ixnovel.poc.radio.shared

enum class PttState(val wire: String) {
    DOWN("down"),
    UP("up")
}
