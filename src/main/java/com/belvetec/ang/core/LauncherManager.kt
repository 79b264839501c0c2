package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.BunkerVpnService
import com.belvetec.ang.util.LogUtil

/**
 * Starts, stops and restarts the VPN service. The VPN permission (VpnService.prepare) is asked for
 * by the activity before startService in mode "VPN".
 */
object LauncherManager {
    /**
     * Starts the service for the selected server; false when no server is selected.
     */
    fun startService(context: Context): Boolean {
        val guid = MmkvManager.getSelectServer()
        if (guid.isNullOrEmpty() || MmkvManager.decodeServerConfig(guid) == null) {
            LogUtil.w("com.bunker.vpn", "No server selected, service not started")
            return false
        }
        context.startForegroundService(Intent(context.applicationContext, BunkerVpnService::class.java))
        return true
    }

    fun stopService(context: Context) {
        val control = CoreServiceManager.serviceControl?.get()
        if (control != null) {
            control.stopService()
        } else {
            context.sendBroadcast(Intent(BunkerVpnService.ACTION_SERVICE).apply {
                `package` = BunkerVpnService.PACKAGE
                putExtra("key", BunkerVpnService.KEY_STOP)
            })
        }
    }

    /**
     * Restarts a running service with the current settings and selected server; starts it when it
     * is not running.
     */
    fun restartService(context: Context) {
        val service = CoreServiceManager.serviceControl?.get() as? BunkerVpnService
        if (service != null && CoreServiceManager.isRunning()) {
            service.restart()
        } else {
            startService(context)
        }
    }
}
