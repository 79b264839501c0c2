package com.belvetec.ang.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.ServiceControl
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.receiver.WidgetProvider
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.util.LogUtil
import java.lang.ref.SoftReference
import java.math.BigInteger
import java.net.InetAddress

/**
 * The one service: runs the core for the selected server, in mode "VPN" behind a tun interface,
 * in "Proxy only" without one. Stop/restart arrive as the broadcast NotificationManager sends.
 */
class BunkerVpnService : VpnService(), ServiceControl {
    companion object {
        const val ACTION_SERVICE = "com.bunker.vpn.action.service"
        const val PACKAGE = "com.bunker.vpn"
        const val KEY_STOP = 4
        const val KEY_RESTART = 5
        // The private and link-local ranges that "Bypass LAN" keeps out of the tun.
        private val LAN_V4 = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16")
        private val LAN_V6 = listOf("fc00::/7", "fe80::/10")
        private const val KS_CHAIN = "BUNKER_KS"
        // One thread, so a restart's removals run before its additions.
        private val rootExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()
    }

    private var tun: ParcelFileDescriptor? = null
    private var receiverRegistered = false
    private var started = false
    // The TTL and kill switch rules added at start (null TTL = none), which stop removes.
    private var appliedTtl: Int? = null
    private var appliedKillSwitch = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                KEY_STOP -> stopService()
                KEY_RESTART -> restart()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CoreServiceManager.serviceControl = SoftReference(this)
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(this, receiver, IntentFilter(ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        startService()
        return START_STICKY
    }

    override fun onRevoke() {
        stopService()
    }

    override fun onDestroy() {
        if (started) stopAll()
        unregister()
        if (CoreServiceManager.serviceControl?.get() === this) CoreServiceManager.serviceControl = null
        super.onDestroy()
    }

    override fun getService(): Service = this

    override fun startService() {
        if (started) return
        val profile = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
        if (profile == null) {
            LogUtil.w("com.bunker.vpn", "No selected server, stopping")
            stopService()
            return
        }
        SettingsManager.pickSocksPort(true)
        if (MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN") setupTun(profile.remarks)
        if (!CoreServiceManager.startCore(this, profile)) {
            closeTun()
            // A service started with startForegroundService must go foreground before it stops.
            NotificationManager.showNotification(profile)
            stopService()
            return
        }
        started = true
        runRootRules(true)
        NotificationManager.showNotification(profile)
        NotificationManager.startSpeedNotification()
        WidgetProvider.updateAllWidgets(this)
        LogUtil.i("com.bunker.vpn", "Service started: ${profile.remarks}")
    }

    override fun stopService() {
        stopAll()
        unregister()
        CoreServiceManager.serviceControl = null
        stopSelf()
    }

    /** Stops the core and starts it again with the current settings and selected server. */
    fun restart() {
        stopAll()
        startService()
    }

    private fun stopAll() {
        if (started) runRootRules(false)
        started = false
        CoreServiceManager.stopCore()
        closeTun()
        NotificationManager.cancelNotification()
    }

    private fun unregister() {
        if (receiverRegistered) {
            runCatching { unregisterReceiver(receiver) }
            receiverRegistered = false
        }
    }

    /**
     * Builds the tun interface from the VPN settings and the per-app proxy set. A tun that cannot
     * be set up (no permission, or a host without one) leaves the local proxy running alone.
     */
    private fun setupTun(session: String) {
        runCatching {
            val builder = Builder()
            val mtu = MmkvManager.decodeSettingsString("pref_vpn_mtu", "")?.toIntOrNull() ?: 1500
            builder.setMtu(mtu)
            // The address pair the setting names ("10.10.14.x, fc00::10:10:14:x"), with host part 1.
            val pairs = resources.getStringArray(R.array.vpn_interface_address)
            val index = MmkvManager.decodeSettingsString("pref_vpn_interface_address_config_index", "0")?.toIntOrNull()
            val (address, addressV6) = pairs.getOrElse(index ?: 0) { pairs[0] }.replace("x", "1").split(", ")
            // 1 = bypass LAN; 0 (follow routing) and 2 route everything.
            val bypassLan = MmkvManager.decodeSettingsString("pref_vpn_bypass_lan", "1") == "1"
            builder.addAddress(address, 30)
            builder.addRoutesExcept(32, if (bypassLan) LAN_V4 else emptyList())
            if (MmkvManager.decodeSettingsBool("pref_ipv6_enabled")) {
                builder.addAddress(addressV6, 126)
                builder.addRoutesExcept(128, if (bypassLan) LAN_V6 else emptyList())
            }
            val dns = MmkvManager.decodeSettingsString("pref_vpn_dns", "").orEmpty().ifBlank { "1.1.1.1" }
            dns.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { builder.addDnsServer(it) }
            builder.setSession(session)
            if (MmkvManager.decodeSettingsBool("pref_per_app_proxy")) {
                val apps = MmkvManager.decodeSettingsString("pref_per_app_proxy_set", "").orEmpty()
                    .split(",").map { it.trim() }.filter { it.isNotEmpty() && it != packageName }
                val bypass = MmkvManager.decodeSettingsBool("pref_bypass_apps")
                apps.forEach { app ->
                    runCatching { if (bypass) builder.addDisallowedApplication(app) else builder.addAllowedApplication(app) }
                }
                // With no app allowed every app goes through the tun, so this app stays out as well.
                if (bypass || apps.isEmpty()) runCatching { builder.addDisallowedApplication(packageName) }
            } else {
                runCatching { builder.addDisallowedApplication(packageName) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
                if (MmkvManager.decodeSettingsBool("pref_append_http_proxy")) {
                    builder.setHttpProxy(android.net.ProxyInfo.buildDirectProxy("127.0.0.1", SettingsManager.getLocalHttpPort()))
                }
            }
            tun = builder.establish()
        }.onFailure { LogUtil.w("com.bunker.vpn", "Tun not set up: ${it.message}") }
        if (tun == null) LogUtil.w("com.bunker.vpn", "Running without a tun interface")
    }

    /**
     * Routes the whole [bits]-bit address space (32: IPv4, 128: IPv6) except the [excluded] prefixes,
     * as the fewest prefixes that cover the rest.
     */
    private fun Builder.addRoutesExcept(bits: Int, excluded: List<String>) {
        val ranges = excluded.map { it.split("/").let { (a, l) -> BigInteger(1, InetAddress.getByName(a).address) to l.toInt() } }
        fun within(a: BigInteger, len: Int, b: BigInteger, bLen: Int) = len >= bLen && a.shiftRight(bits - bLen) == b.shiftRight(bits - bLen)
        fun add(base: BigInteger, len: Int) {
            when {
                ranges.any { (a, l) -> within(base, len, a, l) } -> Unit
                ranges.none { (a, l) -> within(a, l, base, len) } -> addRoute(
                    InetAddress.getByAddress(ByteArray(bits / 8) { base.shiftRight(bits - 8 - 8 * it).toByte() }).hostAddress, len
                )
                else -> {
                    add(base, len + 1)
                    add(base.setBit(bits - len - 1), len + 1)
                }
            }
        }
        add(BigInteger.ZERO, 0)
    }

    private fun closeTun() {
        runCatching { tun?.close() }
        tun = null
    }

    /**
     * Adds ([on]) the iptables rules of the root TTL fix and kill switch that are switched on, or
     * removes the ones added at start (a switch turned off meanwhile still has its rules removed).
     */
    private fun runRootRules(on: Boolean) {
        val commands = mutableListOf<String>()
        if (on) {
            appliedTtl = if (MmkvManager.decodeSettingsBool("pref_root_fix_ttl")) {
                MmkvManager.decodeSettingsString("pref_root_ttl_value", "64")?.toIntOrNull() ?: 64
            } else null
            appliedKillSwitch = MmkvManager.decodeSettingsBool("pref_root_kill_switch")
        }
        appliedTtl?.let { ttl ->
            val op = if (on) "-A" else "-D"
            commands += "iptables -t mangle $op POSTROUTING -j TTL --ttl-set $ttl"
            commands += "ip6tables -t mangle $op POSTROUTING -j HL --hl-set $ttl"
        }
        if (appliedKillSwitch) {
            val uid = applicationInfo.uid
            commands += if (on) listOf(
                "iptables -N $KS_CHAIN",
                "iptables -A $KS_CHAIN -o lo -j RETURN",
                "iptables -A $KS_CHAIN -o tun+ -j RETURN",
                "iptables -A $KS_CHAIN -m owner --uid-owner $uid -j RETURN",
                "iptables -A $KS_CHAIN -j REJECT",
                "iptables -I OUTPUT -j $KS_CHAIN",
            ) else listOf(
                "iptables -D OUTPUT -j $KS_CHAIN",
                "iptables -F $KS_CHAIN",
                "iptables -X $KS_CHAIN",
            )
        }
        if (commands.isEmpty()) return
        // su may wait for the user's grant, so it never runs on the main thread.
        rootExecutor.execute {
            if (!RootManager.run(*commands.toTypedArray())) {
                LogUtil.w("com.bunker.vpn", "Root rules failed (${if (on) "start" else "stop"})")
            }
        }
    }
}
