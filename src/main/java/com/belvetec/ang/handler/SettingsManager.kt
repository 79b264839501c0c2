package com.belvetec.ang.handler

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.extension.nullIfBlank
import com.belvetec.ang.util.LogUtil
import java.net.ServerSocket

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

    /** The SOCKS port the service took at its start with "Dynamic SOCKS port" on, else 0. */
    @Volatile
    private var dynamicSocksPort = 0

    fun getSocksPort(): Int = dynamicSocksPort.takeIf { it > 0 }
        ?: MmkvManager.decodeSettingsInt("pref_socks_port", DEFAULT_SOCKS_PORT)
            .takeIf { it in 1..65535 } ?: DEFAULT_SOCKS_PORT

    /**
     * Called at each start and stop of the core: starting with "Dynamic SOCKS port" on, takes a free
     * local port whose next port (the HTTP inbound) is free too; otherwise the stored port applies.
     */
    fun pickSocksPort(starting: Boolean) {
        dynamicSocksPort = if (starting && MmkvManager.decodeSettingsBool("pref_dynamic_socks_port")) {
            generateSequence { ServerSocket(0).use { it.localPort } }.take(20)
                .firstOrNull { it < 65535 && runCatching { ServerSocket(it + 1).close() }.isSuccess } ?: 0
        } else {
            0
        }
    }

    /** The HTTP inbound listens on the port after the SOCKS one. */
    fun getLocalHttpPort(): Int = getSocksPort() + 1

    // Changed by each toggle, so a composable that reads the choice is recomposed when it changes.
    private val antiRknRoutingChanges = mutableIntStateOf(0)

    /** Anti-RKN routing sends Russian sites and banks direct; off means a full tunnel. */
    fun isAntiRknRoutingEnabled(): Boolean =
        antiRknRoutingChanges.intValue.let { MmkvManager.decodeSettingsBool(PREF_ANTI_RKN_ROUTING, false) }

    /**
     * Stores the anti-RKN routing switch. A running service picks it up when the caller restarts
     * it.
     */
    fun toggleAntiRknRouting(context: Context, enabled: Boolean) {
        MmkvManager.encodeSettings(PREF_ANTI_RKN_ROUTING, enabled)
        antiRknRoutingChanges.intValue++
        LogUtil.i("com.bunker.vpn", "Anti-RKN routing ${if (enabled) "on" else "off"} (${context.packageName})")
    }

    fun getDelayTestUrl(): String =
        MmkvManager.decodeSettingsString("pref_delay_test_url").nullIfBlank() ?: DEFAULT_DELAY_TEST_URL
}
