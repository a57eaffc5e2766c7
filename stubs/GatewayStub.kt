// Stand-in for the radio gateway server: a small working gateway on one port, written from the
// app's calls. HTTP: GET /api/health, GET /api/channels (from a channel file), POST /api/ptt.
// WebSocket /ws: hello registers a device and gets the channel list, presence goes to all after each
// hello and close, ptt and any other message are relayed to the other clients on the channel.
package gatewaystub

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class GatewayStub(port: Int, channelFile: File = File("stubs/channels.json")) : NanoWSD("localhost", port) {
    private class Client(val deviceId: String, val role: String, val channel: String)

    private val channelsJson = channelFile.readText()
    private val clients = LinkedHashMap<WebSocket, Client>()

    /** The last ptt state seen on each channel. */
    val pttState = HashMap<String, String>()

    override fun openWebSocket(handshake: IHTTPSession): WebSocket = object : WebSocket(handshake) {
        override fun onOpen() {}
        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            synchronized(clients) { clients.remove(this) }
            presence()
        }
        override fun onMessage(frame: WebSocketFrame) = handle(this, JSONObject(frame.textPayload))
        override fun onPong(pong: WebSocketFrame?) {}
        override fun onException(e: IOException?) {}
    }

    private fun handle(from: WebSocket, msg: JSONObject) {
        if (msg.optString("type") == "hello") {
            synchronized(clients) {
                clients[from] = Client(msg.optString("device_id"), msg.optString("role"), msg.optString("channel"))
            }
            from.send(JSONObject(channelsJson).put("type", "channels").toString())
            presence()
            return
        }
        val sender = synchronized(clients) { clients[from] }
        relay(msg, sender?.deviceId ?: "", msg.optString("channel").ifEmpty { sender?.channel.orEmpty() })
    }

    /** Records a ptt's state and sends the message to every client on the channel but the sender. */
    private fun relay(msg: JSONObject, deviceId: String, channel: String) {
        if (msg.optString("type") == "ptt") synchronized(pttState) { pttState[channel] = msg.optString("state") }
        val to = synchronized(clients) { clients.filter { it.value.channel == channel && it.value.deviceId != deviceId }.keys }
        to.forEach { runCatching { it.send(msg.toString()) } }
    }

    private fun presence() {
        val (all, devices) = synchronized(clients) {
            clients.keys.toList() to JSONArray(clients.values.map { JSONObject().put("device_id", it.deviceId).put("role", it.role) })
        }
        val msg = JSONObject().put("type", "presence").put("devices", devices).toString()
        all.forEach { runCatching { it.send(msg) } }
    }

    override fun serveHttp(session: IHTTPSession): Response = when ("${session.method} ${session.uri}") {
        "GET /api/health" -> text(Response.Status.OK, "ok")
        "GET /api/channels" -> newFixedLengthResponse(Response.Status.OK, "application/json", channelsJson)
        "POST /api/ptt" -> {
            val body = HashMap<String, String>().also { session.parseBody(it) }["postData"].orEmpty()
            val msg = runCatching { JSONObject(body) }.getOrNull()
            if (msg?.optString("type") != "ptt") {
                text(Response.Status.BAD_REQUEST, "not a ptt message")
            } else {
                relay(msg, msg.optString("device_id"), msg.optString("channel"))
                text(Response.Status.OK, "ok")
            }
        }
        else -> text(Response.Status.NOT_FOUND, "not found")
    }

    private fun text(status: Response.Status, body: String) = newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, body)
}

/** Starts the stub gateway on localhost: arguments are the port (8777) and the channel file. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8777
    GatewayStub(port, File(args.getOrNull(1) ?: "stubs/channels.json")).start(0, false)
    println("Stub gateway on http://localhost:$port")
}
