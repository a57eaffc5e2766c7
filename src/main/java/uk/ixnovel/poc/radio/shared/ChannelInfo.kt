package uk.ixnovel.poc.radio.shared

/**
 * Channel list entry; zone falls back to "Default" when not given. freqMhz is the frequency in MHz
 * and index the entry's position in the channel list.
 */
data class ChannelInfo(
    val id: String,
    val name: String,
    val zone: String = "Default",
    val freqMhz: Double = 0.0,
    val index: Int = 0,
)
