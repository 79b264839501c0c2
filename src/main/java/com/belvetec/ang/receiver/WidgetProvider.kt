/*
 * Keeps home-screen widgets in step with the core service. Each redraw goes through render, which
 * reads CoreServiceManager.isRunning() (or forces the idle look), builds one RemoteViews and
 * pushes it to every placed widget at once. Each draw also attaches a broadcast PendingIntent with
 * ACTION_TOGGLE aimed back at this receiver, so a tap arrives in onReceive.
 */
package com.belvetec.ang.receiver

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.handler.MmkvManager

/**
 * Home-screen widget: shows whether the service runs and its speeds; a tap starts or stops it.
 */
class WidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAllWidgets(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The super call keeps the standard widget broadcasts, such as the update that leads to
        // onUpdate, and the toggle is handled in addition.
        super.onReceive(context, intent)
        if (intent.action == ACTION_TOGGLE) {
            // The choice comes from the live service state at tap time, not from what the widget
            // last showed.
            if (CoreServiceManager.isRunning()) {
                LauncherManager.stopService(context)
            } else {
                LauncherManager.startService(context)
            }
        }
    }

    companion object {
        const val ACTION_TOGGLE = "com.bunker.vpn.action.widget_toggle"

        /** Redraws every widget with the current state and the stored speeds. */
        fun updateAllWidgets(context: Context) {
            render(context, CoreServiceManager.isRunning())
        }

        /** Returns every widget to the idle state. */
        fun stopLiveTicker(context: Context) {
            render(context, false)
        }

        private fun render(context: Context, running: Boolean) {
            // A null manager ends the redraw without doing anything.
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java))
            // With no widgets placed, no views are built.
            if (ids.isEmpty()) return
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            views.setTextViewText(
                R.id.widget_status,
                context.getString(if (running) R.string.core_widget_running else R.string.core_widget_stopped)
            )
            val speedText = if (running) {
                // Speeds come from the values stored in MmkvManager and are shown only while the
                // service runs.
                val (down, up) = MmkvManager.decodeTrafficSpeed()
                context.getString(R.string.core_widget_speed, down.toSpeedString(), up.toSpeedString())
            } else {
                context.getString(R.string.core_widget_tap_to_connect)
            }
            views.setTextViewText(R.id.widget_speed, speedText)
            // The explicit intent targets this class; request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent across redraws.
            val toggle = Intent(context, WidgetProvider::class.java).setAction(ACTION_TOGGLE)
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getBroadcast(context, 0, toggle, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
            // The same views go to all widget ids in one call.
            manager.updateAppWidget(ids, views)
        }
    }
}
