/*
 * Turns a stored profile and the settings kept in MmkvManager and SettingsManager into one
 * pretty-printed JSON config, then drives the core through CoreStub and reads its counters and
 * delay measurements back. startCore builds the config and starts the loop. buildConfig assembles
 * inbounds, outbounds, DNS, routing and policy, taking each proxy outbound from buildOutbound and
 * its transport from buildStream. runningState records whether startCore succeeded, and stopCore
 * clears it; traffic queries are skipped while it is false. The tag constants link routing rules
 * and the fragment dialerProxy to the outbounds of the same name, so the names must match.
 */
package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.corestub.CoreStub
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.LogUtil
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.lang.ref.SoftReference

/**
 * Builds the core's JSON config from a profile and the stored settings, runs the core (the
 * stand-in in stubs/) and answers its state and traffic statistics.
 */
object CoreServiceManager {
    /**
     * Outbound tags; routing rules and the fragment sockopt refer to outbounds only through these
     * exact strings.
     */
    private const val TAG_PROXY = "proxy"
    private const val TAG_DIRECT = "direct"
    private const val TAG_BLOCK = "block"
    private const val TAG_FRAGMENT = "fragment"

    /**
     * A soft reference whose referent the garbage collector may clear, so every reader must handle
     * get() returning null.
     */
    var serviceControl: SoftReference<ServiceControl>? = null

    /**
     * Only startCore and stopCore write this; isRunning and collectors of runningState read it.
     */
    private val _runningState = MutableStateFlow(false)
    val runningState: StateFlow<Boolean> = _runningState.asStateFlow()

    /**
     * One parsed counter: tag is the outbound tag, direction the fourth segment of the stat name,
     * value the count reported by the core.
     */
    data class TrafficStat(val tag: String, val direction: String, val value: Long)

    fun isRunning(): Boolean = _runningState.value

    /**
     * Starts the core with the config of [profile]. Returns false when the core does not start.
     */
    fun startCore(context: Context, profile: ProfileItem): Boolean {
        // The config is fixed at start, so settings changed later take effect only on the next
        // start.
        val config = buildConfig(context, profile)
        val ok = CoreStub.startLoop(config)
        if (!ok) LogUtil.e("com.bunker.vpn", "Core failed to start")
        // The state follows the core's own result, so a failed start leaves runningState false.
        _runningState.value = ok
        return ok
    }

    fun stopCore() {
        CoreStub.stopLoop()
        // Called on every stop, after the loop ends and before the state is cleared.
        SettingsManager.pickSocksPort(false)
        _runningState.value = false
    }

    /**
     * Traffic per outbound since the previous query; names are "outbound>>>tag>>>traffic>>>direction".
     */
    fun queryAllOutboundTrafficStats(): List<TrafficStat> {
        // When stopped, CoreStub is not queried at all.
        if (!isRunning()) return emptyList()
        // Example: "outbound>>>proxy>>>traffic>>>uplink" with 1024 gives TrafficStat("proxy",
        // "uplink", 1024); names with another first segment or a different number of parts, such
        // as inbound counters, are dropped.
        return CoreStub.queryAllStats().mapNotNull { (name, value) ->
            val parts = name.split(">>>")
            if (parts.size == 4 && parts[0] == "outbound") TrafficStat(parts[1], parts[3], value) else null
        }
    }

    /**
     * Delay of [profile]'s outbound as measured by the core; -1 on failure.
     */
    suspend fun measureOutboundDelay(profile: ProfileItem): Long = withContext(Dispatchers.IO) {
        // CUSTOM and POLICYGROUP profiles, and profiles without a server or with a non-integer
        // port, give -1 without calling the core; otherwise the outbound JSON is measured with a
        // 5000 ms timeout.
        val outbound = buildOutbound(profile) ?: return@withContext -1L
        CoreStub.measureOutboundDelay(outbound.toString(), 5000)
    }

    /**
     * The full core config for [profile] with the current settings.
     */
    fun buildConfig(context: Context, profile: ProfileItem): String {
        val socksPort = SettingsManager.getSocksPort()
        // With proxy sharing on, both inbounds bind to all interfaces; otherwise they listen on
        // loopback only.
        val listen = if (MmkvManager.decodeSettingsBool("pref_proxy_sharing_enabled")) "0.0.0.0" else "127.0.0.1"
        // Only the socks inbound receives this sniffing block; the http inbound has none.
        val sniffing = JsonObject().apply {
            addProperty("enabled", MmkvManager.decodeSettingsBool("pref_sniffing_enabled", true))
            add("destOverride", arr("http", "tls", "quic"))
            addProperty("routeOnly", MmkvManager.decodeSettingsBool("pref_route_only_enabled"))
        }
        val user = SettingsManager.socksUsername
        val pass = SettingsManager.socksPassword
        val socks = JsonObject().apply {
            addProperty("tag", "socks")
            addProperty("port", socksPort)
            addProperty("listen", listen)
            addProperty("protocol", "socks")
            add("settings", JsonObject().apply {
                // Password auth needs both username and password non-empty; if either one is
                // missing, the inbound falls back to noauth.
                if (!user.isNullOrEmpty() && !pass.isNullOrEmpty()) {
                    addProperty("auth", "password")
                    add("accounts", JsonArray().apply {
                        add(JsonObject().apply { addProperty("user", user); addProperty("pass", pass) })
                    })
                } else {
                    addProperty("auth", "noauth")
                }
                addProperty("udp", MmkvManager.decodeSettingsBool("pref_socks_enable_udp", true))
                // Level 8 matches the policy level "8" defined below, so its handshake and
                // connIdle limits apply to these users.
                addProperty("userLevel", 8)
            })
            add("sniffing", sniffing)
        }
        val http = JsonObject().apply {
            addProperty("tag", "http")
            addProperty("port", SettingsManager.getLocalHttpPort())
            addProperty("listen", listen)
            addProperty("protocol", "http")
            add("settings", JsonObject().apply { addProperty("userLevel", 8) })
        }

        val outbounds = JsonArray()
        // When buildOutbound returns null, the proxy slot becomes a plain freedom outbound that
        // still carries the proxy tag.
        val proxy = buildOutbound(profile) ?: JsonObject().apply { addProperty("protocol", "freedom") }
        proxy.addProperty("tag", TAG_PROXY)
        val fragmentOn = MmkvManager.decodeSettingsBool("pref_fragment_enabled")
        if (fragmentOn) {
            // Only outbounds that have streamSettings receive the dialerProxy; WireGuard has none
            // and is never fragmented. The fragment outbound it names is added below under the
            // same flag.
            proxy.getAsJsonObject("streamSettings")?.add("sockopt", JsonObject().apply {
                addProperty("dialerProxy", TAG_FRAGMENT)
            })
        }
        // Mux is added only for the types in MUX_TYPES and only when no flow is set, so a vless
        // profile with a flow never gets mux.
        if (MmkvManager.decodeSettingsBool("pref_mux_enabled") && profile.configType in MUX_TYPES &&
            profile.flow.isNullOrEmpty()
        ) {
            proxy.add("mux", JsonObject().apply {
                addProperty("enabled", true)
                // Stored strings that are not integers fall back to 8, e.g. "abc" gives 8 and "16"
                // gives 16.
                addProperty("concurrency", MmkvManager.decodeSettingsString("pref_mux_concurrency", "8")?.toIntOrNull() ?: 8)
                addProperty("xudpConcurrency", MmkvManager.decodeSettingsString("pref_mux_xudp_concurrency", "8")?.toIntOrNull() ?: 8)
                addProperty("xudpProxyUDP443", MmkvManager.decodeSettingsString("pref_mux_xudp_quic", "reject"))
            })
        }
        // Outbound order is proxy, direct, block, then fragment when it is enabled.
        outbounds.add(proxy)
        outbounds.add(JsonObject().apply { addProperty("tag", TAG_DIRECT); addProperty("protocol", "freedom") })
        outbounds.add(JsonObject().apply {
            addProperty("tag", TAG_BLOCK)
            addProperty("protocol", "blackhole")
            add("settings", JsonObject().apply { add("response", JsonObject().apply { addProperty("type", "http") }) })
        })
        if (fragmentOn) {
            outbounds.add(JsonObject().apply {
                addProperty("tag", TAG_FRAGMENT)
                addProperty("protocol", "freedom")
                add("settings", JsonObject().apply {
                    add("fragment", JsonObject().apply {
                        addProperty("packets", MmkvManager.decodeSettingsString("pref_fragment_packets", "tlshello"))
                        addProperty("length", MmkvManager.decodeSettingsString("pref_fragment_length", "50-100"))
                        addProperty("interval", MmkvManager.decodeSettingsString("pref_fragment_interval", "10-20"))
                        addProperty("maxSplit", MmkvManager.decodeSettingsString("pref_fragment_maxsplit", "10"))
                    })
                })
            })
        }

        // Blank settings fall back to fixed defaults. The remote setting may list several
        // comma-separated servers, and all of them are used.
        val remoteDns = MmkvManager.decodeSettingsString("pref_remote_dns", "").orEmpty().ifBlank { "1.1.1.1" }
        val domesticDns = MmkvManager.decodeSettingsString("pref_domestic_dns", "").orEmpty().ifBlank { "77.88.8.8" }
        val antiRkn = SettingsManager.isAntiRknRoutingEnabled()
        val rules = JsonArray()
        // Rules are added in this order: private IPs go direct, then ads are blocked if adblock is
        // on (on by default), then with antiRkn the listed domains and geoip:ru go direct.
        rules.add(rule(TAG_DIRECT, ip = arr("geoip:private")))
        if (MmkvManager.decodeSettingsBool("pref_adblock_enabled", true)) {
            rules.add(rule(TAG_BLOCK, domain = arr("geosite:category-ads-all")))
        }
        if (antiRkn) {
            rules.add(rule(TAG_DIRECT, domain = arr("geosite:category-ru", "domain:ru", "domain:su", "domain:xn--p1ai")))
            rules.add(rule(TAG_DIRECT, ip = arr("geoip:ru")))
        }
        val dns = JsonObject().apply {
            add("servers", JsonArray().apply {
                // Entries are trimmed and empty ones dropped, e.g. "a, ,b" gives the servers "a"
                // and "b".
                remoteDns.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { add(it) }
                add(JsonObject().apply {
                    // Only the first domestic entry is used. Its domain list stays empty unless
                    // antiRkn is on.
                    addProperty("address", domesticDns.split(",").first().trim())
                    add("domains", if (antiRkn) arr("geosite:category-ru") else JsonArray())
                    addProperty("skipFallback", true)
                })
            })
            // Hosts are read as comma-separated "name:value" pairs. With limit 2 any further
            // colons stay in the value, e.g. "x:y:z" gives x to "y:z". Entries without a colon or
            // with a blank name are skipped, and the hosts object is added only if at least one
            // pair remains.
            MmkvManager.decodeSettingsString("pref_dns_hosts", "").orEmpty().split(",").mapNotNull {
                val kv = it.split(":", limit = 2)
                if (kv.size == 2 && kv[0].isNotBlank()) kv[0].trim() to kv[1].trim() else null
            }.takeIf { it.isNotEmpty() }?.let { hosts ->
                add("hosts", JsonObject().apply { hosts.forEach { (k, v) -> addProperty(k, v) } })
            }
        }

        val config = JsonObject().apply {
            add("log", JsonObject().apply {
                addProperty("loglevel", MmkvManager.decodeSettingsString("pref_core_loglevel", "warning"))
            })
            add("inbounds", JsonArray().apply { add(socks); add(http) })
            add("outbounds", outbounds)
            add("dns", dns)
            add("routing", JsonObject().apply {
                addProperty("domainStrategy", "IPIfNonMatch")
                add("rules", rules)
            })
            // An empty stats object together with the outbound uplink and downlink policy flags
            // enables the per-outbound counters that queryAllOutboundTrafficStats reads.
            add("stats", JsonObject())
            add("policy", JsonObject().apply {
                add("levels", JsonObject().apply {
                    // Level 8 is the userLevel given to both inbounds and to vmess and vless
                    // users.
                    add("8", JsonObject().apply { addProperty("handshake", 4); addProperty("connIdle", 300) })
                })
                add("system", JsonObject().apply {
                    addProperty("statsOutboundUplink", true)
                    addProperty("statsOutboundDownlink", true)
                })
            })
        }
        return GsonBuilder().setPrettyPrinting().create().toJson(config)
    }

    /**
     * The only types whose proxy outbound can get a mux block in buildConfig.
     */
    private val MUX_TYPES = setOf(EConfigType.VMESS, EConfigType.VLESS, EConfigType.TROJAN,
        EConfigType.SHADOWSOCKS, EConfigType.SOCKS, EConfigType.HTTP)

    private fun arr(vararg items: String) = JsonArray().apply { items.forEach { add(it) } }

    /**
     * Builds a field rule; a null domain or ip argument leaves that key out of the JSON.
     */
    private fun rule(outboundTag: String, domain: JsonArray? = null, ip: JsonArray? = null) = JsonObject().apply {
        addProperty("type", "field")
        domain?.let { add("domain", it) }
        ip?.let { add("ip", it) }
        addProperty("outboundTag", outboundTag)
    }

    /**
     * The outbound of [profile]; null for the complex types, which have no single address.
     */
    private fun buildOutbound(profile: ProfileItem): JsonObject? {
        // A null server gives null, and so does a port that is missing or not an integer. CUSTOM
        // and POLICYGROUP also give null further down.
        val address = profile.server ?: return null
        val port = profile.serverPort?.toIntOrNull() ?: return null
        // Starts every server entry with the same address and port, then runs the type-specific
        // block on it.
        fun server(block: JsonObject.() -> Unit) = JsonObject().apply {
            addProperty("address", address)
            addProperty("port", port)
            block()
        }
        val (protocol, settings) = when (profile.configType) {
            EConfigType.VMESS, EConfigType.VLESS -> {
                val vless = profile.configType == EConfigType.VLESS
                (if (vless) "vless" else "vmess") to JsonObject().apply {
                    add("vnext", JsonArray().apply {
                        add(server {
                            add("users", JsonArray().apply {
                                add(JsonObject().apply {
                                    // For vmess and vless the uuid is held in password.
                                    addProperty("id", profile.password)
                                    if (vless) {
                                        // When method is null, vless encryption defaults to "none"
                                        // and vmess security to "auto".
                                        addProperty("encryption", profile.method ?: "none")
                                        profile.flow?.takeIf { it.isNotEmpty() }?.let { addProperty("flow", it) }
                                    } else {
                                        addProperty("security", profile.method ?: "auto")
                                    }
                                    addProperty("level", 8)
                                })
                            })
                        })
                    })
                }
            }
            EConfigType.SHADOWSOCKS, EConfigType.TROJAN, EConfigType.HYSTERIA2, EConfigType.TUIC,
            EConfigType.SOCKS, EConfigType.HTTP -> profile.configType.name.lowercase() to JsonObject().apply {
                add("servers", JsonArray().apply {
                    add(server {
                        when (profile.configType) {
                            // SOCKS and HTTP servers get a users entry only when a username is
                            // set.
                            EConfigType.SOCKS, EConfigType.HTTP -> if (!profile.username.isNullOrEmpty()) {
                                add("users", JsonArray().apply {
                                    add(JsonObject().apply {
                                        addProperty("user", profile.username)
                                        addProperty("pass", profile.password)
                                    })
                                })
                            }
                            EConfigType.TUIC -> {
                                // TUIC keeps its uuid in username.
                                addProperty("uuid", profile.username)
                                addProperty("password", profile.password)
                            }
                            else -> {
                                // Shadowsocks, trojan and hysteria2 share this branch. password is
                                // always written, even when null; method, flow and obfsPassword
                                // are added only when present.
                                addProperty("password", profile.password)
                                profile.method?.let { addProperty("method", it) }
                                profile.flow?.takeIf { it.isNotEmpty() }?.let { addProperty("flow", it) }
                                profile.obfsPassword?.let { addProperty("obfsPassword", it) }
                            }
                        }
                    })
                })
            }
            EConfigType.WIREGUARD -> "wireguard" to JsonObject().apply {
                addProperty("secretKey", profile.secretKey)
                // When unset, a single fixed address is used. A list such as "a, b" becomes
                // ["a","b"].
                add("address", arr(*(profile.localAddress ?: "172.16.0.2/32").split(",").map { it.trim() }.toTypedArray()))
                add("peers", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("publicKey", profile.publicKey)
                        profile.preSharedKey?.takeIf { it.isNotEmpty() }?.let { addProperty("preSharedKey", it) }
                        // IPv6 addresses are bracketed, e.g. "::1" with port 443 gives
                        // "[::1]:443".
                        addProperty("endpoint", if (address.contains(':')) "[$address]:$port" else "$address:$port")
                    })
                })
                // Only entries that parse as integers are kept, e.g. "1, x, 3" gives [1,3].
                // Nothing is added when none parse.
                profile.reserved?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.takeIf { it.isNotEmpty() }?.let { r ->
                    add("reserved", JsonArray().apply { r.forEach { add(it) } })
                }
                // The MTU defaults to 1280 when the profile has none.
                addProperty("mtu", profile.mtu ?: 1280)
            }
            EConfigType.CUSTOM, EConfigType.POLICYGROUP -> return null
        }
        return JsonObject().apply {
            addProperty("protocol", protocol)
            add("settings", settings)
            // WireGuard alone gets no streamSettings, which is also why the fragment sockopt in
            // buildConfig skips it.
            if (profile.configType != EConfigType.WIREGUARD) add("streamSettings", buildStream(profile))
        }
    }

    private fun buildStream(profile: ProfileItem): JsonObject = JsonObject().apply {
        // A null or empty network is treated as tcp. Networks not listed below, such as quic or
        // kcp, get only the network field.
        val network = profile.network?.takeIf { it.isNotEmpty() } ?: "tcp"
        addProperty("network", network)
        when (network) {
            "ws", "httpupgrade", "xhttp", "h2" -> add("${if (network == "h2") "http" else network}Settings", JsonObject().apply {
                addProperty("path", profile.path ?: "/")
                profile.host?.takeIf { it.isNotEmpty() }?.let { addProperty("host", it) }
            })
            "grpc" -> add("grpcSettings", JsonObject().apply { addProperty("serviceName", profile.path ?: "") })
            "tcp" -> if (profile.headerType == "http") add("tcpSettings", JsonObject().apply {
                add("header", JsonObject().apply { addProperty("type", "http") })
            })
        }
        // Without a security value the stream stays plain, and the apply block ends here.
        val security = profile.security?.takeIf { it.isNotEmpty() } ?: return@apply
        addProperty("security", security)
        // The key follows the security name, e.g. "tls" gives tlsSettings and "reality" gives
        // realitySettings.
        add("${security}Settings", JsonObject().apply {
            // The name falls back from sni to host to server. Only sni is checked for emptiness,
            // so an empty host is used as it is.
            addProperty("serverName", profile.sni?.takeIf { it.isNotEmpty() } ?: profile.host ?: profile.server)
            profile.fingerPrint?.takeIf { it.isNotEmpty() }?.let { addProperty("fingerprint", it) }
            if (security == "reality") {
                addProperty("publicKey", profile.publicKey)
                addProperty("shortId", profile.shortId ?: "")
                addProperty("spiderX", profile.spiderX ?: "")
            } else {
                // A null insecure counts as false.
                addProperty("allowInsecure", profile.insecure == true)
                profile.alpn?.takeIf { it.isNotEmpty() }?.let { alpn ->
                    add("alpn", arr(*alpn.split(",").map { it.trim() }.toTypedArray()))
                }
            }
        })
    }
}
