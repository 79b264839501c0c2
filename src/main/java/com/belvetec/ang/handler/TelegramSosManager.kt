package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.belvetec.ang.util.LogUtil

object TelegramSosManager {
    private const val PREFIX = "tg://proxy?"

    private val PROXIES = listOf(
        "${PREFIX}server=203.0.113.1&port=8443&secret=PROXY_SECRET_PLACEHOLDER",
        "${PREFIX}server=203.0.113.2&port=443&secret=PROXY_SECRET_PLACEHOLDER",
        "${PREFIX}server=203.0.113.3&port=8443&secret=PROXY_SECRET_PLACEHOLDER",
        "${PREFIX}server=203.0.113.4&port=9443&secret=PROXY_SECRET_PLACEHOLDER",
        "${PREFIX}server=203.0.113.5&port=443&secret=PROXY_SECRET_PLACEHOLDER"
    )

    fun launchTelegramProxy(context: Context) {
        try {
            // Each call picks one entry at random, so repeated calls can land on different
            // servers.
            val url = PROXIES.random()

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK is required when the context is not an Activity, such as an Application
                // context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtil.e("com.bunker.vpn", "Failed to launch Telegram proxy", e)
        }
    }
}
