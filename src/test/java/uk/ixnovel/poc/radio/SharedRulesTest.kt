/*
 * Checks the shared client library and the parsing and settings rules the other tests build on.
 * The first test uses Peer clients and LongPollPtt against the stub without launching
 * MainActivity. The rest call Protocol, Messages, hexToBytes and AppSettings directly with fixed
 * inputs and compare the results.
 */
package uk.ixnovel.poc.radio

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.ixnovel.poc.radio.bt.RadioPttController.Companion.hexToBytes
import uk.ixnovel.poc.radio.shared.ChannelInfo
import uk.ixnovel.poc.radio.shared.ClientRole
import uk.ixnovel.poc.radio.shared.DefaultProfiles
import uk.ixnovel.poc.radio.shared.LongPollPtt
import uk.ixnovel.poc.radio.shared.Messages
import uk.ixnovel.poc.radio.shared.Protocol
import uk.ixnovel.poc.radio.shared.PttState

/** Job 13, the shared library for any caller, and the rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class SharedRulesTest : AppTest() {
    @Test
    fun anyRoleHelloesAndItsPttAndRawMessagesReachThePeers() {
        val radio = peer()
        val watch = peer(role = ClientRole.WATCH, id = "watch-1")
        // The watch's hello makes the stub send presence to all clients, and the radio's copy
        // lists role watch.
        compose.waitFor { radio.got("presence") { it.toString().contains("\"role\":\"watch\"") } }
        // The stub relays any message that is not a hello to others on the sender's channel, so
        // this audio_meta reaches the radio.
        watch.client.sendRaw(Messages.audioMeta())
        watch.client.sendPtt(PttState.DOWN)
        compose.waitFor { radio.got("audio_meta") { it.getInt("sample_rate") == 16000 } && radio.got("ptt") }

        assertTrue(LongPollPtt.health(stub.url))
        assertFalse(LongPollPtt.health("http://localhost:1"))
        // The base URL may end in a slash. Index 2 is the third channel the stub serves.
        assertEquals(ChannelInfo("log1", "Logistics", "Support", 155.34, 2), LongPollPtt.fetchChannels(stub.url + "/")[2])
    }

    @Test
    fun wsUrlMapsEveryKindOfBase() {
        // https maps to wss and http to ws, keeping the port. ws and wss URLs keep their path, a
        // bare host gets ws, and /ws is added where missing.
        assertEquals("wss://h/ws", Protocol.wsUrl("https://h/"))
        assertEquals("ws://h:8777/ws", Protocol.wsUrl("http://h:8777"))
        assertEquals("ws://h/ws", Protocol.wsUrl("ws://h/ws"))
        assertEquals("wss://h/ws", Protocol.wsUrl("wss://h/"))
        assertEquals("ws://h/ws", Protocol.wsUrl("h"))
    }

    @Test
    fun parsersReadObjectsAndBareArraysAndFallBackOnBadJson() {
        // Entries may use channel/label or id/name, and the non-object 7 is skipped. Missing zone
        // and frequency become Default and 0.0. The last field matches each entry's position in
        // the input, 0 for a and 2 for b.
        val channels = Messages.parseChannels("""[{"channel":"a","label":"A"},7,{"id":"b","name":"B","zone":"Z","freq_mhz":1.5}]""")
        assertEquals(listOf(ChannelInfo("a", "A", "Default", 0.0, 0), ChannelInfo("b", "B", "Z", 1.5, 2)), channels)
        // Unparsable JSON gives the default channels rather than an error.
        assertEquals(Messages.defaultChannels(), Messages.parseChannels("{oops"))
        assertEquals(listOf("ch1", "ch2", "ch3", "ch4"), Messages.defaultChannels().map { it.id })
        // Ids come from device_id, from id, or from a bare string. An object with neither is
        // dropped.
        assertEquals(
            listOf("d1", "d2", "d3"),
            Messages.parsePresenceDevices("""{"type":"presence","devices":[{"device_id":"d1"},{"id":"d2"},"d3",{}]}"""),
        )
        assertEquals("ptt", Messages.parseType(Messages.ptt(PttState.UP, "ch1")))
        // parseType returns null for text that is not JSON instead of throwing.
        assertEquals(null, Messages.parseType("not json"))
    }

    @Test
    fun hexToBytesFollowsItsDocumentedCases() {
        // Per these cases, a 0x prefix and spaces are ignored, and the odd last digit of abc is
        // dropped. A single digit gives 0, empty input gives 1, and non-hex digits throw
        // NumberFormatException.
        assertArrayEquals(byteArrayOf(1, 2), hexToBytes("0x01 02"))
        assertArrayEquals(byteArrayOf(0xab.toByte()), hexToBytes("abc"))
        assertArrayEquals(byteArrayOf(0), hexToBytes("1"))
        assertArrayEquals(byteArrayOf(1), hexToBytes(""))
        assertTrue(runCatching { hexToBytes("zz") }.exceptionOrNull() is NumberFormatException)
    }

    @Test
    fun activeProfileFallsBackToTheFirstAndTakesTheIndividualSettings() {
        val settings = AppSettings(ApplicationProvider.getApplicationContext())
        // An unknown profileId resolves to the first default profile.
        settings.profileId = "no-such-profile"
        settings.bleCharUuid = "0000abcd-0000-1000-8000-00805f9b34fb"
        // The individual settings then override that profile: the characteristic and the off
        // command change, while the on command stays PTT_ON\n.
        settings.sppOff = "OFF\r"
        val profile = settings.activeProfile()
        assertEquals(DefaultProfiles.all.first().id, profile.id)
        assertEquals("0000abcd-0000-1000-8000-00805f9b34fb", profile.ble.pttCharacteristic)
        assertEquals("OFF\r" to "PTT_ON\n", profile.sppPttOff to profile.sppPttOn)

        // applyProfile replaces the earlier characteristic setting with the chosen profile's own
        // value.
        settings.applyProfile(DefaultProfiles.all[2])
        assertEquals("0000fff1-0000-1000-8000-00805f9b34fb", settings.activeProfile().ble.pttCharacteristic)
    }
}
