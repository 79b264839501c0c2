package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.NotificationHelper

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MmkvManager.init(this)
        AppLocaleManager.init(this)
        // The same channel the service's foreground notification uses.
        NotificationHelper.ensureNotificationChannel(
            context = this,
            channelId = "CORE_M_CH_ID_V2",
            channelNameResId = R.string.notification_channel_service,
            importance = android.app.NotificationManager.IMPORTANCE_LOW
        ) { channel ->
            // as NotificationManager sets it: a channel's settings are fixed once it exists
            channel.lightColor = android.graphics.Color.DKGRAY
            channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
        }
    }
}
