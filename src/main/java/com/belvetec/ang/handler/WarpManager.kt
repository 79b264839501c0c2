/*
 * Registers a newly generated X25519 public key with a registration endpoint and turns the JSON
 * answer into a wireguard ProfileItem, which MmkvManager stores and then selects.
 * generateWarpProfile runs the whole flow on the IO dispatcher and calls register, which resolves
 * the API URL from settings, posts a JSON body and returns the parsed response object. Any failure
 * along the way lands in the single catch and gives a null result: key generation, connection, a
 * non-2xx status, or a missing JSON member.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.concatUrl
import com.belvetec.ang.extension.nullIfBlank
import com.belvetec.ang.util.LogUtil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Generates a WARP WireGuard profile: a fresh X25519 key pair whose public key is registered
 * with the WARP registration API (setting `pref_warp_api_url`), stored as a selected wireguard
 * profile in the default group.
 */
object WarpManager {
    const val PREF_WARP_API_URL = "pref_warp_api_url"
    private const val DEFAULT_WARP_API_URL = "https://api.cloudflareclient.com/v0a2158"

    /** Returns the new profile's guid, or null when the registration failed (nothing is stored). */
    suspend fun generateWarpProfile(): String? = withContext(Dispatchers.IO) {
        try {
            val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            // PKCS#8 / X.509 encodings of an X25519 key end with its raw 32 bytes (WireGuard's form).
            val privateKey = Base64.getEncoder().encodeToString(pair.private.encoded.takeLast(32).toByteArray())
            val publicKey = Base64.getEncoder().encodeToString(pair.public.encoded.takeLast(32).toByteArray())
            // Every member read below must be present; a missing one makes the chained call throw,
            // and the catch below handles it.
            val config = register(publicKey).getAsJsonObject("config")
            // Only the first peer in the array is used.
            val peer = config.getAsJsonArray("peers")[0].asJsonObject
            val endpoint = peer.getAsJsonObject("endpoint")["host"].asString
            val addresses = config.getAsJsonObject("interface").getAsJsonObject("addresses")
            // The endpoint "host" holds host and port together, so it is split at the last colon
            // and brackets are stripped, keeping IPv6 colons intact; for example "[fd00::1]:2408"
            // gives server "fd00::1" and port "2408". The assigned addresses become single-host
            // prefixes, /32 for v4 and /128 for v6.
            val profile = ProfileItem(
                configType = EConfigType.WIREGUARD,
                remarks = "WARP",
                server = endpoint.substringBeforeLast(':').removePrefix("[").removeSuffix("]"),
                serverPort = endpoint.substringAfterLast(':'),
                secretKey = privateKey,
                publicKey = peer["public_key"].asString,
                localAddress = "${addresses["v4"].asString}/32,${addresses["v6"].asString}/128",
                mtu = 1280,
            )
            // The profile is stored first and then selected, and the returned guid is the
            // function's result.
            val guid = MmkvManager.encodeServerConfig("", profile)
            MmkvManager.setSelectServer(guid)
            guid
        } catch (e: Exception) {
            // The exception is logged with its stack trace and the caller gets null.
            LogUtil.e("com.bunker.vpn", "WARP registration failed", e)
            null
        }
    }

    private fun register(publicKey: String): JsonObject {
        // An unset or blank setting falls back to the built-in default URL.
        val apiUrl = MmkvManager.decodeSettingsString(PREF_WARP_API_URL).nullIfBlank() ?: DEFAULT_WARP_API_URL
        val body = JsonObject().apply {
            addProperty("key", publicKey)
            addProperty("install_id", "")
            addProperty("fcm_token", "")
            // Instant.toString() gives the current UTC time in ISO-8601 form.
            addProperty("tos", Instant.now().toString())
            addProperty("type", "Android")
            addProperty("locale", "en_US")
        }
        // The registration path "reg" is appended to the API URL by concatUrl.
        val conn = URL(apiUrl.concatUrl("reg")).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // Writing the body sends the request; the bytes are UTF-8, matching the charset in the
            // header.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // A non-2xx status throws with its code, which generateWarpProfile catches and logs.
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            return JsonParser.parseString(conn.inputStream.bufferedReader().use { it.readText() }).asJsonObject
        } finally {
            // The connection is disconnected in finally, so it is released on success and on every
            // failure.
            conn.disconnect()
        }
    }
}
