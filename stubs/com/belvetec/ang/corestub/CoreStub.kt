/*
 * STAND-IN for the Go proxy core (the engine the app would embed), which cannot be
 * had here. It offers only the calls core/CoreServiceManager makes: it parses the JSON config it
 * is handed, runs a small forwarding HTTP proxy (CONNECT and plain absolute-URI requests) on
 * 127.0.0.1 at the config's HTTP inbound port, connects straight to the requested host, counts the
 * bytes it carries as the first outbound's uplink/downlink statistics (read and reset per query)
 * and measures an outbound's delay by a TCP connect to its address:port. The outbound protocols,
 * the socks inbound, routing, DNS, fragment and mux in the config are NOT done by it.
 */
package com.belvetec.ang.corestub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object CoreStub {
    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null
    private val open = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    private val stats = ConcurrentHashMap<String, AtomicLong>()
    private var outboundTag = "proxy"

    /** The config the running loop was started with; null while stopped. */
    @Volatile
    var config: String? = null
        private set

    /** Starts the stand-in with [configJson]; false when the config has no HTTP inbound or the port is taken. */
    @Synchronized
    fun startLoop(configJson: String): Boolean {
        stopLoop()
        val config = runCatching { JsonParser.parseString(configJson).asJsonObject }.getOrNull() ?: return false
        val inbounds = config.getAsJsonArray("inbounds") ?: return false
        val http = inbounds.map { it.asJsonObject }.firstOrNull { it.get("protocol")?.asString == "http" } ?: return false
        outboundTag = config.getAsJsonArray("outbounds")?.firstOrNull()?.asJsonObject?.get("tag")?.asString ?: "proxy"
        val socket = runCatching {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(InetAddress.getLoopbackAddress(), http.get("port").asInt))
            }
        }.getOrNull() ?: return false
        server = socket
        this.config = configJson
        acceptThread = Thread({ acceptLoop(socket) }, "corestub-accept").apply { isDaemon = true; start() }
        return true
    }

    @Synchronized
    fun stopLoop() {
        server?.let { runCatching { it.close() } }
        server = null
        // The port is only released once the thread blocked in accept() has left it, so a restart
        // can bind it again.
        acceptThread?.join(2000)
        acceptThread = null
        config = null
        open.toList().forEach { runCatching { it.close() } }
        open.clear()
    }

    /** Every counter as "outbound>>>tag>>>traffic>>>uplink|downlink" to its bytes since the last query. */
    fun queryAllStats(): Map<String, Long> =
        stats.mapValues { it.value.getAndSet(0) }.filterValues { it > 0 }

    /** Delay in ms of a TCP connect to the outbound's address:port, or -1. */
    fun measureOutboundDelay(outboundJson: String, timeoutMs: Int): Long {
        val outbound = runCatching { JsonParser.parseString(outboundJson).asJsonObject }.getOrNull() ?: return -1
        val (host, port) = addressOf(outbound) ?: return -1
        return runCatching {
            Socket().use { s ->
                val start = System.nanoTime()
                s.connect(InetSocketAddress(host, port), timeoutMs)
                ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
            }
        }.getOrDefault(-1L)
    }

    private fun addressOf(outbound: JsonObject): Pair<String, Int>? = runCatching {
        val settings = outbound.getAsJsonObject("settings")
        val entry = settings.getAsJsonArray("vnext")?.get(0)?.asJsonObject
            ?: settings.getAsJsonArray("servers")?.get(0)?.asJsonObject
        if (entry != null) return@runCatching entry.get("address").asString to entry.get("port").asInt
        val endpoint = settings.getAsJsonArray("peers").get(0).asJsonObject.get("endpoint").asString
        endpoint.substringBeforeLast(':').trim('[', ']') to endpoint.substringAfterLast(':').toInt()
    }.getOrNull()

    private fun counter(direction: String) =
        stats.getOrPut("outbound>>>$outboundTag>>>traffic>>>$direction") { AtomicLong() }

    private fun acceptLoop(socket: ServerSocket) {
        while (!socket.isClosed) {
            val client = runCatching { socket.accept() }.getOrNull() ?: break
            open.add(client)
            Thread({ runCatching { handle(client) }; close(client) }, "corestub-conn").apply { isDaemon = true }.start()
        }
    }

    private fun close(s: Socket) {
        runCatching { s.close() }
        open.remove(s)
    }

    private fun readHead(input: InputStream): String? {
        val buf = StringBuilder()
        while (!buf.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            buf.append(b.toChar())
            if (buf.length > 65536) return null
        }
        return buf.toString()
    }

    private fun handle(client: Socket) {
        val input = client.getInputStream()
        val head = readHead(input) ?: return
        val lines = head.trimEnd().split("\r\n")
        val parts = lines[0].split(" ")
        if (parts.size < 3) return
        val (method, target) = parts[0] to parts[1]
        val out = client.getOutputStream()
        val upstream: Socket
        if (method.equals("CONNECT", true)) {
            val host = target.substringBeforeLast(':')
            val port = target.substringAfterLast(':').toIntOrNull() ?: 443
            upstream = runCatching { Socket(host, port) }.getOrNull()
                ?: return out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray())
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
        } else {
            val uri = runCatching { URI(target) }.getOrNull()
            if (uri?.host == null) return out.write("HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray())
            val port = if (uri.port > 0) uri.port else 80
            upstream = runCatching { Socket(uri.host, port) }.getOrNull()
                ?: return out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray())
            val path = (uri.rawPath?.ifEmpty { "/" } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
            val headers = lines.drop(1).filterNot {
                it.startsWith("Proxy-", true) || it.startsWith("Connection:", true)
            }
            val request = "$method $path ${parts[2]}\r\n" + headers.joinToString("") { "$it\r\n" } +
                "Connection: close\r\n\r\n"
            val bytes = request.toByteArray(Charsets.ISO_8859_1)
            upstream.getOutputStream().write(bytes)
            counter("uplink").addAndGet(bytes.size.toLong())
        }
        open.add(upstream)
        val up = Thread({
            pipe(input, upstream.getOutputStream(), counter("uplink"))
            runCatching { upstream.shutdownOutput() }
        }, "corestub-up").apply { isDaemon = true }
        up.start()
        pipe(upstream.getInputStream(), out, counter("downlink"))
        close(upstream)
    }

    private fun pipe(from: InputStream, to: OutputStream, count: AtomicLong) {
        val buf = ByteArray(16384)
        runCatching {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
                count.addAndGet(n.toLong())
            }
        }
    }
}
