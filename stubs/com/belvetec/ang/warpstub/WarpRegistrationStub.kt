/*
 * STAND-IN for the WARP registration sign-up service (the `/reg` call of the WARP API), for tests
 * and tries only. A plain local HTTP server on 127.0.0.1 (ephemeral port): every POST to a path
 * ending in `/reg` is answered with a fresh random peer key (X25519), the endpoint
 * "127.0.0.1:2408" and addresses from a counter (172.16.0.x, fd01::x). It keeps each registered
 * client public key ([registeredKeys]) so a test can check it. It signs no one up anywhere; point
 * the setting `pref_warp_api_url` at [url] to use it.
 */
package com.belvetec.ang.warpstub

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class WarpRegistrationStub {
    private var server: HttpServer? = null
    private val counter = AtomicInteger(1)
    val registeredKeys: MutableList<String> = CopyOnWriteArrayList()

    /** Base URL to put in `pref_warp_api_url` (requests go to `<url>/reg`). */
    val url: String get() = "http://127.0.0.1:${server!!.address.port}/v0a2158"

    fun start(): WarpRegistrationStub {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val key = Regex("\"key\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            val (code, answer) = if (ex.requestMethod == "POST" && ex.requestURI.path.endsWith("/reg") && key != null) {
                registeredKeys.add(key)
                val n = counter.incrementAndGet()
                val peer = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded.takeLast(32).toByteArray()
                200 to """{"id":"stub-$n","key":"$key","config":{"client_id":"AAAA","peers":[{"public_key":"${Base64.getEncoder().encodeToString(peer)}",""" +
                    """"endpoint":{"v4":"127.0.0.1:0","v6":"[::1]:0","host":"127.0.0.1:2408"}}],""" +
                    """"interface":{"addresses":{"v4":"172.16.0.$n","v6":"fd01::$n"}}}}"""
            } else {
                404 to """{"success":false}"""
            }
            val bytes = answer.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
