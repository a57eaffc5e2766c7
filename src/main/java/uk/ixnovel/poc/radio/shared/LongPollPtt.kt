/*
 * Makes plain HTTP calls to the gateway's REST endpoints, each URL built from Protocol.httpBase of
 * the given base URL. post sends a PTT message on its own thread and reports through onDone: null
 * on a 2xx status, error text otherwise. fetchChannels and health block the caller and turn any
 * exception into the default channel list or false.
 */
package uk.ixnovel.poc.radio.shared

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

object LongPollPtt {
    fun post(
        baseUrl: String,
        state: PttState,
        channel: String,
        deviceId: String,
        onDone: (error: String?) -> Unit,
    ) {
        // Runs on a new thread so callers such as GatewayClient.sendPtt don't block; onDone is
        // also called on this thread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("${Protocol.httpBase(baseUrl)}${Protocol.API_PTT}")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 5000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                val body = Messages.ptt(state, channel, deviceId)
                OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
                val code = conn.responseCode
                // For example, a 503 reply with body "busy" gives "PTT HTTP 503: busy".
                if (code !in 200..299) {
                    val err = try {
                        // errorStream can be null; inputStream then usually throws for an error
                        // status, so the text becomes "HTTP <code>".
                        BufferedReader(InputStreamReader(conn.errorStream ?: conn.inputStream)).use { it.readText() }
                    } catch (_: Exception) {
                        "HTTP $code"
                    }
                    onDone("PTT HTTP $code: $err")
                } else {
                    onDone(null)
                }
            } catch (e: Exception) {
                onDone(e.message)
            } finally {
                // Releases the connection on success, on an HTTP error and on an exception.
                conn?.disconnect()
            }
        }.start()
    }

    fun fetchChannels(baseUrl: String): List<ChannelInfo> {
        return try {
            val url = URL("${Protocol.httpBase(baseUrl)}${Protocol.API_CHANNELS}")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4000
                readTimeout = 6000
                setRequestProperty("Accept", "application/json")
            }
            // The connection is closed whether or not the read succeeds, and a read failure still
            // reaches the outer catch.
            val text = try {
                conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            } finally {
                conn.disconnect()
            }
            Messages.parseChannels(text)
        } catch (_: Exception) {
            // Any exception, whether from the network or from parsing, gives the built-in default
            // list instead of an error.
            Messages.defaultChannels()
        }
    }

    fun health(baseUrl: String): Boolean {
        return try {
            val url = URL("${Protocol.httpBase(baseUrl)}${Protocol.API_HEALTH}")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000
                readTimeout = 3000
            }
            try {
                // Only the status code is checked; the body is never read.
                conn.responseCode in 200..299
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            false
        }
    }
}
