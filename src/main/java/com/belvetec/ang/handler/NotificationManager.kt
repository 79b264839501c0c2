/*
 * Keeps the VPN service's foreground notification and refreshes it with live traffic speeds.
 * showNotification builds the notification, keeps its builder in mBuilder and puts the service in
 * the foreground. startSpeedNotification runs an IO coroutine loop that calls
 * updateSpeedNotificationOnce every few seconds; each tick reads outbound traffic counters, turns
 * them into per-second rates, stores them, refreshes widgets and reposts through
 * updateNotification. updateNotification reuses the stored builder, so nothing is posted until
 * showNotification has run, and nothing is posted after cancelNotification clears the builder and
 * cancels the loop.
 */
package com.belvetec.ang.handler

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.helper.NotificationHelper
import com.belvetec.ang.receiver.WidgetProvider
import com.belvetec.ang.service.BunkerVpnService
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object NotificationManager {
    //region private field

    private const val NOTIFICATION_ID = 1
    /**
     * Distinct request codes keep the three PendingIntents apart; stop and restart use the same
     * action and differ only in an extra, which Intent matching ignores, so sharing a code would
     * let FLAG_UPDATE_CURRENT overwrite one with the other.
     */
    private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    private const val NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1
    private const val NOTIFICATION_PENDING_INTENT_RESTART_V2RAY = 2
    /**
     * Compared with each tick's raw byte totals, not with per-second rates, to choose the
     * status-bar icon.
     */
    private const val NOTIFICATION_ICON_THRESHOLD = 3000
    /**
     * Also the delay between loop iterations, so a normal tick lands just at or past this
     * interval.
     */
    private const val QUERY_INTERVAL_MS = 3000L // Minimum query interval for accurate speed calculation

    /**
     * Non-null while the refresh loop exists; it guards against starting a second loop.
     */
    private var speedNotificationJob: Job? = null
    /**
     * Shared by showNotification, ensureForeground and updateNotification; null means no
     * notification should be posted.
     */
    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: android.app.NotificationManager? = null
    /**
     * Baseline for the next rate calculation, reset by showNotification and by every tick.
     */
    private var lastQueryTime = 0L

    //endregion

    private fun getCircularCatBitmap(context: Context): Bitmap? {
        // Any decoding or drawing failure yields null, and the bare return exits the whole
        // function because runCatching is inline.
        return runCatching {
            val originalBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.bunker_logo) ?: return null
            
            // The source rect starts at the origin, so a 200x100 logo keeps only its top-left
            // 100x100 square.
            val size = minOf(originalBitmap.width, originalBitmap.height)
            val outputBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val rect = Rect(0, 0, size, size)
                    
            canvas.drawARGB(0, 0, 0, 0)
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
            
            // SRC_IN keeps logo pixels only where the circle was painted, leaving the corners
            // transparent.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(originalBitmap, rect, rect, paint)
            
            outputBitmap
        }.getOrNull()
    }

    //region public service functions

    /**
     * Starts the speed notification.
     */
    fun startSpeedNotification() {
        // The speed display is on unless the setting was explicitly turned off.
        if (!MmkvManager.decodeSettingsBool("pref_speed_enabled", true)) return
        if (speedNotificationJob != null) return

        // When the core is not running, no loop starts and a later call may try again.
        if (CoreServiceManager.isRunning()) {
            // Carried from one tick to the next so that repeated idle ticks skip reposting.
            var lastZeroSpeed = false
            speedNotificationJob = CoroutineScope(Dispatchers.IO).launch {
                while (isActive) {
                    lastZeroSpeed = updateSpeedNotificationOnce(lastZeroSpeed)
                    delay(QUERY_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Shows the notification.
     */
    fun showNotification(currentConfig: ProfileItem?) {
        // Without a running service nothing is built and mBuilder stays as it was.
        val service = getService() ?: return
        // A tick that comes less than QUERY_INTERVAL_MS after this is skipped and only resets the
        // baseline.
        lastQueryTime = System.currentTimeMillis()

        val startMainIntent = Intent(service, MainActivity::class.java)
        val contentPendingIntent = PendingIntent.getActivity(
            service,
            NOTIFICATION_PENDING_INTENT_CONTENT,
            startMainIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopV2RayIntent = Intent(BunkerVpnService.ACTION_SERVICE).apply {
            `package` = BunkerVpnService.PACKAGE
            putExtra("key", BunkerVpnService.KEY_STOP)
        }
        val stopV2RayPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_STOP_V2RAY,
            stopV2RayIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val restartV2RayIntent = Intent(BunkerVpnService.ACTION_SERVICE).apply {
            `package` = BunkerVpnService.PACKAGE
            putExtra("key", BunkerVpnService.KEY_RESTART)
        }
        val restartV2RayPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_RESTART_V2RAY,
            restartV2RayIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Before API 26 the channel id is ignored, so an empty one is passed.
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            } else {
                ""
            }

        // Load custom icon for notification
        val largeIcon = getCircularCatBitmap(service)

        // The accent color follows the stored theme palette id, with a default when none is set.
        val palette = com.belvetec.ang.ui.compose.BunkerThemePalette.fromId(
            MmkvManager.decodeSettingsString("pref_theme_palette", "cyber_violet")
        )
        val builder = NotificationCompat.Builder(service, channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setColor(palette.notifColorInt)
        
        // Set custom colored icon if available
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }
        
        builder.setContentTitle(currentConfig?.remarks ?: service.getString(R.string.app_name))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent)
            .addAction(
                R.drawable.ic_delete_24dp,
                service.getString(R.string.notification_action_stop_v2ray),
                stopV2RayPendingIntent
            )
            .addAction(
                R.drawable.ic_restore_24dp,
                service.getString(R.string.title_service_restart),
                restartV2RayPendingIntent
            )

        mBuilder = builder

        // Posting through startForeground ties the notification to the service's foreground state.
        service.startForeground(NOTIFICATION_ID, builder.build())
    }

    /**
     * Rebuilds from the stored builder so the latest speed text is kept; with no builder it builds
     * a new notification titled with the app name.
     */
    fun ensureForeground() {
        val service = getService() ?: return
        val notification = mBuilder?.build()
        if (notification == null) {
            showNotification(null)
            return
        }
        service.startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Cancels the notification.
     */
    @Synchronized
    fun cancelNotification() {
        val service = getService() ?: return

        // After this the builder is dropped, so any in-flight updateNotification becomes a no-op
        // instead of re-posting; both hold the same lock, so a tick already posting finishes first.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        
        // Reset speed when cancelling notification
        MmkvManager.encodeTrafficSpeed(0, 0)

        // Stop the widget's live ticker.
        WidgetProvider.stopLiveTicker(service)

        // Clearing the builder turns later updateNotification calls into no-ops until
        // showNotification runs again.
        mBuilder = null
        speedNotificationJob?.cancel()
        speedNotificationJob = null
        // The cached system manager is fetched again on next use.
        mNotificationManager = null
    }

    /**
     * Stop speed notification
     */
    fun stopSpeedNotification() {
        // Only acts if a loop exists; the final update posts blank text and zero traffic, which
        // puts the idle icon back.
        speedNotificationJob?.let {
            it.cancel()
            speedNotificationJob = null
            updateNotification("", "", 0, 0)
        }
    }

    //endregion

    //region private functions
    /**
     * Creates the notification channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        // The channel id is returned even when the service is gone and no channel could be
        // created.
        val service = getService() ?: return "CORE_M_CH_ID_V2"
        NotificationHelper.ensureNotificationChannel(
            context = service,
            channelId = "CORE_M_CH_ID_V2",
            channelNameResId = R.string.notification_channel_service,
            importance = android.app.NotificationManager.IMPORTANCE_LOW
        ) { channel ->
            channel.lightColor = Color.DKGRAY
            channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
        }
        return "CORE_M_CH_ID_V2"
    }

    /**
     * Updates the notification with the given content text and traffic data.
     */
    @Synchronized
    private fun updateNotification(summaryText: String, bigText: String, proxyTraffic: Long, directTraffic: Long) {
        // Does nothing when mBuilder is null, such as after cancelNotification.
        mBuilder?.let { builder ->
            if (proxyTraffic < NOTIFICATION_ICON_THRESHOLD && directTraffic < NOTIFICATION_ICON_THRESHOLD) {
                builder.setSmallIcon(R.drawable.ic_stat_name)
            } else if (proxyTraffic > directTraffic) {
                builder.setSmallIcon(R.drawable.ic_stat_proxy)
            } else {
                builder.setSmallIcon(R.drawable.ic_stat_direct)
            }
            
            // Always show the logo in notification for all states
            getService()?.let { service ->
                getCircularCatBitmap(service)?.let { builder.setLargeIcon(it) }
            }
            
            builder.setColor(com.belvetec.ang.ui.compose.BunkerThemePalette.fromId(
                MmkvManager.decodeSettingsString("pref_theme_palette", "cyber_violet")
            ).notifColorInt)
            
            // Dynamic BigTextStyle for expanded detailed stats
            if (bigText.isNotEmpty()) {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            }

            builder.setContentText(summaryText)
            // Posting again under the same id replaces the current notification.
            getNotificationManager()?.notify(NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Gets the notification manager.
     */
    private fun getNotificationManager(): android.app.NotificationManager? {
        // Looked up lazily from the running service and cached until cancelNotification clears it.
        if (mNotificationManager == null) {
            val service = getService() ?: return null
            mNotificationManager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        }
        return mNotificationManager
    }

    /**
     * Appends a speed line for the given outbound.
     */
    private fun appendSpeedString(text: StringBuilder, name: String?, up: Double, down: Double) {
        // The two known tags get fixed labels, null gets a generic label and any other name is
        // shown as given.
        val n = when (name) {
            "proxy" -> "⚡ Прокси"
            "direct" -> "🌐 Прямой"
            null -> "Сеть"
            else -> name
        }
        // Rates are cut down to whole bytes per second before formatting.
        text.append(n + ":  ↑ ${up.toLong().toSpeedString()}  •  ↓ ${down.toLong().toSpeedString()}\n")
    }

    private fun getService(): Service? {
        // Null whenever the service control or its weak reference is gone.
        return CoreServiceManager.serviceControl?.get()?.getService()
    }

    /**
     * Executes one notification refresh tick.
     * @return true when this tick consumed zero traffic.
     */
    internal fun updateSpeedNotificationOnce(lastZeroSpeed: Boolean): Boolean {
        val queryTime = System.currentTimeMillis()
        // A skipped tick still moves lastQueryTime and drops the traffic counted so far, so the
        // next delta and its traffic are both measured from this call.
        val delta = queryTime - lastQueryTime
        if (delta < QUERY_INTERVAL_MS) {
            LogUtil.w("com.bunker.vpn", "Query interval too short: ${delta}ms, skipping")
            CoreServiceManager.queryAllOutboundTrafficStats()
            lastQueryTime = queryTime
            return lastZeroSpeed
        }

        // Example: a delta of 3500 ms gives 3.5 seconds as the rate divisor.
        val seconds = delta / 1000.0

        var proxyTotal = 0L
        var directTotal = 0L
        val sb = StringBuilder()
        var proxyUp = 0L; var proxyDown = 0L
        var directUp = 0L; var directDown = 0L

        // The counters are treated as traffic since the previous query, which is why a skipped
        // tick still queries them.
        val allStats = CoreServiceManager.queryAllOutboundTrafficStats()
        for (stat in allStats) {
            // Only the "direct" tag counts as direct, "block" is left out, and every other tag
            // counts as proxy; directions other than uplink and downlink are ignored.
            if (stat.tag == "direct") {
                when (stat.direction) {
                    "uplink" -> directUp += stat.value
                    "downlink" -> directDown += stat.value
                }
            } else if (stat.tag == "block") {
                // skip
            } else {
                when (stat.direction) {
                    "uplink" -> proxyUp += stat.value
                    "downlink" -> proxyDown += stat.value
                }
            }
        }

        proxyTotal = proxyUp + proxyDown
        directTotal = directUp + directDown

        // Stored as download rate then upload rate; example: 3,000,000 proxy plus 500,000 direct
        // downlink bytes over 3.5 s store 1,000,000.
        MmkvManager.encodeTrafficSpeed(
            ((proxyDown + directDown) / seconds).toLong(),
            ((proxyUp + directUp) / seconds).toLong()
        )

        val totalTraffic = proxyTotal + directTotal
        val nextZeroSpeed = totalTraffic == 0L

        // Refresh home widget with current speed for ALL interfaces, including direct
        getService()?.let { WidgetProvider.updateAllWidgets(it) }

        // Skips reposting only when both this tick and the previous one were idle, so the first
        // idle tick still shows zero speeds.
        if (!nextZeroSpeed || !lastZeroSpeed) {
            val speedProxyUp = proxyUp / seconds
            val speedProxyDown = proxyDown / seconds
            val speedDirectUp = directUp / seconds
            val speedDirectDown = directDown / seconds

            // The summary line shows proxy rates only; direct rates appear only in the expanded
            // text.
            val overallUp = speedProxyUp.toLong().toSpeedString()
            val overallDown = speedProxyDown.toLong().toSpeedString()
            val summaryText = "↑ $overallUp  •  ↓ $overallDown  •  Бункер активен 🛡"

            sb.clear()
            appendSpeedString(sb, "proxy", speedProxyUp, speedProxyDown)
            appendSpeedString(sb, "direct", speedDirectUp, speedDirectDown)

            updateNotification(summaryText, sb.toString().trimEnd(), proxyTotal, directTotal)
        }
        // Moved forward only after the stats were read, so the next delta spans exactly the
        // traffic still to be counted.
        lastQueryTime = queryTime
        return nextZeroSpeed
    }
    //endregion
}
