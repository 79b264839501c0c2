/*
 * Copies an update check's latest version, download link and change log into three Compose states,
 * replacing whatever they held before.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import com.belvetec.ang.dto.CheckUpdateResult

internal fun applyUpdateResult(
        result: CheckUpdateResult,
        availableUpdateVersion: MutableState<String?>,
        updateDownloadUrl: MutableState<String?>,
        updateReleaseNotes: MutableState<String?>
) {
        availableUpdateVersion.value = result.latestVersion
        updateDownloadUrl.value = result.downloadUrl
        updateReleaseNotes.value = result.changeLog
}
