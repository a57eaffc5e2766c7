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
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import uk.ixnovel.poc.radio.bt.RadioPttController
import uk.ixnovel.poc.radio.shared.ClientRole
import uk.ixnovel.poc.radio.shared.DefaultProfiles
import uk.ixnovel.poc.radio.shared.GatewayClient
import uk.ixnovel.poc.radio.shared.LongPollPtt
import uk.ixnovel.poc.radio.shared.Messages
import uk.ixnovel.poc.radio.shared.PttState

class MainActivity : ComponentActivity(), GatewayClient.Listener, RadioPttController.Listener {

    private lateinit var gateway: GatewayClient
    lateinit var radio: RadioPttController
        private set
    lateinit var settings: AppSettings
        private set
    private lateinit var deviceId: String

    val gatewayOk = mutableStateOf(false)
    val radioOk = mutableStateOf(false)
    val txActive = mutableStateOf(false)
    val statusLine = mutableStateOf("Idle")
    val radioDetail = mutableStateOf("Radio: —")
    val channels = mutableStateOf(Messages.defaultChannels())
    val bonded = mutableStateOf(listOf<BluetoothDevice>())

    /**
     * This runs once the dialog closes, whether or not anything was granted.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refreshBonded() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = AppSettings(this)
        // ANDROID_ID can be null, so a fixed id is used instead.
        deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "pixel-unknown"

        gateway = GatewayClient(ClientRole.PHONE, deviceId, this).apply {
            setCurrentChannel(settings.channelId)
        }
        radio = RadioPttController(this).apply {
            setListener(this@MainActivity)
            // The saved profile is applied before any connect, including the auto-connect below.
            setProfile(settings.activeProfile())
        }

        // The permission request is asynchronous, so refreshBonded below may run before it is
        // granted. The launcher callback refreshes the list again.
        ensureBtPermissions()
        connectGatewaySmart()
        loadChannelsAsync()
        refreshBonded()
        maybeAutoConnectRadio()

        setContent {
            ShobTheme {
                RadioScreen(
                    gatewayUrl = settings.gatewayUrl,
                    onGatewayUrl = { settings.gatewayUrl = it },
                    channels = channels.value,
                    currentChannelId = settings.channelId,
                    onChannel = {
                        settings.channelId = it.id
                        settings.zoneName = it.zone
                        gateway.setCurrentChannel(it.id)
                    },
                    profiles = DefaultProfiles.all.map { p -> p.id to p.name },
                    currentProfileId = settings.profileId,
                    onProfile = { id ->
                        DefaultProfiles.all.find { it.id == id }?.let { p ->
                            settings.applyProfile(p)
                            // An unknown id matches nothing and leaves the profile unchanged.
                            radio.setProfile(settings.activeProfile())
                        }
                    },
                    bleService = settings.bleServiceUuid,
                    bleChar = settings.bleCharUuid,
                    onBleService = { settings.bleServiceUuid = it; radio.setProfile(settings.activeProfile()) },
                    onBleChar = { settings.bleCharUuid = it; radio.setProfile(settings.activeProfile()) },
                    bonded = bonded.value,
                    selectedBtAddress = settings.btAddress,
                    onSelectDevice = { dev ->
                        settings.btAddress = dev.address
                        settings.btName = try { dev.name } catch (_: SecurityException) { null }
                        radio.setProfile(settings.activeProfile())
                        radio.connect(dev)
                    },
                    gatewayOk = gatewayOk.value,
                    radioOk = radioOk.value,
                    txActive = txActive.value,
                    statusLine = statusLine.value,
                    radioDetail = radioDetail.value,
                    onReconnectGateway = { url ->
                        settings.gatewayUrl = url
                        connectGateway(url)
                    },
                    onDirectGateway = { connectGateway("http://10.50.0.1:8777") },
                    onPttDown = { ptt(true) },
                    onPttUp = { ptt(false) },
                    onScanRefresh = { ensureBtPermissions(); refreshBonded() },
                )
            }
        }
    }

    /**
     * The UI flag is set first so the button reflects the press at once. The gateway and radio are
     * then keyed on the same saved channel.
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
        // VibratorManager exists only from API 31, so older devices use the deprecated
        // VIBRATOR_SERVICE.
        val v: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        // Press gives a 40 ms pulse and release a 20 ms one, so the two feel different.
        v.vibrate(VibrationEffect.createOneShot(if (down) 40 else 20, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    // Uses the WireGuard gateway when the configured one fails its health check.
    private fun connectGatewaySmart() {
        // The health check is network I/O, so it runs on a worker thread. Only the connect call
        // and state writes return to the UI thread.
        Thread {
            val primary = settings.gatewayUrl
            val ok = LongPollPtt.health(primary)
            val url = if (ok) primary else "http://10.50.0.1:8777"
            runOnUiThread {
                // The notice is skipped when the configured URL already is the fallback; otherwise
                // it would claim a fallback to the same address.
                if (!ok && primary != "http://10.50.0.1:8777") {
                    statusLine.value = "Primary unreachable → WireGuard fallback"
                }
                connectGateway(url)
            }
        }.start()
    }

    fun connectGateway(url: String) {
        statusLine.value = "Connecting $url …"
        gateway.connect(url)
    }

    private fun loadChannelsAsync() {
        Thread {
            // This always fetches from the configured URL, even if the gateway later connects to
            // the fallback. A later "channels" message also replaces this list, so whichever
            // arrives last wins.
            val list = LongPollPtt.fetchChannels(settings.gatewayUrl)
            runOnUiThread { channels.value = list }
        }.start()
    }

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
        // The dialog opens only if something is missing. With nothing missing, the callback never
        // fires.
        if (need.isNotEmpty()) permissionLauncher.launch(need.toTypedArray())
    }

    fun refreshBonded() {
        bonded.value = radio.bondedDevices()
    }

    private fun maybeAutoConnectRadio() {
        val addr = settings.btAddress ?: return
        val dev = radio.deviceByAddress(addr) ?: return
        // The profile is re-applied just before connecting, so the link uses the current BLE
        // settings.
        radio.setProfile(settings.activeProfile())
        radio.connect(dev)
    }

    // Gateway listener
    override fun onConnected() = runOnUiThread {
        gatewayOk.value = true
        statusLine.value = "Gateway connected"
    }
    override fun onDisconnected(reason: String?) = runOnUiThread {
        gatewayOk.value = false
        statusLine.value = "Gateway: ${reason ?: "offline"}"
    }
    override fun onMessage(raw: String) {
        // Unrecognised message types are ignored.
        when (Messages.parseType(raw)) {
            "presence" -> runOnUiThread {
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

    override fun onDestroy() {
        // A held PTT is released first, so UP is sent to the gateway and the radio is unkeyed
        // while both links are still open.
        if (txActive.value) ptt(false)
        gateway.disconnect()
        radio.disconnect()
        super.onDestroy()
    }
}
