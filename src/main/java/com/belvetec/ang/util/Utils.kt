/*
 * Helpers for opening a URI in another app, reading and writing the primary clipboard, and making
 * a random id. Failures are logged through LogUtil instead of being thrown. A failed URI open also
 * shows a toast, and a failed clipboard read returns an empty string.
 */
package com.belvetec.ang.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.belvetec.ang.R
import com.belvetec.ang.extension.toastError
import java.util.UUID

object Utils {
    /**
     * Opens [uri] in the app that handles it; toasts a failure when none does.
     */
    fun openUri(context: Context, uri: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the
            // application, start the activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtil.e("com.bunker.vpn", "Failed to open $uri", e)
            context.toastError(R.string.toast_failure)
        }
    }

    fun getClipboard(context: Context): String =
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Reads only the first clip item. coerceToText turns items that are not text, such as
            // a URI, into text. A missing or empty clip gives an empty string.
            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
        } catch (e: Exception) {
            LogUtil.e("com.bunker.vpn", "Failed to read clipboard", e)
            ""
        }

    fun setClipboard(context: Context, text: String) {
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(null, text))
        } catch (e: Exception) {
            LogUtil.e("com.bunker.vpn", "Failed to write clipboard", e)
        }
    }

    /**
     * Gives 32 hex characters: a random UUID with its four hyphens removed.
     */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")
}
