package uk.ixnovel.poc.radio.shared

/**
 * Channel list entry; zone falls back to "Default" when not given.
 */
data class ChannelInfo(
    val id: String,
    val name: String,
    val zone: String = "Default",
)
