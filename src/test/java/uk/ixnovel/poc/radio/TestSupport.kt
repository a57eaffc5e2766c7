package uk.ixnovel.poc.radio

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gatewaystub.GatewayStub
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import uk.ixnovel.poc.radio.shared.ClientRole
import uk.ixnovel.poc.radio.shared.GatewayClient
import uk.ixnovel.poc.radio.shared.Messages


fun freePort() = ServerSocket(0).use { it.localPort }

fun startStub() = GatewayStub(freePort()).apply { start(0, true) }

val GatewayStub.url get() = "http://localhost:$listeningPort"

/** Grants Bluetooth and points the gateway and its fallback at this machine, before MainActivity starts. */
fun prepareApp(gateway: String, fallback: String = gateway): AppSettings {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    return AppSettings(app).apply { gatewayUrl = gateway; fallbackUrl = fallback }
}

/** Waits for a condition, running what other threads post to the main thread meanwhile. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

fun ComposeTestRule.waitForText(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.pttDown() = onNodeWithText("PTT").performScrollTo().performTouchInput { down(center) }

fun ComposeTestRule.pttUp() = onNodeWithText("Hold to talk").performTouchInput { up() }

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Another client of the gateway, on a channel, that keeps what the gateway sends it. */
class Peer(role: ClientRole, deviceId: String, channel: String, url: String) : GatewayClient.Listener {
    val received = CopyOnWriteArrayList<JSONObject>()
    val client = GatewayClient(role, deviceId, this).apply { currentChannel = channel; connect(url) }

    fun got(type: String, match: (JSONObject) -> Boolean = { true }) = received.any { it.optString("type") == type && match(it) }

    fun sawPresence(devices: Int) = got("presence") { Messages.parsePresenceDevices(it.toString()).size == devices }

    override fun onConnected() {}
    override fun onDisconnected(reason: String) {}
    override fun onMessage(raw: String) { received += JSONObject(raw) }
    override fun onError(message: String) {}
}

/** MainActivity launched in each test, after the test has prepared its settings, against a stub gateway. */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val stub = startStub()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity

    fun launch(): MainActivity {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        return activity
    }

    /** A peer on the channel, once the gateway has taken its hello. */
    fun peer(channel: String = "ch1", role: ClientRole = ClientRole.RADIO_GATEWAY, id: String = "radio-gw") =
        Peer(role, id, channel, stub.url).also { p -> compose.waitFor { p.got("channels") } }

    @After
    fun stopAll() {
        if (::scenario.isInitialized) scenario.close()
        stub.stop()
    }
}
