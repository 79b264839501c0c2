/*
 * Each log call first appends a formatted line to a bounded in-memory queue, then forwards to
 * android.util.Log. The queue and the shared SimpleDateFormat each have their own lock, because
 * that formatter keeps state between calls.
 */
package com.belvetec.ang.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Passes the app's log lines to android.util.Log and keeps the last [MAX_LINES] of them in memory
 * for the Logcat screen.
 */
object LogUtil {
    private const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun i(tag: String, msg: String) {
        remember("I", tag, msg, null)
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        remember("W", tag, msg, tr)
        Log.w(tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        remember("E", tag, msg, tr)
        Log.e(tag, msg, tr)
    }

    /**
     * Returns a copy, so a caller can iterate while other threads keep logging.
     */
    fun recentLines(): List<String> = synchronized(lines) { lines.toList() }

    fun clear() {
        synchronized(lines) { lines.clear() }
    }

    private fun remember(level: String, tag: String, msg: String, tr: Throwable?) {
        val time = synchronized(timeFormat) { timeFormat.format(Date()) }
        // Keeps only the throwable's class name and message. The stack trace still goes to Log.
        val extra = tr?.let { ": ${it.javaClass.simpleName}: ${it.message}" }.orEmpty()
        synchronized(lines) {
            lines.addLast("$time $level/$tag: $msg$extra")
            // Drops the oldest lines so that at most 500 remain.
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }
}
