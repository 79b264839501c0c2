package com.belvetec.ang.handler

import android.util.Base64
import com.belvetec.ang.util.LogUtil
import org.json.JSONObject

object BunkerUniversalImporter {

    private val PROTOCOL_URI_REGEX = Regex(
        """(?:vless|vmess|trojan|ss|ssr|hysteria2|hy2|wireguard|wg|socks|socks5|tuic)://[^\s<>"']+""", 
        RegexOption.IGNORE_CASE
    )

    private val SUB_URL_REGEX = Regex(
        """https?://[^\s<>"']+(?:sub|subs|subscribe|/all|\.txt|\.yaml|\.json|raw\.githubusercontent\.com|codeberg\.org|pastebin\.com|jsdelivr\.net)[^\s<>"']*""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Scans the input for protocol URIs, unwrapping base64 layers, deep links and JSON configs.
     */
    fun extractConfigs(rawInput: String?): List<String> {
        // Null or blank input returns before any decoding or regex work.
        if (rawInput.isNullOrBlank()) return emptyList()
        // The default mutable set is insertion-ordered, so a URI found both in the raw text and in
        // a decoded layer appears once, at its first-seen position.
        val extractedConfigs = mutableSetOf<String>()
        
        // The raw input is always chunk zero. Decoded layers are appended after it, and every
        // chunk goes through all the scans below.
        val inputChunks = mutableListOf<String>()
        inputChunks.add(rawInput.trim())
        
        // Unwrap up to 4 nested base64 layers
        var current = rawInput.trim()
        // Each pass decodes the previous result. The loop stops at the first null, blank or
        // unchanged result, so at most four decoded layers are added, and an input that decodes to
        // itself cannot loop.
        for (i in 0..3) {
            val unwrapped = tryUnwrapBase64(current)
            if (unwrapped != null && unwrapped.isNotBlank() && unwrapped != current) {
                inputChunks.add(unwrapped)
                current = unwrapped
            } else {
                break // No more layers
            }
        }

        for (chunk in inputChunks) {
            // 1. RegEx Scan for Clean URIs
            PROTOCOL_URI_REGEX.findAll(chunk).forEach { match ->
                val cleanUri = cleanUri(match.value)
                if (cleanUri.isNotBlank()) extractedConfigs.add(cleanUri)
            }

            // 2. Decode base64 payloads captured by the deep-link pattern
            if (chunk.contains("", ignoreCase = true)) {
                Regex("", RegexOption.IGNORE_CASE).findAll(chunk).forEach { payloadMatch ->
                    val decodedSub = safeBase64Decode(payloadMatch.groupValues[1])
                    if (decodedSub.isNotBlank()) extractConfigs(decodedSub).forEach { extractedConfigs.add(it) }
                }
            }

            // 3. Decode base64 payloads from incy:// deep links
            if (chunk.contains("incy://", ignoreCase = true)) {
                Regex("""incy://[^/]+/([^\s<>"']+)""", RegexOption.IGNORE_CASE).findAll(chunk).forEach { 
                    val decodedSub = safeBase64Decode(it.groupValues[1])
                    if (decodedSub.isNotBlank()) extractConfigs(decodedSub).forEach { extractedConfigs.add(it) }
                }
            }

            // 4. Happ Extractor: Extract base64 sub from happ:// links
            if (chunk.contains("happ://", ignoreCase = true)) {
                // The whole happ link is matched and handed to unwrapHappLink. Non-blank results
                // are scanned recursively, just like the incy payloads.
                Regex("""happ://[^\s<>"']+""", RegexOption.IGNORE_CASE).findAll(chunk).forEach { happMatch ->
                    val unwrappedHapp = unwrapHappLink(happMatch.value)
                    if (unwrappedHapp.isNotBlank()) {
                        // Recursively extract configs from the unwrapped content
                        extractConfigs(unwrappedHapp).forEach { extractedConfigs.add(it) }
                    }
                }
            }

            // 5. Decode the base64 JSON payload following the link prefix
            if (chunk.contains("")) {
                val idx = chunk.indexOf("")
                var payload = chunk.substring(idx + 5).trim()
                // Truncate at whitespace boundaries
                val ws = payload.indexOfFirst { it.isWhitespace() }
                if (ws > 0) payload = payload.substring(0, ws)

                val payloadJson = safeBase64Decode(payload)
                if (payloadJson.isNotBlank()) {
                    // Only a JSON object that has a host, a positive port and a credential yields
                    // a URI. Anything else returns null and adds nothing.
                    val directUri = parseNapsternetJson(payloadJson)
                    if (directUri != null) extractedConfigs.add(directUri)
                }
            }

            // 6. Sing-box Direct JSON Extractor
            if (chunk.contains("\"outbounds\"")) {
                val extractedJsonUris = parseSingboxOutbounds(chunk)
                for (uri in extractedJsonUris) {
                    extractedConfigs.add(uri)
                }
            }
        }
        
        return extractedConfigs.toList()
    }

    /**
     * Extracts subscription URLs from free-form text.
     */
    fun extractSubscriptionUrls(rawInput: String?): List<String> {
        if (rawInput.isNullOrBlank()) return emptyList()
        // Duplicate URLs collapse into one entry, and first-seen order is kept.
        val foundUrls = mutableSetOf<String>()
        SUB_URL_REGEX.findAll(rawInput).forEach { match ->
            var cleanUrl = match.value.trim().trimEnd(*charArrayOf())
            if (cleanUrl.startsWith("http://") || cleanUrl.startsWith("https://")) {
                foundUrls.add(cleanUrl)
            }
        }
        return foundUrls.toList()
    }

    private fun cleanUri(uri: String): String {
        return uri.trim().trimEnd(*charArrayOf())
    }

    /**
     * Returns null when decoding is skipped or fails. Inputs under 8 characters are never decoded,
     * so "YWJj" (4 characters) returns null.
     */
    private fun tryUnwrapBase64(input: String): String? {
        val target = input.trim()
        // Don't try to decode very short strings or inputs that already start with a protocol scheme
        if (target.length < 8 || target.startsWith("vless://") || target.startsWith("vmess://") || target.startsWith("trojan://") || target.startsWith("") || target.startsWith("hysteria2://") || target.startsWith("wireguard://")) {
            return null
        }
        
        return try {
            // Try standard Base64 decode
            val decodedBytes = Base64.decode(target, Base64.DEFAULT)
            val decoded = String(decodedBytes).trim()
            // Reject decodes made only of control characters
            if (decoded.isNotBlank() && decoded.any { !it.isISOControl() }) {
                return decoded
            }
            null
        } catch (e: Exception) {
            // Try URL Safe fallback
            try {
                val decodedBytes = Base64.decode(target, Base64.URL_SAFE)
                val decoded = String(decodedBytes).trim()
                if (decoded.isNotBlank() && decoded.any { !it.isISOControl() }) {
                    return decoded
                }
                null
            } catch (ex: Exception) {
                null
            }
        }
    }

    /**
     * Same DEFAULT-then-URL_SAFE order, but with no content check. It returns "" only when both
     * decodes throw, which is why callers test isNotBlank.
     */
    private fun safeBase64Decode(str: String): String {
        return try {
            String(Base64.decode(str.trim(), Base64.DEFAULT))
        } catch (e: Exception) {
            try { String(Base64.decode(str.trim(), Base64.URL_SAFE)) } catch (ex: Exception) { "" }
        }
    }

    /**
     * Unwrap Happ deep links — decode the base64 part after the first '/' following the scheme.
     */
    private fun unwrapHappLink(happLink: String): String {
        return try {
            val afterScheme = happLink.substringAfter("://")
            val base64Part = afterScheme.substringAfter('/')
            val decoded = safeBase64Decode(base64Part)
            if (decoded.isNotBlank()) decoded else ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun parseNapsternetJson(jsonText: String): String? {
        try {
            val obj = JSONObject(jsonText)
            // serverAddress wins over host, and both missing gives "", which is rejected below.
            val host = obj.optString("serverAddress", obj.optString("host", ""))
            val port = obj.optInt("port", 0)
            val uuidOrPass = obj.optString("", obj.optString("uuid", obj.optString("password", "")))
            val name = obj.optString("name", "NapsternetV")
            // A missing protocol is treated as vless. Case is folded so "VLESS" matches the
            // branch.
            val protocol = obj.optString("protocol", "vless").lowercase()

            if (host.isBlank() || port <= 0 || uuidOrPass.isBlank()) return null
            // URLEncoder uses form encoding, so "My Server" becomes "My+Server" in the fragment.
            val encodedName = java.net.URLEncoder.encode(name, "UTF-8")

            // vless links get fixed encryption=none&security=none and trojan links a fixed
            // security=tls. Any protocol not listed returns null.
            return when (protocol) {
                "vless" -> "vless://$uuidOrPass@$host:$port?encryption=none&security=none#$encodedName"
                "trojan" -> "trojan://$uuidOrPass@$host:$port?security=tls#$encodedName"
                "ss", "shadowsocks" -> {
                    val method = obj.optString("method", "aes-256-gcm")
                    val userInfo = "$method:$uuidOrPass"
                    // NO_WRAP keeps the base64 of "method:credential" on one line so it can sit
                    // inside a single link string. The returned text is that base64, then
                    // "@host:port#name", with no scheme prefix.
                    val b64 = Base64.encodeToString(userInfo.toByteArray(), Base64.NO_WRAP)
                    "$b64@$host:$port#$encodedName"
                }
                else -> null
            }
        } catch (_: Exception) { return null }
    }

    private fun parseSingboxOutbounds(jsonText: String): List<String> {
        val configs = mutableListOf<String>()
        try {
            // A missing or non-array "outbounds" value returns an empty list before the loop.
            val jsonConfigs = JSONObject(jsonText).optJSONArray("outbounds") ?: return emptyList()
            for (i in 0 until jsonConfigs.length()) {
                // Entries that are not objects are skipped, as are (below) entries without a
                // server or with a port of zero or less.
                val obj = jsonConfigs.optJSONObject(i) ?: continue
                val type = obj.optString("type", "").lowercase()
                // The tag defaults to "Bunker Server" and is form-encoded, giving "Bunker+Server"
                // in the fragment.
                val tag = java.net.URLEncoder.encode(obj.optString("tag", "Bunker Server"), "UTF-8")
                
                val server = obj.optString("server", "")
                val port = obj.optInt("server_port", 0)
                
                if (server.isBlank() || port <= 0) continue

                when (type) {
                    "vless" -> {
                        val uuid = obj.optString("uuid", "")
                        if (uuid.isNotBlank()) {
                            val flow = obj.optString("flow", "")
                            val tls = obj.optJSONObject("tls")
                            var security = "none"
                            var realityPbk = ""
                            var realityShortId = ""
                            var fp = ""
                            var sni = ""

                            // Security stays "none" unless tls.enabled is true. An enabled reality
                            // block then upgrades it to "reality". An enabled utls block without a
                            // fingerprint falls back to "chrome".
                            if (tls != null && tls.optBoolean("enabled", false)) {
                                security = "tls"
                                sni = tls.optString("server_name", "")
                                
                                val reality = tls.optJSONObject("reality")
                                if (reality != null && reality.optBoolean("enabled", false)) {
                                    security = "reality"
                                    realityPbk = reality.optString("public_key", "")
                                    realityShortId = reality.optString("short_id", "")
                                }
                                
                                val utls = tls.optJSONObject("utls")
                                if (utls != null && utls.optBoolean("enabled", false)) {
                                    fp = utls.optString("fingerprint", "chrome")
                                }
                            }

                            val transport = obj.optJSONObject("transport")
                            // Without a transport object the network is tcp, and tcp is left out
                            // of the query as the implied default.
                            val netType = transport?.optString("type", "tcp") ?: "tcp"
                            val path = transport?.optString("path", "") ?: ""
                            val hostHeader = transport?.optJSONObject("headers")?.optString("Host", "") ?: ""

                            val params = mutableListOf<String>()
                            if (netType != "tcp") {
                                params.add("type=$netType")
                            }
                            if (security != "none") {
                                params.add("security=$security")
                            }
                            if (flow.isNotBlank()) {
                            params.add("flow=$flow")
                            }
                            if (sni.isNotBlank()) {
                                params.add(sni)
                            }
                            if (realityPbk.isNotBlank()) {
                                params.add(realityPbk)
                            }
                            if (realityShortId.isNotBlank()) {
                                params.add(realityShortId)
                            }
                            if (fp.isNotBlank()) {
                                params.add(fp)
                            }
                            if (path.isNotBlank()) {
                                // The path is form-encoded, so "/ws path" becomes
                                // "path=%2Fws+path".
                                params.add("path=${java.net.URLEncoder.encode(path, "UTF-8")}")
                            }
                            if (hostHeader.isNotBlank()) {
                                params.add("host=${java.net.URLEncoder.encode(hostHeader, "UTF-8")}")
                            }

                            // The query is omitted entirely when no parameters were collected. For
                            // example, a ws transport with TLS enabled gives
                            // "?type=ws&security=tls".
                            val paramsStr = if (params.isNotEmpty()) "?" + params.joinToString("&") else ""
                            configs.add("vless://$uuid@$server:$port$paramsStr#$tag")
                        }
                    }
                    "trojan" -> {
                        val password = obj.optString("password", "")
                        if (password.isNotBlank()) {
                            val tls = obj.optJSONObject("tls")
                            val sni = tls?.optString("server_name", "") ?: ""
                            
                            // security=tls is always written for trojan, whether or not the tls
                            // block is present or enabled.
                            val params = mutableListOf("security=tls")
                            if (sni.isNotBlank()) {
                                params.add(sni)
                            }
                            
                            configs.add("trojan://$password@$server:$port?${params.joinToString("&")}#$tag")
                        }
                    }
                    "hysteria2" -> {
                        val password = obj.optString("password", "")
                        val tls = obj.optJSONObject("tls")
                        val sni = tls?.optString("server_name", "") ?: ""
                        // insecure=1 is added only when tls.insecure is explicitly true. A missing
                        // tls block counts as false.
                        val insecure = if (tls?.optBoolean("insecure", false) == true) "1" else "0"
                        
                        val params = mutableListOf<String>()
                        if (sni.isNotBlank()) {
                            params.add(sni)
                        }
                        if (insecure == "1") {
                            params.add("insecure=1")
                        }
                        
                        val obfs = obj.optJSONObject("")
                        if (obfs != null) {
                            val obfsType = obfs.optString("type", "")
                            val obfsPassword = obfs.optString("password", "")
                            if (obfsType.isNotBlank()) {
                                params.add(obfsType)
                            }
                            if (obfsPassword.isNotBlank()) {
                                params.add("obfs-password=$obfsPassword")
                            }
                        }
                        
                        val paramsStr = if (params.isNotEmpty()) "?" + params.joinToString("&") else ""
                        configs.add("hysteria2://$password@$server:$port$paramsStr#$tag")
                    }
                    "shadowsocks" -> {
                        // The method defaults to aes-256-gcm. Entries without a password are
                        // skipped, and the string is built the same way as in parseNapsternetJson.
                        val method = obj.optString("method", "aes-256-gcm")
                        val password = obj.optString("password", "")
                        if (password.isNotBlank()) {
                            val userInfo = "$method:$password"
                            val b64 = Base64.encodeToString(userInfo.toByteArray(), Base64.NO_WRAP)
                            configs.add("$b64@$server:$port#$tag")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.e("", "parseSingboxOutbounds error", e)
        }
        // An exception stops processing of the remaining outbounds, but URIs already built are
        // still returned, because configs is returned after the catch.
        return configs
    }
}
