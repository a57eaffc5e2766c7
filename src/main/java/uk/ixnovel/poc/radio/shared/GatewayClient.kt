/*
 * Keeps one WebSocket to the gateway for a given role and device, and passes connection events and
 * incoming text to a Listener. connect quietly drops any old socket and opens a new one on a
 * background thread. When the socket opens, it sends a hello carrying the current channel. sendPtt
 * uses the socket when it is open and otherwise posts the same PTT message over HTTP to the base
 * URL last given to connect.
 */
package uk.ixnovel.poc.radio.shared

import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class GatewayClient(
    private val role: ClientRole,
    private val deviceId: String,
    private val listener: Listener,
) {
    interface Listener {
        fun onConnected()
        fun onDisconnected(reason: String)
        fun onMessage(raw: String)
        fun onError(message: String)
    }

    private var client: WebSocketClient? = null
    private val intentionallyClosed = AtomicBoolean(false)

    @Volatile var currentChannel: String = "ch1"
    @Volatile var baseUrl: String = "https://gateway.example"

    /**
     * False when no client exists yet or after disconnect has cleared it.
     */
    val isConnected: Boolean get() = client?.isOpen == true

    fun connect(base: String) {
        baseUrl = base
        intentionallyClosed.set(false)
        // Quiet so that replacing a socket does not report a disconnect to the listener.
        disconnect(quiet = true)

        val uri = URI(Protocol.wsUrl(base))
        val ws = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                send(Messages.hello(deviceId, role, currentChannel))
                listener.onConnected()
            }

            override fun onMessage(message: String?) {
                message?.let { listener.onMessage(it) }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                listener.onDisconnected(reason ?: "code=$code")
                if (intentionallyClosed.get()) return
            }

            override fun onError(ex: Exception?) {
                listener.onError(ex?.message ?: "WebSocket error")
            }
        }
        // Java-WebSocket measures this lost-connection check interval in seconds.
        ws.connectionLostTimeout = 30
        client = ws
        // connectBlocking can wait up to 8 seconds, so it runs off the caller's thread and connect
        // returns at once; failures reach the listener from that thread.
        Thread {
            try {
                ws.connectBlocking(8, TimeUnit.SECONDS)
            } catch (e: Exception) {
                listener.onError(e.message ?: "connect failed")
            }
        }.start()
    }

    fun disconnect(quiet: Boolean = false) {
        intentionallyClosed.set(true)
        try {
            client?.close()
        } catch (_: Exception) {
        }
        client = null
        if (!quiet) listener.onDisconnected("closed")
    }

    fun sendPtt(state: PttState, channel: String = currentChannel) {
        // The channel is stored even if the send then fails, so the next hello after a reconnect
        // announces it.
        currentChannel = channel
        val payload = Messages.ptt(state, channel, deviceId)
        val ws = client
        if (ws != null && ws.isOpen) {
            ws.send(payload)
        } else {
            // No open socket: fall back to the HTTP endpoint
            LongPollPtt.post(baseUrl, state, channel, deviceId) { err ->
                err?.let { listener.onError(it) }
            }
        }
    }

    fun sendRaw(raw: String) {
        // When no socket is open the message is dropped silently, because unlike sendPtt this
        // method has no HTTP fallback.
        client?.takeIf { it.isOpen }?.send(raw)
    }
}
