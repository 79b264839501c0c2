package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.extension.nullIfBlank
import com.belvetec.ang.util.LogUtil

/**
 * Typed reads of the stored settings that several parts of the app share.
 */
object SettingsManager {
    private const val DEFAULT_SOCKS_PORT = 10808
    private const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"
    private const val PREF_ANTI_RKN_ROUTING = "pref_anti_rkn_routing"

    /**
     * The local HTTP inbound port while the service runs with the local proxy on, else 0 (a 0
     * makes callers connect directly).
     */
    val httpPort: Int
        get() = if (CoreServiceManager.isRunning() &&
            MmkvManager.decodeSettingsBool("pref_enable_local_proxy", true)
        ) {
            getLocalHttpPort()
        } else {
            0
        }

    val socksUsername: String?
        get() = MmkvManager.decodeSettingsString("pref_socks_username").nullIfBlank()

    val socksPassword: String?
        get() = MmkvManager.decodeSettingsString("pref_socks_password").nullIfBlank()

    fun getSocksPort(): Int =
        MmkvManager.decodeSettingsInt("pref_socks_port", DEFAULT_SOCKS_PORT)
            .takeIf { it in 1..65535 } ?: DEFAULT_SOCKS_PORT

    /** The HTTP inbound listens on the port after the SOCKS one. */
    fun getLocalHttpPort(): Int = getSocksPort() + 1

    /** Anti-RKN routing sends Russian sites and banks direct; off means a full tunnel. */
    fun isAntiRknRoutingEnabled(): Boolean = MmkvManager.decodeSettingsBool(PREF_ANTI_RKN_ROUTING, false)

    /**
     * Stores the anti-RKN routing switch. A running service picks it up when the caller restarts
     * it.
     */
    fun toggleAntiRknRouting(context: Context, enabled: Boolean) {
        MmkvManager.encodeSettings(PREF_ANTI_RKN_ROUTING, enabled)
        LogUtil.i("com.bunker.vpn", "Anti-RKN routing ${if (enabled) "on" else "off"} (${context.packageName})")
    }

    fun getDelayTestUrl(): String =
        MmkvManager.decodeSettingsString("pref_delay_test_url").nullIfBlank() ?: DEFAULT_DELAY_TEST_URL
}
