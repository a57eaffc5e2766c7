/*
 * Launches MainActivity through a Compose rule. A RuleChain points the settings at a fresh stub
 * before the activity starts and stops the stub after it. The single test checks the main screen's
 * texts and that holding PTT switches the UI to transmit and back.
 */
package uk.ixnovel.poc.radio

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The stub is created with the test instance, so its URL is ready when the outer rule runs
     * prepareApp.
     */
    private val stub = startStub()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { prepareApp(stub.url) }
        override fun after() { stub.stop() }
    }).around(compose)

    @Test
    fun startShowsTheScreenAndHoldingPttTransmits() {
        compose.onNodeWithText("Kestrel Comms").assertIsDisplayed()
        compose.waitForText("Presence: 1 devices")
        compose.onNodeWithText("Zones: Ops, Support").assertIsDisplayed()
        compose.onNodeWithText("Settings / BLE / gateway").assertExists()

        compose.pttDown()
        // While PTT is held, two nodes read TX.
        compose.onAllNodesWithText("TX").assertCountEquals(2)
        compose.onNodeWithText("TX on ch1").assertIsDisplayed()
        // Releasing returns the status to RX idle and the button to PTT.
        compose.pttUp()
        compose.onNodeWithText("RX idle").assertIsDisplayed()
        compose.onNodeWithText("PTT").assertIsDisplayed()
    }
}
