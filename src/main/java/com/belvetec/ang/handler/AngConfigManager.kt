/*
 * Parses share links of several schemes into ProfileItem objects and writes profiles back out as
 * links. parseShareLink picks a parser by scheme. Most parsers split the link through splitLink
 * and splitHostPort, and vless, trojan and vmess URI links read transport settings through
 * applyTransport, whose keys transportParams writes back. importBatchConfig takes links from a
 * text through extractLinks and stores every profile that parses through MmkvManager. Decoding is
 * lenient: bad percent escapes keep the raw text, and bad base64 becomes "", so failures usually
 * surface as a null profile rather than an exception.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.nullIfBlank
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/**
 * Turns share links into profiles and back.
 */
object AngConfigManager {
    /**
     * Used only when the importer throws. The whole whitespace-free token must match, because
     * matches() is used, and the scheme is case-insensitive.
     */
    private val PLAIN_LINK_REGEX = Regex(
        "(?:vless|vmess|trojan|ss|ssr|hysteria2|hy2|wireguard|wg|socks|socks5|tuic)://\\S+",
        RegexOption.IGNORE_CASE
    )

    /** The pieces of a `scheme://userinfo@host:port?query#fragment` link. */
    private class LinkParts(
        val userInfo: String?,
        val host: String,
        val port: String,
        val query: Map<String, String>,
        val remarks: String,
    )

    /** The JSON inside a vmess:// link. */
    private data class VmessJson(
        var v: String? = "2",
        var ps: String? = null,
        var add: String? = null,
        var port: String? = null,
        var id: String? = null,
        var aid: String? = "0",
        var scy: String? = null,
        var net: String? = null,
        var type: String? = null,
        var host: String? = null,
        var path: String? = null,
        var tls: String? = null,
        var sni: String? = null,
        var alpn: String? = null,
        var fp: String? = null,
    )

    /**
     * Parses one share link; null when the scheme is unknown or the link is malformed.
     */
    fun parseShareLink(link: String, subscriptionId: String = ""): ProfileItem? {
        val text = link.trim()
        val scheme = text.substringBefore("://", "").lowercase()
        // Text without "://" gives an empty scheme, and so null.
        if (scheme.isEmpty()) return null
        val body = text.substringAfter("://")
        return try {
            val profile = when (scheme) {
                "vless" -> parseVlessLike(EConfigType.VLESS, body)
                "vmess" -> parseVmess(body)
                "trojan" -> parseVlessLike(EConfigType.TROJAN, body)
                "ss" -> parseShadowsocks(body)
                "hysteria2", "hy2" -> parseHysteria2(body)
                "wireguard", "wg" -> parseWireguard(body)
                "socks", "socks5" -> parseSocks(body)
                "tuic" -> parseTuic(body)
                else -> null
            } ?: return null
            // Every parsed profile gets subscriptionId. Blank remarks are replaced with
            // "host:port" from generateDescription.
            profile.subscriptionId = subscriptionId
            if (profile.remarks.isBlank()) profile.remarks = generateDescription(profile)
            profile
        } catch (e: Exception) {
            LogUtil.w("com.bunker.vpn", "Unparsable share link ($scheme): ${e.message}")
            null
        }
    }

    /**
     * Extracts every link from [text] with [BunkerUniversalImporter] and stores the ones that
     * parse in [subscriptionId]. Returns (added, skipped).
     */
    fun importBatchConfig(text: String?, subscriptionId: String): Pair<Int, Int> {
        if (text.isNullOrBlank()) return Pair(0, 0)
        var added = 0
        var skipped = 0
        // Profiles are not checked for duplicates here; every link that parses is stored.
        for (link in extractLinks(text)) {
            val profile = parseShareLink(link, subscriptionId)
            if (profile == null) {
                skipped++
                continue
            }
            MmkvManager.encodeServerConfig("", profile)
            added++
        }
        // Example: three links, one of which fails to parse, give (2, 1).
        return Pair(added, skipped)
    }

    /**
     * The links in [text], found by [BunkerUniversalImporter]. When the importer itself fails, the
     * plain links of the text, or of its base64-decoded form (a subscription body), are read.
     */
    fun extractLinks(text: String): List<String> = try {
        BunkerUniversalImporter.extractConfigs(text)
    } catch (e: Exception) {
        LogUtil.w("com.bunker.vpn", "Importer failed, reading plain links only", e)
        // Tokens are split on whitespace and deduplicated. If the raw text yields none, it is
        // base64-decoded ("" on failure) and scanned again.
        fun plainLinks(body: String) = body.split(Regex("\\s+")).filter { PLAIN_LINK_REGEX.matches(it) }.distinct()
        plainLinks(text).ifEmpty { plainLinks(decodeBase64(text)) }
    }

    /**
     * The share link of [profile]; null for types that have none (custom configs, groups).
     */
    fun shareLink(profile: ProfileItem): String? {
        // IPv6 servers are bracketed, e.g. "::1" and "443" give "[::1]:443". A missing server or
        // port leaves that part empty.
        val address = "${hostForUri(profile.server.orEmpty())}:${profile.serverPort.orEmpty()}"
        // Remarks are percent-encoded, with spaces written as %20.
        val remarks = "#" + encode(profile.remarks)
        return when (profile.configType) {
            EConfigType.VLESS, EConfigType.TROJAN -> {
                val scheme = if (profile.configType == EConfigType.VLESS) "vless" else "trojan"
                val params = transportParams(profile)
                "$scheme://${encode(profile.password.orEmpty())}@$address?${joinQuery(params)}$remarks"
            }

            EConfigType.VMESS -> {
                // The JSON is base64-encoded as it is; v "2" and aid "0" come from the VmessJson
                // defaults, and tls is "" when security is null.
                val json = VmessJson(
                    ps = profile.remarks,
                    add = profile.server,
                    port = profile.serverPort,
                    id = profile.password,
                    scy = profile.method,
                    net = profile.network,
                    type = profile.headerType,
                    host = profile.host,
                    path = profile.path,
                    tls = profile.security.orEmpty(),
                    sni = profile.sni,
                    alpn = profile.alpn,
                    fp = profile.fingerPrint,
                )
                "vmess://" + Base64.getEncoder().encodeToString(JsonUtil.toJson(json).toByteArray())
            }

            EConfigType.SHADOWSOCKS -> {
                // The userinfo is "method:password" in unpadded URL-safe base64, which
                // parseShadowsocks reads back through decodeBase64 because it contains no ":".
                val userInfo = base64Url("${profile.method.orEmpty()}:${profile.password.orEmpty()}")
                "ss://$userInfo@$address$remarks"
            }

            EConfigType.HYSTERIA2 -> {
                val params = linkedMapOf<String, String?>(
                    "sni" to profile.sni,
                    "alpn" to profile.alpn,
                    "insecure" to profile.insecure?.let { if (it) "1" else "0" },
                )
                // obfs is written only when an obfs password exists; queryPart drops the other
                // null parameters.
                if (profile.obfsPassword != null) {
                    params["obfs"] = "salamander"
                    params["obfs-password"] = profile.obfsPassword
                }
                "hysteria2://${encode(profile.password.orEmpty())}@$address${queryPart(params)}$remarks"
            }

            EConfigType.WIREGUARD -> {
                val params = linkedMapOf(
                    "publickey" to profile.publicKey,
                    "presharedkey" to profile.preSharedKey,
                    "address" to profile.localAddress,
                    "reserved" to profile.reserved,
                    "mtu" to profile.mtu?.toString(),
                )
                "wireguard://${encode(profile.secretKey.orEmpty())}@$address${queryPart(params)}$remarks"
            }

            EConfigType.SOCKS -> {
                // Without a username or password there is neither userinfo nor "@".
                val userInfo = if (profile.username.isNullOrEmpty() && profile.password.isNullOrEmpty()) {
                    ""
                } else {
                    base64Url("${profile.username.orEmpty()}:${profile.password.orEmpty()}") + "@"
                }
                "socks://$userInfo$address$remarks"
            }

            EConfigType.TUIC -> {
                val params = linkedMapOf(
                    "sni" to profile.sni,
                    "alpn" to profile.alpn,
                    "congestion_control" to profile.method,
                    "allow_insecure" to profile.insecure?.let { if (it) "1" else "0" },
                )
                // TUIC carries the uuid (username) and password percent-encoded, not base64,
                // separated by ":".
                val userInfo = "${encode(profile.username.orEmpty())}:${encode(profile.password.orEmpty())}"
                "tuic://$userInfo@$address${queryPart(params)}$remarks"
            }

            else -> null
        }
    }

    /**
     * "address:port" of [profile], an IPv6 address in brackets; "" when it has no address.
     */
    fun generateDescription(profile: ProfileItem): String {
        // A blank server gives "", and a blank port gives only the host, e.g. "::1" without a port
        // gives "[::1]".
        val server = profile.server.nullIfBlank() ?: return ""
        val port = profile.serverPort.nullIfBlank() ?: return hostForUri(server)
        return "${hostForUri(server)}:$port"
    }

    //region parsers

    private fun parseVlessLike(type: EConfigType, body: String): ProfileItem? {
        val parts = splitLink(body) ?: return null
        // "+" stays literal in the id. A missing or blank userinfo rejects the whole link.
        val id = decode(parts.userInfo ?: return null, plusAsSpace = false).nullIfBlank() ?: return null
        val q = parts.query
        val profile = ProfileItem(configType = type, remarks = parts.remarks, server = parts.host, serverPort = parts.port)
        profile.password = id
        if (type == EConfigType.VLESS) profile.method = q["encryption"] ?: "none"
        // Trojan links without a security parameter default to tls; vless and vmess URI links
        // default to none.
        applyTransport(profile, q, defaultSecurity = if (type == EConfigType.TROJAN) "tls" else null)
        return profile
    }

    private fun parseVmess(body: String): ProfileItem? {
        // A payload containing "@" is the URI form and is parsed like vless; otherwise it is
        // base64 JSON.
        val payload = body.substringBefore("#")
        if (payload.contains("@")) return parseVlessLike(EConfigType.VMESS, body)
        val json = JsonUtil.fromJsonSafe(decodeBase64(payload), VmessJson::class.java) ?: return null
        val server = json.add.nullIfBlank() ?: return null
        // The port must be 1 to 65535 after trimming; a blank address, bad port or blank id
        // rejects the link.
        val port = json.port?.trim()?.takeIf { isPort(it) } ?: return null
        return ProfileItem(
            configType = EConfigType.VMESS,
            remarks = json.ps.orEmpty(),
            server = server.removePrefix("[").removeSuffix("]"),
            serverPort = port,
            password = json.id.nullIfBlank() ?: return null,
            method = json.scy.nullIfBlank() ?: "auto",
            network = json.net.nullIfBlank() ?: "tcp",
            headerType = json.type.nullIfBlank(),
            host = json.host.nullIfBlank(),
            path = json.path.nullIfBlank(),
            security = json.tls.nullIfBlank()?.takeIf { it != "none" },
            sni = json.sni.nullIfBlank(),
            alpn = json.alpn.nullIfBlank(),
            fingerPrint = json.fp.nullIfBlank(),
        )
    }

    private fun parseShadowsocks(body: String): ProfileItem? {
        // The fragment and any query or plugin part are dropped before userinfo and host are
        // separated.
        val main = body.substringBefore("#").substringBefore("?").substringBefore("/?")
        val remarks = decode(body.substringAfter("#", ""), plusAsSpace = true)
        val (userInfo, hostPort) = if (main.contains("@")) {
            val raw = main.substringBeforeLast("@")
            // Userinfo that already holds ":" (plain or as %3A) is only percent-decoded; anything
            // else is taken as base64 of "method:password".
            val info = if (raw.contains(":") || raw.contains("%3A", ignoreCase = true)) {
                decode(raw, plusAsSpace = false)
            } else {
                decodeBase64(decode(raw, plusAsSpace = false))
            }
            info to main.substringAfterLast("@")
        } else {
            // The old form: the whole "method:password@host:port" in base64.
            val decoded = decodeBase64(decode(main, plusAsSpace = false))
            // The old form must decode to text containing "@"; undecodable base64 gives "" and so
            // null.
            if (!decoded.contains("@")) return null
            decoded.substringBeforeLast("@") to decoded.substringAfterLast("@")
        }
        // Userinfo without ":" gives an empty method and null. The method is stored lower-cased,
        // and the password is everything after the first ":".
        val method = userInfo.substringBefore(":", "").nullIfBlank() ?: return null
        val password = userInfo.substringAfter(":")
        // Anything after "/" is cut before host and port are split.
        val (host, port) = splitHostPort(hostPort.substringBefore("/")) ?: return null
        return ProfileItem(
            configType = EConfigType.SHADOWSOCKS,
            remarks = remarks,
            server = host,
            serverPort = port,
            method = method.lowercase(),
            password = password,
        )
    }

    private fun parseHysteria2(body: String): ProfileItem? {
        val parts = splitLink(body) ?: return null
        val q = parts.query
        // The password is null when the link has no userinfo. insecure is true for "1" or "true"
        // in any case, false for other values, and null when absent.
        return ProfileItem(
            configType = EConfigType.HYSTERIA2,
            remarks = parts.remarks,
            server = parts.host,
            serverPort = parts.port,
            password = parts.userInfo?.let { decode(it, plusAsSpace = false) },
            sni = q["sni"].nullIfBlank(),
            alpn = q["alpn"].nullIfBlank(),
            insecure = q["insecure"]?.let { it == "1" || it.equals("true", true) },
            obfsPassword = q["obfs-password"].nullIfBlank(),
        )
    }

    private fun parseWireguard(body: String): ProfileItem? {
        val parts = splitLink(body) ?: return null
        val q = parts.query
        // A missing or blank secret key rejects the link. The other parameters are optional, and a
        // non-numeric mtu becomes null.
        return ProfileItem(
            configType = EConfigType.WIREGUARD,
            remarks = parts.remarks,
            server = parts.host,
            serverPort = parts.port,
            secretKey = parts.userInfo?.let { decode(it, plusAsSpace = false) }.nullIfBlank() ?: return null,
            publicKey = q["publickey"].nullIfBlank(),
            preSharedKey = q["presharedkey"].nullIfBlank(),
            localAddress = q["address"].nullIfBlank(),
            reserved = q["reserved"].nullIfBlank(),
            mtu = q["mtu"]?.toIntOrNull(),
        )
    }

    private fun parseSocks(body: String): ProfileItem? {
        val parts = splitLink(body) ?: return null
        val profile = ProfileItem(
            configType = EConfigType.SOCKS,
            remarks = parts.remarks,
            server = parts.host,
            serverPort = parts.port,
        )
        // Userinfo may be plain "user:pass" or base64 of it. If base64 decoding fails, the info is
        // "" and both fields stay null; a SOCKS link without userinfo is still valid.
        parts.userInfo?.let { raw ->
            val plain = decode(raw, plusAsSpace = false)
            val info = if (plain.contains(":")) plain else decodeBase64(plain)
            profile.username = info.substringBefore(":").nullIfBlank()
            profile.password = info.substringAfter(":", "").nullIfBlank()
        }
        return profile
    }

    private fun parseTuic(body: String): ProfileItem? {
        val parts = splitLink(body) ?: return null
        val info = parts.userInfo ?: return null
        val q = parts.query
        // The uuid before ":" is required. The password is everything after the first ":", or ""
        // when there is none; allow_insecure takes precedence over insecure.
        return ProfileItem(
            configType = EConfigType.TUIC,
            remarks = parts.remarks,
            server = parts.host,
            serverPort = parts.port,
            username = decode(info.substringBefore(":"), plusAsSpace = false).nullIfBlank() ?: return null,
            password = decode(info.substringAfter(":", ""), plusAsSpace = false),
            method = q["congestion_control"].nullIfBlank(),
            sni = q["sni"].nullIfBlank(),
            alpn = q["alpn"].nullIfBlank(),
            insecure = (q["allow_insecure"] ?: q["insecure"])?.let { it == "1" || it.equals("true", true) },
        )
    }

    /** Reads the transport and TLS query parameters of vless/trojan/vmess links. */
    private fun applyTransport(profile: ProfileItem, q: Map<String, String>, defaultSecurity: String?) {
        profile.flow = q["flow"].nullIfBlank()
        profile.network = q["type"].nullIfBlank() ?: "tcp"
        profile.headerType = q["headerType"].nullIfBlank()
        profile.host = q["host"].nullIfBlank()
        // For grpc, serviceName is read first and path is the fallback.
        profile.path = (if (profile.network == "grpc") q["serviceName"] ?: q["path"] else q["path"]).nullIfBlank()
        // A security of "none" is stored as null, the same as an absent one.
        profile.security = (q["security"] ?: defaultSecurity).nullIfBlank()?.takeIf { it != "none" }
        // sni falls back to peer.
        profile.sni = (q["sni"] ?: q["peer"]).nullIfBlank()
        profile.alpn = q["alpn"].nullIfBlank()
        profile.fingerPrint = q["fp"].nullIfBlank()
        profile.publicKey = q["pbk"].nullIfBlank()
        profile.shortId = q["sid"].nullIfBlank()
        profile.spiderX = q["spx"].nullIfBlank()
        // allowInsecure takes precedence over insecure; "1" or "true" in any case gives true,
        // other values false.
        profile.insecure = (q["allowInsecure"] ?: q["insecure"])?.let { it == "1" || it.equals("true", true) }
    }

    /** The query parameters [applyTransport] reads, from [profile]. */
    private fun transportParams(profile: ProfileItem): Map<String, String?> {
        val network = profile.network ?: "tcp"
        // security and type are always written, with "none" and "tcp" when unset, and encryption
        // only for VLESS. joinQuery later drops the null entries.
        return linkedMapOf(
            "encryption" to if (profile.configType == EConfigType.VLESS) profile.method ?: "none" else null,
            "flow" to profile.flow,
            "security" to (profile.security ?: "none"),
            "sni" to profile.sni,
            "alpn" to profile.alpn,
            "fp" to profile.fingerPrint,
            "pbk" to profile.publicKey,
            "sid" to profile.shortId,
            "spx" to profile.spiderX,
            "allowInsecure" to profile.insecure?.let { if (it) "1" else "0" },
            "type" to network,
            "headerType" to profile.headerType,
            "host" to profile.host,
            (if (network == "grpc") "serviceName" else "path") to profile.path,
        )
    }

    //endregion

    //region link helpers

    /**
     * Splits `userinfo@host:port/?query#fragment`; null when the host or port is missing. Query
     * parameters without a value are ignored.
     */
    private fun splitLink(body: String): LinkParts? {
        // The fragment is decoded with "+" as a space; remarks are "" when there is no "#".
        val remarks = decode(body.substringAfter("#", ""), plusAsSpace = true)
        val beforeFragment = body.substringBefore("#")
        val queryText = beforeFragment.substringAfter("?", "")
        val authority = beforeFragment.substringBefore("?")
        // Splitting at the last "@" keeps an "@" inside the userinfo.
        val userInfo = if (authority.contains("@")) authority.substringBeforeLast("@") else null
        // A path is cut off, e.g. "h:443/?a=1" becomes "h:443" after the query has been removed.
        val hostPort = authority.substringAfterLast("@").substringBefore("/")
        val (host, port) = splitHostPort(hostPort) ?: return null
        // Splitting at the first "=" keeps later "=" in the value. With duplicate keys, toMap
        // keeps the last value.
        val query = queryText.split("&").mapNotNull { pair ->
            if (!pair.contains("=")) return@mapNotNull null
            decode(pair.substringBefore("="), plusAsSpace = true) to decode(pair.substringAfter("="), plusAsSpace = true)
        }.toMap()
        return LinkParts(userInfo, host, port, query, remarks)
    }

    /** "host:port" or "[v6]:port" into (host, port); null when either is invalid. */
    private fun splitHostPort(hostPort: String): Pair<String, String>? {
        val text = hostPort.trim()
        val host: String
        val port: String
        // Bracketed IPv6 gives "[::1]:443" -> ("::1", "443"). Otherwise the text is split at the
        // last colon, and a text without a colon gives an empty host and null.
        if (text.startsWith("[")) {
            host = text.substringAfter("[").substringBefore("]")
            port = text.substringAfter("]:", "")
        } else {
            host = text.substringBeforeLast(":", "")
            port = text.substringAfterLast(":", "")
        }
        if (host.isBlank() || !isPort(port)) return null
        return host to port
    }

    /**
     * Only integers from 1 to 65535 are accepted; "0", "65536" and "" are rejected.
     */
    private fun isPort(port: String): Boolean = port.toIntOrNull()?.let { it in 1..65535 } == true

    private fun hostForUri(host: String): String = if (host.contains(":")) "[$host]" else host

    private fun decode(text: String, plusAsSpace: Boolean): String =
        try {
            // With plusAsSpace false, "+" is escaped first so URLDecoder keeps it literal, as ids
            // and passwords need. Malformed escapes return the input unchanged.
            URLDecoder.decode(if (plusAsSpace) text else text.replace("+", "%2B"), "UTF-8")
        } catch (_: IllegalArgumentException) {
            text
        }

    /**
     * URLEncoder writes a space as "+", and this turns it into %20; a literal "+" is already %2B
     * at that point.
     */
    private fun encode(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    /**
     * Entries with null values are dropped. Values are percent-encoded, but keys are not.
     */
    private fun joinQuery(params: Map<String, String?>): String =
        params.filterValues { it != null }.entries.joinToString("&") { "${it.key}=${encode(it.value!!)}" }

    /**
     * Gives "" rather than a bare "?" when no parameter remains.
     */
    private fun queryPart(params: Map<String, String?>): String =
        joinQuery(params).let { if (it.isEmpty()) "" else "?$it" }

    /** Decodes standard or URL-safe base64, with or without padding; "" when it is not base64. */
    private fun decodeBase64(text: String): String {
        // Whitespace is removed, URL-safe characters are mapped to standard ones, and padding is
        // rebuilt, e.g. 6 characters get two "=" to reach 8.
        val clean = text.trim().replace("\\s".toRegex(), "").replace('-', '+').replace('_', '/').trimEnd('=')
        val padded = clean + "=".repeat((4 - clean.length % 4) % 4)
        return try {
            String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            ""
        }
    }

    /**
     * Unpadded URL-safe base64 of the UTF-8 bytes, the form decodeBase64 accepts.
     */
    private fun base64Url(text: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray(Charsets.UTF_8))

    //endregion
}
