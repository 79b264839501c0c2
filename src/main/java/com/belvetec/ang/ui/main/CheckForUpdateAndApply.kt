package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.belvetec.ang.R
import com.belvetec.ang.extension.toast
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.util.LogUtil

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun checkForUpdateAndApply(
        availableUpdateVersion: MutableState<String?>,
        updateDownloadUrl: MutableState<String?>,
        updateReleaseNotes: MutableState<String?>
) {
        // Any failure from the check is swallowed and leaves the states unchanged.
        runCatching {
                val result = UpdateCheckerManager.checkForUpdate(true)
                // Returns from the whole function, so earlier update states stay when nothing
                // newer exists.
                if (!result.hasUpdate) return
                withContext(Dispatchers.Main) {
                        applyUpdateResult(result, availableUpdateVersion, updateDownloadUrl, updateReleaseNotes)
                }
        }
}

/**
 * Update check behind MainScreen's banner: runs [checkForUpdateAndApply] and hands a newer
 * version, its download link and its notes to [onResult]. Nothing is called when there is no
 * update or the check fails.
 */
suspend fun checkForInAppUpdate(onResult: (String, String, String?) -> Unit) {
        val availableUpdateVersion = mutableStateOf<String?>(null)
        val updateDownloadUrl = mutableStateOf<String?>(null)
        val updateReleaseNotes = mutableStateOf<String?>(null)
        checkForUpdateAndApply(availableUpdateVersion, updateDownloadUrl, updateReleaseNotes)
        val version = availableUpdateVersion.value ?: return
        val downloadUrl = updateDownloadUrl.value ?: return
        onResult(version, downloadUrl, updateReleaseNotes.value)
}

/**
 * Drawer → Check update: a newer version goes to [onUpdate] (version, download link, notes) on
 * the main thread; otherwise a message says the app is up to date, or that the check failed.
 */
fun checkForUpdateFromDrawer(context: Context, onUpdate: (String, String, String?) -> Unit) {
        val scope = (context as? LifecycleOwner)?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)
        scope.launch {
                val result = try {
                        UpdateCheckerManager.checkForUpdate(true)
                } catch (e: CancellationException) {
                        throw e
                } catch (e: Exception) {
                        LogUtil.e("com.bunker.vpn", "Update check failed", e)
                        null
                }
                val version = result?.latestVersion
                val downloadUrl = result?.downloadUrl
                when {
                        result == null -> context.toastError(R.string.header_update_check_failed)
                        !result.hasUpdate -> context.toast(R.string.header_update_up_to_date)
                        version.isNullOrBlank() || downloadUrl.isNullOrBlank() -> context.toastError(R.string.header_update_check_failed)
                        else -> onUpdate(version, downloadUrl, result.changeLog)
                }
        }
}
