package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import com.belvetec.ang.handler.UpdateCheckerManager

import kotlinx.coroutines.Dispatchers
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
