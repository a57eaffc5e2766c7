/*
 * Drives MainActivity against the stub gateway. Each test writes the gateway settings with
 * prepareApp before launch, because the settings have to be in place before MainActivity starts.
 * It then acts through the Compose UI or through Peer clients on the same stub. Assertions read UI
 * text, the activity's gatewayOk and statusLine, the saved AppSettings, the stub's pttState map,
 * or what a peer received. Peers are created after launch, so the presence count already includes
 * the app.
 */
package uk.ixnovel.poc.radio

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.ixnovel.poc.radio.shared.ClientRole

/** Jobs 2 to 7: MainActivity against the stub gateway. */
@RunWith(RobolectricTestRunner::class)
class GatewayJobsTest : AppTest() {
    @Test
    fun healthyGatewayConnectsAndShowsPresence() {
        prepareApp(stub.url)
        launch()
        compose.waitForText("Presence: 1 devices")
        assertTrue(activity.gatewayOk.value)
        // On its own the app makes one device. peer() returns once the stub has sent the peer its
        // channels, and that hello also sends presence for two devices to everyone.
        peer()
        compose.waitForText("Presence: 2 devices")
    }

    @Test
    fun unhealthyPrimaryFallsBackToTheFallbackSetting() {
        // Port 1 on localhost is taken as a primary that cannot be reached, the same URL
        // SharedRulesTest expects to fail its health check. A raw socket on a free port is the
        // fallback, so the test can read the exact request the app sends.
        ServerSocket(0).use { fallback ->
            fallback.soTimeout = 10_000
            prepareApp("http://localhost:1", "http://localhost:${fallback.localPort}")
            launch()
            fallback.accept().use {
                // The request line shows the app went to the /ws path on the fallback. The status
                // text is checked while that connection is still open.
                assertEquals("GET /ws HTTP/1.1", it.getInputStream().bufferedReader().readLine())
                compose.waitForText("Primary unreachable → WireGuard fallback")
            }
        }
    }

    @Test
    fun channelMenuListsTheGatewayChannelsAndTheChoiceGoesWithPtt() {
        val settings = prepareApp(stub.url)
        launch()
        // The peer is on log1 because the stub relays a ptt only to clients on the message's
        // channel.
        val radio = peer(channel = "log1")
        compose.onNodeWithText("Channel / zone").performClick()
        // The bracketed number in each entry matches the last field of that channel's ChannelInfo,
        // which is 2 for log1 in SharedRulesTest. Once chosen, the button shows the frequency
        // instead.
        compose.onNodeWithText("Ops / Ops Talkaround (1)").assertExists()
        compose.onNodeWithText("Support / Logistics (2)").performClick()
        compose.onNodeWithText("Support / Logistics (155.34 MHz)").assertExists()
        // The choice is saved in AppSettings as both the channel id and its zone.
        assertEquals("log1" to "Support", settings.channelId to settings.zoneName)

        compose.pttDown()
        // The ptt has to carry log1 rather than the default ch1, or the peer would not receive it.
        compose.waitFor { radio.got("ptt") { it.getString("channel") == "log1" && it.getString("state") == "down" } }
    }

    @Test
    fun pttGoesDownAndUpOverTheSocket() {
        prepareApp(stub.url)
        launch()
        val radio = peer()
        // Waiting for two devices on the app's own screen makes sure the app's socket is up before
        // PTT is pressed.
        compose.waitForText("Presence: 2 devices")
        compose.pttDown()
        compose.waitFor { radio.got("ptt") { it.getString("state") == "down" } }
        compose.pttUp()
        compose.waitFor { radio.got("ptt") { it.getString("state") == "up" } }
        // pttState keeps only the last state per channel, so after a down and then an up it holds
        // "up" for ch1.
        assertEquals("up", stub.pttState["ch1"])
    }

    @Test
    fun withoutASocketPttGoesOverHttpAndItsErrorShows() {
        prepareApp(stub.url)
        launch()
        compose.waitForText("Presence: 1 devices")
        // Stopping the stub drops the app's socket, so the next press cannot go over it.
        stub.stop()
        // The test takes a statusLine starting with "Gateway: " as the app's report of the lost
        // connection.
        compose.waitFor { !activity.gatewayOk.value && activity.statusLine.value.startsWith("Gateway: ") }

        compose.pttDown()
        // With nothing listening, the HTTP PTT request is refused and that error text reaches
        // statusLine.
        compose.waitFor { activity.statusLine.value.contains("refused", ignoreCase = true) }
        compose.pttUp()

        // The stub restarts on its old port, so the saved URL works again. Whichever route a press
        // takes, the stub's relay records it in pttState.
        stub.start(0, true)
        compose.pttDown()
        compose.waitFor { stub.pttState["ch1"] == "down" }
        compose.pttUp()
        compose.waitFor { stub.pttState["ch1"] == "up" }
    }

    @Test
    fun settingsConnectBridgeSavesTheUrlAndLocalFallbackConnects() {
        // This second stub is stopped in finally, because AppTest.stopAll stops only its own stub.
        val other = startStub()
        try {
            val settings = prepareApp(stub.url)
            launch()
            compose.waitForText("Presence: 1 devices")
            // A watch on the second gateway. Once the app joins there, that gateway's presence
            // counts two.
            val otherPeer = Peer(ClientRole.WATCH, "watch-1", "ch1", other.url)
            compose.click("Settings / BLE / gateway")
            compose.onNodeWithText("Gateway URL (WebSocket)").performTextReplacement(other.url)
            // Connect bridge uses the edited URL, and the test then checks that the URL was saved
            // to settings.
            compose.click("Connect bridge")
            compose.waitFor { otherPeer.sawPresence(2) }
            assertEquals(other.url, settings.gatewayUrl)

            // The peer joins the first stub before the fallback points there, so its presence
            // rises to two when the app connects.
            val fallbackPeer = peer()
            // The fallback is changed in AppSettings while the activity runs. The test relies on
            // the button reading the current setting.
            settings.fallbackUrl = stub.url
            compose.click("Local TX fallback")
            compose.waitFor { fallbackPeer.sawPresence(2) }
        } finally {
            other.stop()
        }
    }
}
