package com.belvetec.ang.extension

import android.content.Context
import androidx.annotation.StringRes
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.ui.compose.AppMessages
import java.util.Locale

/**
 * Bytes per second as text: "0 B/s", "512 B/s", "1.2 KB/s", "3.4 MB/s", "1.0 GB/s".
 */
fun Long.toSpeedString(): String = toSizeString() + "/s"

private fun Long.toSizeString(): String {
    val value = if (this < 0) 0L else this
    if (value < 1024) return "$value B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var size = value / 1024.0
    var unit = 0
    while (size >= 1024 && unit < units.size - 1) {
        size /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", size, units[unit])
}

/**
 * Shows a message in the app's snackbar (see AppMessages).
 */
fun Context.toast(message: String) {
    AppMessages.post(message, false)
}

fun Context.toast(@StringRes id: Int) {
    toast(getString(id))
}

fun Context.toastError(message: String) {
    AppMessages.post(message, true)
}

fun Context.toastError(@StringRes id: Int) {
    toastError(getString(id))
}

/**
 * CUSTOM and POLICYGROUP profiles have no single server address.
 */
fun EConfigType.isComplexType(): Boolean =
    this == EConfigType.CUSTOM || this == EConfigType.POLICYGROUP

fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this

/**
 * Joins path parts with single slashes: "a/b".concatUrl("latest") == "a/b/latest".
 */
fun String.concatUrl(vararg paths: String): String {
    val builder = StringBuilder(trimEnd('/'))
    paths.forEach { part ->
        val clean = part.trim('/')
        if (clean.isNotEmpty()) builder.append('/').append(clean)
    }
    return builder.toString()
}
