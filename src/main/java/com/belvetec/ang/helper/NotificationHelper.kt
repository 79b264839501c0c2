package com.belvetec.ang.helper

import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes

/**
 * Creates notification channels.
 */
object NotificationHelper {
    /**
     * Creates (or updates) the channel [channelId] with the name [channelNameResId]; [configure]
     * adjusts it before it is registered.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun ensureNotificationChannel(
        context: Context,
        channelId: String,
        @StringRes channelNameResId: Int,
        importance: Int,
        configure: (NotificationChannel) -> Unit = {},
    ) {
        val channel = NotificationChannel(channelId, context.getString(channelNameResId), importance)
        configure(channel)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        manager.createNotificationChannel(channel)
    }
}
