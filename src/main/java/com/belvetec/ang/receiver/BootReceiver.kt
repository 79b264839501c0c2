package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.handler.MmkvManager

/**
 * "Start on boot": after the device boots, starts the service for the selected server. In mode
 * "VPN" only an activity can ask for the VPN permission, so nothing starts until it is granted.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !MmkvManager.decodeSettingsBool("pref_is_booted")) return
        if (MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN" && VpnService.prepare(context) != null) return
        LauncherManager.startService(context)
    }
}
