/*
 * Runs a push-to-talk client Activity that ties a network gateway to a Bluetooth radio and draws
 * its Compose screen. onCreate builds the settings, the GatewayClient and the RadioPttController
 * before anything else runs, since all three are lateinit. It then starts the gateway connection,
 * the channel fetch and the radio auto-connect. Listener callbacks from the gateway and the radio
 * are posted to the UI thread, where they write to the snapshot-state fields that RadioScreen
 * reads. Screen events come back through lambdas that update AppSettings and the two controllers.
 * ptt() sends each press and release to both the gateway and the radio.
 */
package uk.ixnovel.poc.radio

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import uk.ixnovel.poc.radio.bt.RadioPttController
import uk.ixnovel.poc.radio.shared.ChannelInfo
import uk.ixnovel.poc.radio.shared.ClientRole
import uk.ixnovel.poc.radio.shared.DefaultProfiles
import uk.ixnovel.poc.radio.shared.GatewayClient
import uk.ixnovel.poc.radio.shared.LongPollPtt
import uk.ixnovel.poc.radio.shared.Messages
import uk.ixnovel.poc.radio.shared.PttState

/**
 * Registers itself as the listener of both the gateway client and the radio controller, so each
 * callback below can change the screen state directly.
 */
class MainActivity : ComponentActivity(), GatewayClient.Listener, RadioPttController.Listener {

    /**
     * Assigned in onCreate; any use before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var gateway: GatewayClient
    lateinit var radio: RadioPttController
        private set
    lateinit var settings: AppSettings
        private set
    private lateinit var deviceId: String

    /**
     * Mutable state read by setContent, so any write recomposes the screen; callbacks from other
     * threads go through runOnUiThread before writing here.
     */
    val gatewayOk = mutableStateOf(false)
    val radioOk = mutableStateOf(false)
    val txActive = mutableStateOf(false)
    val statusLine = mutableStateOf("Idle")
    val radioDetail = mutableStateOf("Radio: —")
    /**
     * Starts with the built-in channel list until loadChannelsAsync or a "channels" gateway
     * message replaces it.
     */
    val channels = mutableStateOf(Messages.defaultChannels())
    val bonded = mutableStateOf(listOf<BluetoothDevice>())
    // Bumped after a channel or profile choice, so the screen reads the new settings at once.
    private val choices = mutableIntStateOf(0)

    /**
     * Created as a property initializer so it is registered before the Activity starts. The
     * callback refreshes the bonded list whatever the user granted, because that list may need the
     * Bluetooth permissions.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refreshBonded() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = AppSettings(this)
        // ANDROID_ID can be null, so a fixed id is used instead; that id then names this device to
        // the gateway.
        deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "pixel-unknown"

        // The gateway starts on the saved channel, not a default one.
        gateway = GatewayClient(ClientRole.PHONE, deviceId, this).apply {
            currentChannel = settings.channelId
        }
        // The listener must be set before connect is called in maybeAutoConnectRadio, or the first
        // state change would have no receiver.
        radio = RadioPttController(this).apply {
            listener = this@MainActivity
            profile = settings.activeProfile()
        }

        // The permission request is asynchronous, so the next four steps run at once without
        // waiting for the answer; the launcher callback repeats refreshBonded after the user
        // responds.
        ensureBtPermissions()
        connectGatewaySmart()
        loadChannelsAsync()
        refreshBonded()
        maybeAutoConnectRadio()

        setContent {
            ShobTheme {
                // Reading the counter here subscribes the content to it, so bumping it recomposes
                // and re-reads the settings values passed below.
                choices.intValue
                RadioScreen(
                    gatewayUrl = settings.gatewayUrl,
                    onGatewayUrlChange = { settings.gatewayUrl = it },
                    channels = channels.value,
                    selectedChannelId = settings.channelId,
                    onChannelSelected = {
                        settings.channelId = it.id
                        settings.zoneName = it.zone
                        gateway.currentChannel = it.id
                        choices.intValue++
                    },
                    profiles = DefaultProfiles.all.map { p -> p.id to p.name },
                    selectedProfileId = settings.profileId,
                    onProfileSelected = { id ->
                        DefaultProfiles.all.find { it.id == id }?.let { p ->
                            settings.applyProfile(p)
                            // The active profile is rebuilt from the updated settings and pushed
                            // to the radio, so the next connect or PTT uses it.
                            radio.profile = settings.activeProfile()
                            choices.intValue++
                        }
                    },
                    bleService = settings.bleServiceUuid,
                    bleChar = settings.bleCharUuid,
                    onBleService = { settings.bleServiceUuid = it; radio.profile = settings.activeProfile() },
                    onBleChar = { settings.bleCharUuid = it; radio.profile = settings.activeProfile() },
                    bonded = bonded.value,
                    selectedBt = settings.btAddress.orEmpty(),
                    onPickBt = { dev ->
                        settings.btAddress = dev.address
                        settings.btName = try { dev.name } catch (_: SecurityException) { null }
                        radio.profile = settings.activeProfile()
                        radio.connect(dev)
                    },
                    gatewayOk = gatewayOk.value,
                    radioOk = radioOk.value,
                    txActive = txActive.value,
                    statusLine = statusLine.value,
                    radioDetail = radioDetail.value,
                    onConnectGateway = { url ->
                        settings.gatewayUrl = url
                        connectGateway(url)
                    },
                    onFallback = { connectGateway(settings.fallbackUrl) },
                    onPttDown = { ptt(true) },
                    onPttUp = { ptt(false) },
                    onRefreshBt = { ensureBtPermissions(); refreshBonded() },
                )
            }
        }
    }

    /**
     * Called on both edges of a press. It flips the TX flag, tells the gateway and the radio,
     * buzzes, and then shows the status. The channel is read from settings on every call, not
     * stored when the press starts.
     */
    fun ptt(down: Boolean) {
        txActive.value = down
        val ch = settings.channelId
        gateway.sendPtt(if (down) PttState.DOWN else PttState.UP, ch)
        radio.setPtt(down)
        haptic(down)
        statusLine.value = if (down) "TX on $ch" else "RX idle"
    }

    private fun haptic(down: Boolean) {
        // API 31 and later get the vibrator from VibratorManager; older versions use the
        // deprecated VIBRATOR_SERVICE.
        val v: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        // Vibrates for 40 ms when the button goes down and 20 ms when it comes up, so the two
        // edges feel different.
        v.vibrate(VibrationEffect.createOneShot(if (down) 40 else 20, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    // Uses the WireGuard gateway when the configured one fails its health check.
    private fun connectGatewaySmart() {
        // The health check runs on a new thread so it stays off the main thread; only the connect
        // call and the status change are posted back to the UI.
        Thread {
            val primary = settings.gatewayUrl
            val ok = LongPollPtt.health(primary)
            // If the primary passes the health check it is used; if it fails, settings.fallbackUrl
            // is used instead.
            val url = if (ok) primary else settings.fallbackUrl
            runOnUiThread {
                // The notice is skipped when the configured URL already is the fallback; otherwise
                // it would claim a fallback to the same address. It is set after connectGateway, whose
                // "Connecting" line would hide it.
                connectGateway(url)
                // For example, if the primary fails and the fallback differs, the status shows the
                // fallback notice; if both URLs are the same, "Connecting …" stays until a
                // listener callback replaces it.
                if (!ok && primary != url) {
                    statusLine.value = "Primary unreachable → WireGuard fallback"
                }
            }
        }.start()
    }

    /**
     * Sets a provisional status and hands the URL to the gateway client; onConnected,
     * onDisconnected or onError later overwrite the status line.
     */
    fun connectGateway(url: String) {
        statusLine.value = "Connecting $url …"
        gateway.connect(url)
    }

    /**
     * Always fetches from the primary gatewayUrl, even when connectGatewaySmart picked the
     * fallback. Whatever list comes back replaces the current channels on the UI thread.
     */
    private fun loadChannelsAsync() {
        Thread {
            val list = LongPollPtt.fetchChannels(settings.gatewayUrl)
            runOnUiThread { channels.value = list }
        }.start()
    }

    /**
     * Builds a list of only the permissions still missing. API 31 and later need BLUETOOTH_CONNECT
     * and BLUETOOTH_SCAN; older versions need ACCESS_FINE_LOCATION. With nothing missing, no
     * dialog is launched and the launcher callback does not run.
     */
    fun ensureBtPermissions() {
        val need = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                need += Manifest.permission.BLUETOOTH_CONNECT
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                need += Manifest.permission.BLUETOOTH_SCAN
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            need += Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (need.isNotEmpty()) permissionLauncher.launch(need.toTypedArray())
    }

    /**
     * Replaces the whole list the Bluetooth dropdown shows with the controller's current bonded
     * devices.
     */
    fun refreshBonded() {
        bonded.value = radio.bondedDevices()
    }

    /**
     * Returns quietly when no address is saved or the controller cannot resolve it. Otherwise it
     * sets the saved profile before connecting, so the connection uses the saved profile.
     */
    private fun maybeAutoConnectRadio() {
        val addr = settings.btAddress ?: return
        val dev = radio.deviceByAddress(addr) ?: return
        radio.profile = settings.activeProfile()
        radio.connect(dev)
    }

    // Gateway listener
    override fun onConnected() = runOnUiThread {
        gatewayOk.value = true
        statusLine.value = "Gateway connected"
    }
    override fun onDisconnected(reason: String) = runOnUiThread {
        gatewayOk.value = false
        statusLine.value = "Gateway: $reason"
    }
    /**
     * Only "presence" and "channels" messages change the screen; any other type falls through the
     * when and is ignored.
     */
    override fun onMessage(raw: String) {
        when (Messages.parseType(raw)) {
            "presence" -> runOnUiThread {
                // Shows only how many devices the presence message lists, not who they are.
                statusLine.value = "Presence: ${Messages.parsePresenceDevices(raw).size} devices"
            }
            "channels" -> runOnUiThread { channels.value = Messages.parseChannels(raw) }
        }
    }
    override fun onError(message: String) = runOnUiThread { statusLine.value = message }

    // Radio listener
    override fun onRadioState(connected: Boolean, detail: String) = runOnUiThread {
        radioOk.value = connected
        radioDetail.value = detail
    }

    /**
     * A held transmission is released first, so the UP state goes out while the gateway and radio
     * are still connected.
     */
    override fun onDestroy() {
        if (txActive.value) ptt(false)
        gateway.disconnect()
        radio.disconnect()
        super.onDestroy()
    }
}

/**
 * Fixed dark Material 3 colour scheme wrapped around the whole screen.
 */
@Composable
fun ShobTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF3DDC84),
            onPrimary = Color(0xFF0B1A12),
            secondary = Color(0xFF8FD9A8),
            background = Color(0xFF0B1A12),
            onBackground = Color(0xFFE8F5EC),
            surface = Color(0xFF12261A),
            onSurface = Color(0xFFE8F5EC),
            error = Color(0xFFFF6B4A),
        ),
        content = content,
    )
}

/**
 * Holds no app data of its own; everything comes in as parameters and every change goes out
 * through callbacks. Only dropdown, settings-panel and text-field state is kept here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioScreen(
    gatewayUrl: String,
    onGatewayUrlChange: (String) -> Unit,
    channels: List<ChannelInfo>,
    selectedChannelId: String,
    onChannelSelected: (ChannelInfo) -> Unit,
    profiles: List<Pair<String, String>>,
    selectedProfileId: String,
    onProfileSelected: (String) -> Unit,
    bleService: String,
    bleChar: String,
    onBleService: (String) -> Unit,
    onBleChar: (String) -> Unit,
    bonded: List<BluetoothDevice>,
    selectedBt: String,
    onPickBt: (BluetoothDevice) -> Unit,
    gatewayOk: Boolean,
    radioOk: Boolean,
    txActive: Boolean,
    statusLine: String,
    radioDetail: String,
    onConnectGateway: (String) -> Unit,
    onFallback: () -> Unit,
    onPttDown: () -> Unit,
    onPttUp: () -> Unit,
    onRefreshBt: () -> Unit,
) {
    // Keyed on gatewayUrl, so the local text resets whenever the caller passes a different URL.
    var url by remember(gatewayUrl) { mutableStateOf(gatewayUrl) }
    var showSettings by remember { mutableStateOf(false) }
    var chExpanded by remember { mutableStateOf(false) }
    var btExpanded by remember { mutableStateOf(false) }
    var profileExpanded by remember { mutableStateOf(false) }
    var svc by remember(bleService) { mutableStateOf(bleService) }
    var chr by remember(bleChar) { mutableStateOf(bleChar) }
    // Falls back to the first channel when the saved id is not in the list; with an empty list it
    // is null and the field shows empty text.
    val selectedCh = channels.firstOrNull { it.id == selectedChannelId } ?: channels.firstOrNull()
    // distinct keeps the order in which zones first appear, so zones A, B, A give "Zones: A, B".
    val zones = channels.map { it.zone }.distinct()

    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF0B1A12), Color(0xFF163524))))
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Kestrel Comms", color = Color(0xFF3DDC84), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(statusLine, color = Color(0xFFB7DCC6), fontSize = 13.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            StatusRow(gatewayOk, radioOk, txActive)
            Text(radioDetail, color = Color(0xFF8FD9A8), fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))

            // The anchored field shows zone, name and frequency, while the menu entries show zone,
            // name and index.
            ExposedDropdownMenuBox(expanded = chExpanded, onExpandedChange = { chExpanded = it }) {
                OutlinedTextField(
                    value = selectedCh?.let { "${it.zone} / ${it.name} (${it.freqMhz} MHz)" }.orEmpty(),
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.fillMaxWidth().menuAnchor(),
                    label = { Text("Channel / zone") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = chExpanded) },
                )
                // Choosing a channel only calls the callback; the field changes after the caller
                // bumps its counter and passes a new selectedChannelId.
                ExposedDropdownMenu(expanded = chExpanded, onDismissRequest = { chExpanded = false }) {
                    channels.forEach { ch ->
                        DropdownMenuItem(
                            text = { Text("${ch.zone} / ${ch.name} (${ch.index})") },
                            onClick = {
                                onChannelSelected(ch)
                                chExpanded = false
                            },
                        )
                    }
                }
            }
            if (zones.isNotEmpty()) {
                Text(
                    "Zones: ${zones.joinToString(", ")}",
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = Color(0xFF8FD9A8),
                    fontSize = 11.sp,
                )
            }

            Spacer(Modifier.height(20.dp))
            // Press and release go straight to ptt(true) and ptt(false) in the Activity, which
            // then sets txActive and recolours the button.
            HugePttButton(
                txActive = txActive,
                onDown = onPttDown,
                onUp = onPttUp,
            )
            Spacer(Modifier.height(16.dp))

            TextButton(onClick = { showSettings = !showSettings }) {
                Text(if (showSettings) "Hide settings" else "Settings / BLE / gateway")
            }
            // The settings fields exist only while the panel is open, so closing it drops their
            // text state; svc, chr and url reload from the parameters when it opens again.
            if (showSettings) {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it; onGatewayUrlChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Gateway URL (WebSocket)") },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Connects with whatever text is in the field right now.
                    Button(onClick = { onConnectGateway(url) }) { Text("Connect bridge") }
                    TextButton(onClick = onFallback) { Text("Local TX fallback") }
                }
                // The field shows the saved address, which can differ from anything in the current
                // bonded list.
                ExposedDropdownMenuBox(expanded = btExpanded, onExpandedChange = { btExpanded = it }) {
                    OutlinedTextField(
                        value = selectedBt,
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                        label = { Text("Bluetooth radio (bonded)") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = btExpanded) },
                    )
                    ExposedDropdownMenu(expanded = btExpanded, onDismissRequest = { btExpanded = false }) {
                        // With no bonded devices, one entry with an empty click handler tells the
                        // user to pair first.
                        if (bonded.isEmpty()) {
                            DropdownMenuItem(text = { Text("No bonded devices — pair in Android settings") }, onClick = {})
                        }
                        bonded.forEach { dev ->
                            DropdownMenuItem(
                                text = { Text("${dev.address} ${dev.name ?: ""}") },
                                onClick = {
                                    onPickBt(dev)
                                    btExpanded = false
                                },
                            )
                        }
                    }
                }
                TextButton(onClick = onRefreshBt) { Text("Refresh bonded devices") }
                ExposedDropdownMenuBox(expanded = profileExpanded, onExpandedChange = { profileExpanded = it }) {
                    OutlinedTextField(
                        value = profiles.firstOrNull { it.first == selectedProfileId }?.second ?: "Generic",
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                        label = { Text("Radio profile") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = profileExpanded) },
                    )
                    ExposedDropdownMenu(expanded = profileExpanded, onDismissRequest = { profileExpanded = false }) {
                        profiles.forEach { (id, name) ->
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = {
                                    onProfileSelected(id)
                                    profileExpanded = false
                                },
                            )
                        }
                    }
                }
                // Edits go to settings at once and rebuild the radio profile; they do not
                // reconnect the radio.
                OutlinedTextField(
                    value = svc,
                    onValueChange = { svc = it; onBleService(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("BLE service UUID (if TRANS_BLE)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = chr,
                    onValueChange = { chr = it; onBleChar(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("BLE characteristic UUID") },
                    singleLine = true,
                )
                Text(
                    "SPP commands: PTT_ON / PTT_OFF (editable via profile defaults)",
                    color = Color(0xFF8FD9A8),
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }
}

/**
 * Three indicators in one evenly spaced row: gateway link, radio link and live transmission.
 */
@Composable
private fun StatusRow(gatewayOk: Boolean, radioOk: Boolean, txActive: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        StatusChip("Gateway", gatewayOk)
        StatusChip("Radio", radioOk)
        // The TX indicator uses its own active colour, so transmitting looks different from a
        // plain healthy link.
        StatusChip("TX", txActive, activeColor = Color(0xFFFF6B4A))
    }
}

/**
 * A 12 dp dot in activeColor when ok is true, otherwise a dim fill, with its label under it.
 */
@Composable
private fun StatusChip(label: String, ok: Boolean, activeColor: Color = Color(0xFF3DDC84)) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(if (ok) activeColor else Color(0xFF44554A)),
        )
        Text(label, color = Color(0xFFB7DCC6), fontSize = 11.sp)
    }
}

/**
 * A large press-and-hold button: onDown runs when the finger touches it and onUp runs once the
 * press ends.
 */
@Composable
fun HugePttButton(
    txActive: Boolean,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    // The colour and the label both follow txActive from the caller, not the local press, so they
    // change only after ptt updates the state.
    val bg = if (txActive) Color(0xFFFF6B4A) else Color(0xFF3DDC84)
    Box(
        modifier = Modifier
            .size(240.dp)
            .clip(CircleShape)
            .background(bg)
            .pointerInput(Unit) {
                // Transmit while the finger is down; release on lift or cancel.
                detectTapGestures(
                    onPress = {
                        onDown()
                        try {
                            // awaitRelease throws when the gesture is cancelled, so finally makes
                            // sure onUp still runs; without it a cancelled press would leave the
                            // transmitter keyed.
                            awaitRelease()
                        } finally {
                            onUp()
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (txActive) "TX" else "PTT",
            color = Color(0xFF0B1A12),
            fontSize = 48.sp,
            fontWeight = FontWeight.Black,
        )
    }
    // The hint sits under the button in the calling Column, not inside the Box.
    Text("Hold to talk", modifier = Modifier.padding(top = 8.dp), color = Color(0xFFB7DCC6))
}
